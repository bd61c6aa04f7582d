/*
 * Lets the user enter a brand's name, form and strength, pick a generic and a company from two
 * spinners, and save the brand as a new row. onCreate loads the generic and company records once
 * and copies their names into string lists. onResume binds those lists to the spinners, and the
 * spinner listeners record the chosen names. The add button runs validateFields, which calls
 * insertBrand only when all three text fields are filled.
 */
package com.talrira.opsonineh.activities

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.AdapterView
import android.widget.AdapterView.OnItemSelectedListener
import android.widget.ArrayAdapter

import androidx.appcompat.app.AppCompatActivity

import com.talrira.opsonineh.R
import com.talrira.opsonineh.database.dbModels.Datas
import com.talrira.opsonineh.database.queries.DBInsert
import com.talrira.opsonineh.database.queries.DBSelectEx
import com.talrira.opsonineh.utils.PrefManager
import com.talrira.opsonineh.utils.showToast
import kotlinx.android.synthetic.main.activity_add_brand.*

class AddBrandActivity : AppCompatActivity() {

    private lateinit var dbSelect: DBSelectEx
    private lateinit var dbInsert: DBInsert
    private lateinit var prefManager: PrefManager
    // Names last reported by the spinner listeners. They stay empty until a spinner reports a
    // selection, and insertBrand receives them unchanged.
    private var selectedGeneric = ""
    private var selectedCompany = ""

    private lateinit var genericList: ArrayList<Datas>
    private lateinit var companyList: ArrayList<Datas>
    // Display names built from genericList and companyList in the same order. They are the
    // spinners' data.
    private lateinit var geneName: ArrayList<String>
    private lateinit var companyName: ArrayList<String>

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // statusBarColor exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = Color.WHITE
        }
        setContentView(R.layout.activity_add_brand)

        dbSelect = DBSelectEx(this)
        dbInsert = DBInsert(this)
        prefManager = PrefManager(this)

        genericList = ArrayList()
        companyList = ArrayList()
        geneName = ArrayList()
        companyName = ArrayList()
        // Both lists are read within one open/close pair of the select helper.
        dbSelect.open()
        genericList = dbSelect.getGenerics()
        companyList = dbSelect.getCompanies()
        dbSelect.close()

        // The !! makes any record with a null name throw here, so every generic and company must
        // have a name.
        for (i in genericList.indices) {
            geneName.add(genericList[i].name!!)
        }

        for (i in companyList.indices) {
            companyName.add(companyList[i].name!!)
        }

        iv_back_addB.setOnClickListener {
            onBackPressed()
            finish()
        }
        btn_add_brands.setOnClickListener {
            validateFields()
        }

        // Stores the shown text of the picked item, not its position or ID. insertBrand turns the
        // text back into an ID by name.
        sp_generics.onItemSelectedListener = object : OnItemSelectedListener {
            override fun onItemSelected(
                adapterView: AdapterView<*>?,
                view: View?,
                i: Int,
                l: Long
            ) {
                selectedGeneric = adapterView?.getItemAtPosition(i).toString()
                Log.d("AddBrand", selectedGeneric)
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {}
        }

        sp_companies.onItemSelectedListener = object : OnItemSelectedListener {
            override fun onItemSelected(
                adapterView: AdapterView<*>?,
                view: View?,
                i: Int,
                l: Long
            ) {
                selectedCompany = adapterView?.getItemAtPosition(i).toString()
                Log.d("AddBrand", selectedCompany)
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {}
        }
    }

    // Checks the fields in order and flags only the first empty one. For example, with the name
    // filled but form and strength empty, only the form field gets an error and nothing is saved.
    // Text is not trimmed, so a field holding only spaces passes.
    private fun validateFields() {
        if (TextUtils.isEmpty(tv_brand_name.text)) {
            tv_brand_name.error = "Provide brand name"
        } else if (TextUtils.isEmpty(tv_brand_form_c.text)) {
            tv_brand_form_c.error = "Provide brand form"
        } else if (TextUtils.isEmpty(tv_brand_strength_c.text)) {
            tv_brand_strength_c.error = "Provide brand strength"
        } else {
            val name = tv_brand_name.text.toString()
            val form = tv_brand_form_c.text.toString()
            val strength = tv_brand_strength_c.text.toString()

            insertBrand(name, form, strength, selectedCompany, selectedGeneric)
        }
    }

    // Looks up the generic and company IDs by the selected names, then inserts the brand using
    // PrefManager.autoID as its ID. The counter is raised only after the insert: if autoID is 12,
    // the brand gets "12" and the next insert from either add screen gets "13".
    private fun insertBrand(
        brandName: String,
        brandForm: String?,
        strength: String,
        companyName: String,
        genName: String
    ) {
        dbSelect.open()
        val genericId = dbSelect.getGenericID(genName)
        val companyId = dbSelect.getCompanyID(companyName)
        dbSelect.close()
        dbSelect.open()
        dbSelect.insertBrand(
            prefManager.autoID.toString(),
            genericId.toString(),
            companyId.toString(),
            brandName,
            brandForm!!,
            strength
        )
        dbSelect.close()
        prefManager.autoID = prefManager.autoID + 1
        // Clears the text fields but leaves the spinner choices as they are, so another brand for
        // the same generic and company can be entered.
        tv_brand_name.setText("")
        tv_brand_form_c.setText("")
        tv_brand_strength_c.setText("")
        showToast(this, "Brand Added")
    }

    // The spinner adapters are rebuilt on every resume, but from name lists filled only in
    // onCreate. Generics or companies added after this activity was created therefore do not
    // appear until it is created again.
    override fun onResume() {
        super.onResume()
        val adapter: ArrayAdapter<String> = ArrayAdapter<String>(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            geneName
        )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        sp_generics.adapter = adapter

        val adapter2 = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            companyName
        )
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        sp_companies.adapter = adapter2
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
