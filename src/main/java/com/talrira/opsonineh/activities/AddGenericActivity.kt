/*
 * Lets the user type a generic name and save it as a new generic row whose ID comes from
 * PrefManager.autoID. The button handler checks for an empty name before calling insertGeneric,
 * which performs the insert through the DBSelectEx helper.
 */
package com.talrira.opsonineh.activities

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent

import androidx.appcompat.app.AppCompatActivity

import com.talrira.opsonineh.R
import com.talrira.opsonineh.database.queries.DBSelect
import com.talrira.opsonineh.database.queries.DBSelectEx
import com.talrira.opsonineh.utils.PrefManager
import com.talrira.opsonineh.utils.showToast
import kotlinx.android.synthetic.main.activity_add_generic.*

class AddGenericActivity : AppCompatActivity() {
    private lateinit var dbSelect: DBSelect
    private lateinit var dbInsert: DBSelectEx
    private lateinit var prefManager: PrefManager

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // statusBarColor exists only from API 21, hence the version check.
            window.statusBarColor = Color.WHITE
        }
        setContentView(R.layout.activity_add_generic)

        dbSelect = DBSelect(this)
        dbInsert = DBSelectEx(this)
        prefManager = PrefManager(this)

        btn_add_gens.setOnClickListener {
            // Only an empty field is rejected. A name made only of spaces passes and is saved as
            // typed.
            if (TextUtils.isEmpty(tv_gen_name.text)){
                tv_gen_name.error = "Provide generic name"
            }else{
                val generic = tv_gen_name.text.toString()
                insertGeneric(generic)
            }
        }

        iv_back_addG.setOnClickListener {
            onBackPressed()
            finish()
        }
    }

    // The current autoID becomes the new row's ID, and the counter is raised by one after the
    // insert: for example, 5 is used and 6 is stored. AddBrandActivity draws its IDs from the same
    // counter.
    private fun insertGeneric(genName: String) {
        dbInsert.open()
        dbInsert.insertGeneric(prefManager.autoID.toString(), genName)
        dbInsert.close()
        prefManager.autoID = prefManager.autoID + 1
        // Clearing the field lets another generic be typed at once.
        tv_gen_name.setText("")
        showToast(this,"Generic Added")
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
