/*
 * Lists the prescriptions stored for the one date passed in the DATE extra. onCreate reads the
 * extra and sets up the toolbar, back arrow, add button and list layout. onResume queries the
 * local database for that date and installs a fresh PrescriptionAdapter each time, so entries
 * added in MainActivity show up on return.
 */
package com.talrira.opsonineh.activities

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.talrira.opsonineh.R
import com.talrira.opsonineh.adapters.PrescriptionAdapter
import com.talrira.opsonineh.database.queries.DBSelect
import com.talrira.opsonineh.utils.PrefManager
import kotlinx.android.synthetic.main.activity_prescription_list.*

class PrescriptionListActivity : AppCompatActivity() {

    private lateinit var prefManager: PrefManager
    private lateinit var dbSelect: DBSelect
    // Taken from the DATE extra; onResume assumes it is non-null and throws if the extra was
    // absent.
    private var date: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = Color.WHITE
        }

        setContentView(R.layout.activity_prescription_list)
        prefManager = PrefManager(this)
        dbSelect = DBSelect(this)


        date = intent.getStringExtra("DATE")
        iv_back_list.setOnClickListener {
            onBackPressed()
            finish()
        }
        fab_add_pres.setOnClickListener {
            startActivity(Intent(this,MainActivity::class.java))
        }
        tool_title.text = "Prescriptions"
        rv_prescriptions.layoutManager = LinearLayoutManager(this)
        rv_prescriptions.setHasFixedSize(true)
    }

    override fun onResume() {
        super.onResume()

        // Only the part before the first space is used as the lookup key, e.g. "a b" gives "a"; a
        // value without a space is used whole.
        var dateString = ""
        if (date!!.contains(" "))
            dateString = date!!.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0]
        else
            dateString = date!!

        // The database is opened just for this query and closed again before the adapter is built.
        dbSelect.open()
        val prescriptions = dbSelect.getPrescriptionsByDate(dateString)
        dbSelect.close()

        val prescriptionAdapter = PrescriptionAdapter(this, prescriptions)
        rv_prescriptions.adapter = prescriptionAdapter
        prescriptionAdapter.notifyDataSetChanged()
    }

    // Back is handled here as well as by the arrow: the activity finishes, then the event still
    // goes to the default handler.
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed()
            finish()
        }
        return super.onKeyDown(keyCode, event)
    }
}
