/*
 * Shows the prescribed dates for one month, passed in the "DATE" intent extra, together with that
 * month's total prescription count. onCreate reads the month and puts it in the title. onResume
 * queries the dates and the total every time the screen comes to the foreground, then switches
 * between the list and an empty-state text. The floating button opens MainActivity, and returning
 * from it runs onResume again.
 */
package com.talrira.opsonineh.activities

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager

import com.talrira.opsonineh.R
import com.talrira.opsonineh.adapters.PrescribedDateAdapter
import com.talrira.opsonineh.database.queries.DBDelete
import com.talrira.opsonineh.database.queries.DBSelect
import com.talrira.opsonineh.utils.PrefManager
import kotlinx.android.synthetic.main.activity_date_by_month.*

class DateByMonthActivity : AppCompatActivity() {

    private var monthName = ""
    private lateinit var dbSelect: DBSelect
    private lateinit var dbDelete: DBDelete
    private lateinit var prefManager: PrefManager

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = Color.WHITE
        }
        setContentView(R.layout.activity_date_by_month)
        prefManager = PrefManager(this)
        dbSelect = DBSelect(this)
        dbDelete = DBDelete(this)
        // A missing extra leaves the month as an empty string rather than null. The same value
        // feeds the title and both queries.
        monthName = intent.getStringExtra("DATE") ?: ""
        tool_title3.text = "Prescription Dashboard ($monthName)"
    }

    @SuppressLint("SetTextI18n")
    override fun onResume() {
        super.onResume()
        // Both queries share one open/close pair of the select helper.
        dbSelect.open()
        val data = dbSelect.getPrescribedDateByMonth(monthName)
        val totalPres = dbSelect.getTotalPrescription(monthName)
        dbSelect.close()
        // The total line is hidden when the count is 0 or less. For example, 0 hides it and 3
        // shows "Total Rx: 3".
        if (totalPres > 0) {
            tv_quantity.visibility = View.VISIBLE
            tv_quantity.text = "Total Rx: $totalPres"
        } else {
            tv_quantity.visibility = View.GONE
        }
        // A new layout manager and a new adapter are set on every resume. An empty result hides
        // the list and shows the no-prescription text instead.
        if (data.size > 0) {
            tv_no_pres.visibility = View.GONE
            rv_dates.visibility = View.VISIBLE
            rv_dates.layoutManager = LinearLayoutManager(this)
            rv_dates.setHasFixedSize(true)
            val adapter = PrescribedDateAdapter(this, data)
            rv_dates.adapter = adapter
            adapter.notifyDataSetChanged()
        } else {
            rv_dates.visibility = View.GONE
            tv_no_pres.visibility = View.VISIBLE
        }
    }

    // The View parameter lets this serve as a layout onClick handler. It is not read.
    fun onFabClicked(view: View) {
        startActivity(Intent(this, MainActivity::class.java))
    }

    fun onBackButtonClicked(view: View) {
        onBackPressed()
        finish()
    }

    // The back key calls onBackPressed and finish, and the event is then still handed to the
    // superclass.
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed()
            finish()
        }
        return super.onKeyDown(keyCode, event)
    }
}
