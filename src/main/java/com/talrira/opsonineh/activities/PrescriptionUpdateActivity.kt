/*
 * Loads one stored prescription and its drugs into an edit form, lets the user add drugs through
 * search dialogs, and saves the result either over the same record or as a new prescription. The
 * form is filled either from the stored prescription row or, when the "From" extra is "Search",
 * from patient fields kept in PrefManager; showSearchDialog writes those fields before a search
 * starts. Two lists feed each save: drugList holds drugs already attached to this prescription and
 * drugList2 holds rows from getSavedDrugs. validateFields picks createPrescription or
 * updatePrescription from the "Date" extra. Both save paths write rows, call deleteDrugs and
 * clearPreference, then open PrescriptionDetails. The search dialogs share selectedTab and
 * searchedQuery between their tab and text listeners.
 */
package com.talrira.opsonineh.activities

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.talrira.opsonineh.R
import com.talrira.opsonineh.adapters.BrandListAdapter
import com.talrira.opsonineh.adapters.ComplainAdapter
import com.talrira.opsonineh.adapters.DrugAdapter
import com.talrira.opsonineh.adapters.PrescribedDrugAdapter
import com.talrira.opsonineh.database.dbModels.Drugs
import com.talrira.opsonineh.database.dbModels.Prescription
import com.talrira.opsonineh.database.queries.DBDelete
import com.talrira.opsonineh.database.queries.DBInsert
import com.talrira.opsonineh.database.queries.DBSelect
import com.talrira.opsonineh.database.queries.DBSelectEx
import com.talrira.opsonineh.database.queries.DBUpdate
import com.talrira.opsonineh.networkflow.models.bodymodels.CreatePrescriptionBody
import com.talrira.opsonineh.utils.PrefManager
import com.talrira.opsonineh.utils.getCurrentDate
import com.talrira.opsonineh.utils.getCurrentMonth
import com.talrira.opsonineh.utils.getCurrentYear
import com.talrira.opsonineh.utils.getMonthName
import com.talrira.opsonineh.utils.printLog
import com.soumik.android.validator.Validator
import kotlinx.android.synthetic.main.activity_prescription_update.*

class PrescriptionUpdateActivity : AppCompatActivity() {

    private val tag = PrescriptionUpdateActivity::class.java.simpleName
    // Patient sex as 1, 2 or 3. onCreate sets it from stored data; validateFields and
    // showSearchDialog set it from the checked radio button's text, with "Male" as 1, "Female" as
    // 2 and anything else as 3.
    private var gender = 0
    // Current search tab in the open dialog: 0 searches brands and 1 searches generics. The tab
    // listener writes it and the query listener reads it, so both must agree on these two values.
    private var selectedTab = 0
    // Prescription id from the "Details" extra, kept as a string. The update path calls toInt() on
    // it, so a missing or non-numeric value throws there.
    private var detailsObj: String? = null
    // Value of the "From" extra, or empty when it is absent. Only the exact value "Search" changes
    // behaviour: it picks the PrefManager source for the form and shows rv_drugs_edit2.
    private lateinit var from: String
    // Value of the "Date" extra, or empty when it is absent. It decides between create and update
    // in validateFields. It is also handed to every BrandListAdapter the search builds.
    private lateinit var date: String
    // Drugs already stored for this prescription. On update, each one is updated when its row
    // still exists and inserted otherwise. On create, each one is copied under the new id.
    private lateinit var drugList: ArrayList<Prescription>
    // Rows returned by getSavedDrugs. Both save paths insert every one of them against the target
    // prescription, with no existence check.
    private lateinit var drugList2: ArrayList<Drugs>
    private lateinit var prefManager: PrefManager
    // Last query typed in a search dialog. It lives on the activity, so switching tabs or swapping
    // dialogs reruns the search with the same text.
    private var searchedQuery: String = ""
    private lateinit var dbSelect: DBSelect
    private lateinit var dbSelectEx: DBSelectEx
    private lateinit var dbDelete: DBDelete
    private lateinit var dbInsert: DBInsert
    private lateinit var dbUpdate: DBUpdate
    // A single instance reused for every save. Each save path overwrites its fields from the form
    // just before use, so values from an earlier attempt do not carry over.
    private lateinit var createPrescriptionBody: CreatePrescriptionBody


    // Setup order matters here. The database helpers are built before the form is filled, and
    // gender must be resolved before the radio group is checked.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Setting statusBarColor needs API 21, so older devices keep the theme's status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val window = this.window
            window.statusBarColor = Color.WHITE
        }
        setContentView(R.layout.activity_prescription_update)

        prefManager = PrefManager(this@PrescriptionUpdateActivity)
        dbSelect = DBSelect(this@PrescriptionUpdateActivity)
        dbSelectEx = DBSelectEx(this@PrescriptionUpdateActivity)
        dbDelete = DBDelete(this@PrescriptionUpdateActivity)
        dbInsert = DBInsert(this@PrescriptionUpdateActivity)
        dbUpdate = DBUpdate(this@PrescriptionUpdateActivity)
        createPrescriptionBody = CreatePrescriptionBody()

        // The back icon first blanks the patient fields kept in PrefManager. It then goes through
        // onBackPressed, which also calls deleteDrugs.
        iv_back_edit.setOnClickListener {
            clearPreference()
            onBackPressed()
            finish()
        }
        detailsObj = intent.getStringExtra("Details")
        from = intent.getStringExtra("From") ?: ""
        date = intent.getStringExtra("Date") ?: ""
        printLog(tag, "From: " + from + " ID: " + detailsObj + " Date: " + date)


        dbSelect.open()
        // If the "Details" extra is missing, toString() turns the null into the text "null" and
        // that text is queried. Each DB helper is opened just before a query and closed right
        // after, the same pattern used throughout the file.
        val prescriptionInfo = dbSelect.getPrescriptionInfo(detailsObj.toString())
        dbSelect.close()
        // Outside a search round-trip the form comes from the stored row. After a search
        // round-trip it comes from what showSearchDialog saved in PrefManager.
        when (from != "Search") {
            true -> {
                if (prescriptionInfo.size > 0) {

                    // Every row overwrites the same fields, so with several rows the last one
                    // wins. With no rows the form stays empty and gender stays 1.
                    for (i in 0 until prescriptionInfo.size) {

                        et_name_patient_edit.setText(prescriptionInfo[i].name ?: "")
                        et_age_patient_edit.setText(prescriptionInfo[i].age ?: "")
                        et_phone_add_edit.setText(prescriptionInfo[i].phone ?: "")
                        et_cc_edit.setText(prescriptionInfo[i].cc ?: "")
                        et_weight_edit.setText(prescriptionInfo[i].weight ?: "")
                        // A stored investigation of exactly "tst" leaves the investigation field
                        // blank.
                        if (prescriptionInfo[i].investigation != "tst") {
                            et_investigation_edit.setText(prescriptionInfo[i].investigation ?: "")
                        }

                        et_notes_edit.setText(prescriptionInfo[i].advice?:"")
                        printLog(tag, prescriptionInfo[i].sex.toString())
                        // sex is compared as text. "2" gives 2 and "3" gives 3. Anything else, a
                        // null included (which becomes the text "null"), gives 1.
                        gender = if (prescriptionInfo[i].sex.toString() == "2") 2 else if (prescriptionInfo[i].sex.toString() == "3") 3 else 1
                    }
                }

            }

            false -> {
                et_name_patient_edit.setText(prefManager.patientName)
                et_age_patient_edit.setText(prefManager.patientage)
                et_phone_add_edit.setText(prefManager.patientPhone)
                et_cc_edit.setText(prefManager.patientCC)
                et_investigation_edit.setText(prefManager.patientInv)
                et_notes_edit.setText(prefManager.note)
                et_weight_edit.setText(prefManager.weight)
                // The int held in PrefManager goes through the same mapping, so any value other
                // than 2 or 3 becomes 1.
                gender = if (prefManager.patientSex == 2) 2 else if (prefManager.patientSex == 3) 3 else 1

            }




        }
        printLog(tag,gender.toString())
        if (gender == 1){
            rg_gender_patient_edit.check(rg_gender_patient_edit.getChildAt(0).id)
        }
        else{
            rg_gender_patient_edit.check(rg_gender_patient_edit.getChildAt(1).id)
        }




        tool_title_edit.text = "Update Prescription"

        rv_drugs_edit.layoutManager = LinearLayoutManager(this@PrescriptionUpdateActivity)
        rv_drugs_edit.setHasFixedSize(true)

        rv_drugs_edit2.layoutManager = LinearLayoutManager(this@PrescriptionUpdateActivity)
        rv_drugs_edit2.setHasFixedSize(true)

        dbSelect.open()
        // The !! throws when no "Details" extra was passed. The earlier query on the same id does
        // not guard against this.
        drugList = dbSelect.getPrescriptionDrugInfo(detailsObj!!)
        dbSelect.close()

        dbSelect.open()
        drugList2 = dbSelect.getSavedDrugs()
        dbSelect.close()



        printLog(tag, "PDrug: " + drugList.size + ".....SDrug: " + drugList2.size)
        // An adapter is attached only to a non-empty list. An empty list leaves its RecyclerView
        // hidden with no adapter.
        if (drugList2.size > 0) {
            rv_drugs_edit2.visibility = View.VISIBLE
            rv_drugs_edit2.adapter = DrugAdapter(this@PrescriptionUpdateActivity, drugList2)
        } else {
            rv_drugs_edit2.visibility = View.GONE
        }
        if (drugList.size > 0) {
            rv_drugs_edit.visibility = View.VISIBLE
            rv_drugs_edit.adapter = PrescribedDrugAdapter(this@PrescriptionUpdateActivity, drugList)
        } else {
            rv_drugs_edit.visibility = View.GONE
        }



        // This runs after the size checks above and overrides them for rv_drugs_edit2. Outside a
        // search it is hidden even when drugList2 has rows, yet those rows are still inserted on
        // save.
        when (from != "Search") {
            true -> rv_drugs_edit2.visibility = View.GONE
            false -> rv_drugs_edit2.visibility = View.VISIBLE
        }


        iv_save.setOnClickListener {
            validateFields()
        }

        fab_add_edit.setOnClickListener {
            // Passes the prescription id along with "Update" as the dialogs' from value, which
            // reaches every BrandListAdapter.
            showSearchDialog(detailsObj,"Update")
        }

    }

    // Nothing is saved unless the Validator call on name, age, phone and chief complaint returns
    // true; there is no else branch.
    private fun validateFields() {

        if (Validator.validateInputFields(
                et_name_patient_edit,
                et_age_patient_edit,
                et_phone_add_edit,
                et_cc_edit
            )
        ) {
            // onCreate always checks one radio button, so a checked id exists when this runs.
            val selectedGender = findViewById<RadioButton>(rg_gender_patient_edit.checkedRadioButtonId).text.toString()
            val advice = et_notes_edit.text.toString()
            printLog(tag, "Gender: $selectedGender--Advice: $advice")



            // The label is mapped back to a number here, so the saved sex follows the radio text
            // and not the value loaded in onCreate.
            gender = when (selectedGender) {
                "Male" -> 1
                "Female" -> 2
                else -> 3
            }
            // An empty Date extra, or one equal to getCurrentDate(), updates the record in place.
            // Any other value asks for confirmation and then writes a brand-new prescription.
            when (date != "" && date != getCurrentDate()) {
                true -> {
                    printLog(tag,"Creating a new prescription")
                    // The dialog is made non-cancelable, so only Yes or No can close it. Form
                    // fields are read when Yes is tapped, while gender and advice were captured
                    // before the dialog opened.
                    val alertDialog: AlertDialog.Builder = AlertDialog.Builder(this, R.style.AlertDialogStyle)
                    alertDialog.setTitle("New prescription")
                    alertDialog.setMessage("Are you sure you want to create a new prescription?")
                    alertDialog.setIcon(R.drawable.ic_prescription)
                    alertDialog.setPositiveButton("Yes") { dialog, _ ->
                        createPrescriptionBody.age = et_age_patient_edit.text.toString()
                        createPrescriptionBody.cc = et_cc_edit.text.toString().capitalize()
                        createPrescriptionBody.investigation = et_investigation_edit.text.toString().capitalize()
                        createPrescriptionBody.date = getCurrentDate()
                        createPrescriptionBody.name = et_name_patient_edit.text.toString().capitalize()
                        createPrescriptionBody.phone = et_phone_add_edit.text.toString()
                        createPrescriptionBody.sex = gender.toString()
                        createPrescriptionBody.weight = et_weight_edit.text.toString()
                        createPrescription(createPrescriptionBody, advice)
                        dialog.dismiss()

                    }
                    alertDialog.setNegativeButton("No") { dialog, _ ->
                        dialog.dismiss()
                    }
                    val dialog = alertDialog.create()
                    dialog.setCancelable(false)
                    dialog.show()

                }

                false -> {
                    printLog(tag,"Updating current prescription")
                    createPrescriptionBody.age = et_age_patient_edit.text.toString()
                    createPrescriptionBody.cc = et_cc_edit.text.toString().capitalize()
                    createPrescriptionBody.investigation = et_investigation_edit.text.toString().capitalize()
                    // The update path also stamps today's date. As a result, updatePrescription
                    // parses the getCurrentDate() output, not the stored date.
                    createPrescriptionBody.date = getCurrentDate()
                    createPrescriptionBody.name = et_name_patient_edit.text.toString().capitalize()
                    createPrescriptionBody.phone = et_phone_add_edit.text.toString()
                    createPrescriptionBody.sex = gender.toString()

                    createPrescriptionBody.weight = et_weight_edit.text.toString()

                    updatePrescription(createPrescriptionBody, advice)
                }
            }


        }
    }

    // The new prescription's id is prefManager.autoID. The header row and every drug row are
    // written under that same id, and the id is advanced only after all the writes and the
    // navigation.
    private fun createPrescription(
        createPrescriptionBody: CreatePrescriptionBody,
        advice: String
    ) {

        dbInsert.open()
        // Each !! throws if validateFields skipped a field, but both callers set all of them
        // first. The month-and-year text is built from getCurrentMonth and getCurrentYear joined
        // by a space.
        dbInsert.insertPrescription(
            prefManager.autoID,
            createPrescriptionBody.name!!,
            createPrescriptionBody.phone!!,
            createPrescriptionBody.age!!,
            createPrescriptionBody.sex!!,
            createPrescriptionBody.cc!!,
            createPrescriptionBody.investigation!!,
            createPrescriptionBody.date!!,
            prefManager.userID,
            advice,
            0,
            createPrescriptionBody.weight!!,
            getCurrentMonth() + " " + getCurrentYear()
        )
        dbInsert.close()
        // Saved drugs are inserted first, then the existing drugs of the source prescription are
        // copied. Every row is written with a trailing 0.
        if (drugList2.size > 0) {
            for (i in 0 until drugList2.size) {

                dbInsert.open()
                dbInsert.insertPrescribedDrugs(
                    prefManager.autoID,
                    drugList2[i].brandId?.toInt(),
                    drugList2[i].dose,
                    drugList2[i].duration,
                    drugList2[i].instruction,
                    drugList2[i].brandName,
                    drugList2[i].genericName,
                    drugList2[i].strength,
                    drugList2[i].form,
                    0
                )

                dbInsert.close()
            }
        }
        if (drugList.size > 0) {
            for (i in 0 until drugList.size) {
                dbInsert.open()

                dbInsert.insertPrescribedDrugs(
                    prefManager.autoID,
                    drugList[i].brandID?.toInt(),
                    drugList[i].dose,
                    drugList[i].duration,
                    drugList[i].notes,
                    drugList[i].brandName,
                    drugList[i].genericName,
                    drugList[i].strength,
                    drugList[i].form,
                    0
                )

                dbInsert.close()
            }
        }

        // deleteDrugs runs only after the rows are copied, since drugList2 was read before it.
        // clearPreference then blanks the PrefManager patient fields.
        deleteDrugs()
        clearPreference()
        startActivity(
            Intent(
                this@PrescriptionUpdateActivity,
                PrescriptionDetails::class.java
            ).putExtra("P_Details", prefManager.autoID.toString())
        )
        finish()
        // finish() only schedules the close, so this line still runs. Because the increment comes
        // after the Intent is built, the details screen gets the id just used and the next create
        // gets a fresh one.
        prefManager.autoID = prefManager.autoID + 1
    }

    // Rewrites the prescription row identified by detailsObj, then brings its drugs in line with
    // drugList and drugList2, and finally opens the details screen for the same id.
    private fun updatePrescription(
        createPrescriptionBody: CreatePrescriptionBody,
        advice: String?
    ) {

        // For a date such as "yyyy-MM-dd HH:mm", the text before the first space is taken and
        // split on "-" into y, m and d. A date part with fewer than three pieces makes the index
        // [1] or [2] throw.
        var d: String
        var m: String
        var y: String
        val sp = " "

        // The date may carry a time after a space; its first part is split into year, month and day
        if (createPrescriptionBody.date!!.contains(sp)) {
            printLog("Date", "contains space")
            d = createPrescriptionBody.date!!
            val spd = " "
            val dd = d.split(spd.toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0]
            Log.d("Date", "D: $dd")
            if (dd.isNotEmpty() || dd.contains("-")) {
                y = dd.split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0]
                m = dd.split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[1]
                d = dd.split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[2]

            } else {
                m = ""
                d = ""
                y = ""
            }

        } else {
            printLog("Date", "not contain space")
            if (!createPrescriptionBody.date.isNullOrEmpty() || createPrescriptionBody.date!!.contains("-")) {
                // With no space present, the whole date string is split on "-". So "yyyy-MM-dd"
                // gives y = "yyyy", m = "MM" and d = "dd".
                y = createPrescriptionBody.date!!.split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0]
                m = createPrescriptionBody.date!!.split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[1]
                d = createPrescriptionBody.date!!.split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[2]
            } else {
                m = ""
                d = ""
                y = ""
            }
        }

        printLog(tag,"DD:MM:YY--$d:$m:$y")


        // getMonthName turns the numeric month into a name. The name is stored with the year as
        // "month year", the same shape as the text createPrescription builds.
        val month = getMonthName(m)
        dbUpdate.open()
        // isSavedOnline is read before the row is overwritten. When it returns true the status
        // argument is 704153; otherwise it is 0.
        val isSaved = dbUpdate.isSavedOnline(detailsObj.toString())
        printLog(tag, "Is Saved: $isSaved")
        dbUpdate.updatePrescription(
            detailsObj!!.toInt(),
            createPrescriptionBody.name!!,
            createPrescriptionBody.phone!!,
            createPrescriptionBody.age!!,
            createPrescriptionBody.sex!!,
            createPrescriptionBody.cc!!,
            createPrescriptionBody.investigation!!,
            createPrescriptionBody.date!!,
            prefManager.userID,
            advice ?: "",
            if (isSaved) 704153 else 0,
            createPrescriptionBody.weight!!,
            "$month $y"
        )
        dbUpdate.close()
        // For each drug, the helper checks whether a row with that drug id still exists under this
        // prescription. If so the row is updated; if not it is inserted again. Each check and
        // write opens and closes its own helper.
        if (drugList.size > 0) {
            for (i in 0 until drugList.size) {
                dbUpdate.open()
                // A null id becomes the text "null" here. updatePrescribedDrug uses id!!, but that
                // call runs only when the existence check returned true.
                val prescribedID = drugList[i].id.toString()
                val isDrugExists = dbUpdate.isPrescribedDrugExists(prescribedID, detailsObj!!)

                dbUpdate.close()
                if (isDrugExists) {

                    dbUpdate.open()
                    dbUpdate.updatePrescribedDrug(
                        drugList[i].id!!,
                        detailsObj!!.toInt(),
                        drugList[i].brandID?.toInt(),
                        drugList[i].dose,
                        drugList[i].duration,
                        drugList[i].notes,
                        drugList[i].brandName,
                        drugList[i].genericName,
                        drugList[i].strength,
                        drugList[i].form,
                        0
                    )
                    dbUpdate.close()
                } else {
                    dbInsert.open()

                    dbInsert.insertPrescribedDrugs(
                        detailsObj!!.toInt(),
                        drugList[i].brandID?.toInt(),
                        drugList[i].dose,
                        drugList[i].duration,
                        drugList[i].notes,
                        drugList[i].brandName,
                        drugList[i].genericName,
                        drugList[i].strength,
                        drugList[i].form,
                        0
                    )
                    dbInsert.close()

                }

            }
        }
        // Saved drugs are always inserted as new rows under this prescription, whatever drugs it
        // already has.
        if (drugList2.size > 0) {
            for (i in 0 until drugList2.size) {
                dbInsert.open()
                dbInsert.insertPrescribedDrugs(
                    detailsObj!!.toInt(),
                    drugList2[i].brandId?.toInt(),
                    drugList2[i].dose,
                    drugList2[i].duration,
                    drugList2[i].instruction,
                    drugList2[i].brandName,
                    drugList2[i].genericName,
                    drugList2[i].strength,
                    drugList2[i].form,
                    0
                )
                dbInsert.close()
            }
        }

        // Same closing order as createPrescription. The details screen receives the unchanged
        // prescription id.
        deleteDrugs()
        clearPreference()
        startActivity(
            Intent(
                this@PrescriptionUpdateActivity,
                PrescriptionDetails::class.java
            ).putExtra("P_Details", detailsObj.toString())
        )
        finish()

    }

    // Blanks the patient fields that onCreate reads when From is "Search", and resets sex to 1. It
    // runs after each save and from the back icon.
    private fun clearPreference() {
        prefManager.patientName = ""
        prefManager.patientage = ""
        prefManager.patientPhone = ""
        prefManager.patientCC = ""
        prefManager.patientInv = ""
        prefManager.advice = ""
        prefManager.patientSex = 1
    }

    // Opens the drug search with type "company_search", which sends brand and generic queries to
    // searchBrand and genericSearch. Before showing the dialog it copies every form field into
    // PrefManager, so the form can be refilled from there when this activity is started with From
    // set to "Search".
    private fun showSearchDialog(prescriptionID: String?, from: String) {


        val dialog = Dialog(this@PrescriptionUpdateActivity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(true)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Each dialog uses a transparent window and has no title. The casts below throw if
        // dialog_drug_search does not contain these views.
        dialog.setContentView(R.layout.dialog_drug_search)

        val searchView = dialog.findViewById(R.id.sv_drug) as SearchView
        val tabLayout = dialog.findViewById(R.id.tab_search) as TabLayout
        val recyclerView = dialog.findViewById(R.id.rv_searched_items) as RecyclerView
        val noResultTV = dialog.findViewById(R.id.tv_no_result) as TextView
        val addOther = dialog.findViewById(R.id.add_other) as ImageView
        val titleTV = dialog.findViewById(R.id.tv_title_brands) as TextView
        recyclerView.layoutManager = LinearLayoutManager(this@PrescriptionUpdateActivity)
        recyclerView.setHasFixedSize(true)
        // A new dialog opens on its Brand tab.
        selectedTab = 0
        tabListener(
            tabLayout,
            searchView,
            recyclerView,
            noResultTV,
            dialog,
            prescriptionID,
            from,
            "company_search"
        )
        searchListener(
            searchView,
            recyclerView,
            noResultTV,
            dialog,
            prescriptionID,
            from,
            "company_search"
        )

        titleTV.text = "Contoso Brands"
        // The add button swaps to the other-brands dialog. This dialog is dismissed first, so only
        // one search dialog is open at a time.
        addOther.setOnClickListener {
            dialog.dismiss()
            showOtherSearchDialog(prescriptionID, from)
        }

        // Keep the entered patient data while the search dialog is open
        prefManager.patientName = et_name_patient_edit.text.toString()
        prefManager.patientage = et_age_patient_edit.text.toString()
        // Uses the same label-to-number mapping as validateFields, so the stored sex matches what
        // a save would write.
        val selectedGender = findViewById<RadioButton>(rg_gender_patient_edit.checkedRadioButtonId).text.toString()
        gender = when (selectedGender) {
            "Male" -> 1
            "Female" -> 2
            else -> 3
        }

        prefManager.patientSex = gender
        prefManager.patientPhone = et_phone_add_edit.text.toString()
        prefManager.patientCC = et_cc_edit.text.toString()
        prefManager.patientInv = et_investigation_edit.text.toString()
        prefManager.note = et_notes_edit.text.toString()
        prefManager.weight = et_weight_edit.text.toString()
        dialog.show()

    }

    // Uses the same layout as showSearchDialog but with red toolbar backgrounds and type
    // "other_search". That type routes queries to otherBrandSearch and otherGenericSearch. Its add
    // button swaps back to the company dialog.
    private fun showOtherSearchDialog(prescriptionID: String?, from: String) {
        val dialog = Dialog(this@PrescriptionUpdateActivity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(true)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setContentView(R.layout.dialog_drug_search)

        val searchView = dialog.findViewById(R.id.sv_drug) as SearchView
        val tabLayout = dialog.findViewById(R.id.tab_search) as TabLayout
        val recyclerView = dialog.findViewById(R.id.rv_searched_items) as RecyclerView
        val noResultTV = dialog.findViewById(R.id.tv_no_result) as TextView
        val addOther = dialog.findViewById(R.id.add_other) as ImageView
        val searchTool = dialog.findViewById(R.id.search_tool) as ConstraintLayout
        val ss = dialog.findViewById(R.id.ss) as LinearLayout
        val titleTV = dialog.findViewById(R.id.tv_title_brands) as TextView


        searchTool.setBackgroundResource(R.color.red)
        ss.setBackgroundResource(R.color.red)
        recyclerView.layoutManager = LinearLayoutManager(this@PrescriptionUpdateActivity)
        recyclerView.setHasFixedSize(true)
        // A new dialog opens on its Brand tab.
        selectedTab = 0
        tabListener(
            tabLayout,
            searchView,
            recyclerView,
            noResultTV,
            dialog,
            prescriptionID,
            from,
            "other_search"
        )
        searchListener(
            searchView,
            recyclerView,
            noResultTV,
            dialog,
            prescriptionID,
            from,
            "other_search"
        )
        titleTV.text = "Other Brands"
        // Swaps back to the company search dialog. The query lives in an activity field, so it
        // carries over.
        addOther.setOnClickListener {
            dialog.dismiss()
            showSearchDialog(prescriptionID, from)
        }
        dialog.show()

    }

    // Submit and every text change run the same branch. Each keystroke therefore runs a full
    // database search for the current tab, and an empty query only shows the no-result view.
    // Returning false leaves the SearchView's default handling in place.
    private fun searchListener(
        searchView: SearchView,
        recyclerView: RecyclerView,
        noResultTV: TextView,
        dialog: Dialog,
        prescriptionID: String?,
        from: String,
        type: String
    ) {
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                // The query is stored on the activity before searching, so a later tab switch
                // reuses it.
                searchedQuery = query!!
                when (selectedTab) {
                    0 -> {
                        if (searchedQuery == "") {
                            recyclerView.visibility = View.GONE
                            noResultTV.visibility = View.VISIBLE
                        } else {
                            brandList(
                                searchedQuery,
                                recyclerView,
                                noResultTV,
                                dialog,
                                prescriptionID,
                                from,
                                type
                            )
                        }
                    }
                    1 -> {
                        if (searchedQuery == "") {
                            recyclerView.visibility = View.GONE
                            noResultTV.visibility = View.VISIBLE
                        } else {
                            genericList(
                                searchedQuery,
                                recyclerView,
                                noResultTV,
                                dialog,
                                prescriptionID,
                                from,
                                type
                            )
                        }
                    }
                }

                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                searchedQuery = newText!!
                when (selectedTab) {
                    0 -> {
                        if (searchedQuery == "") {
                            recyclerView.visibility = View.GONE
                            noResultTV.visibility = View.VISIBLE
                        } else {
                            brandList(
                                searchedQuery,
                                recyclerView,
                                noResultTV,
                                dialog,
                                prescriptionID,
                                from,
                                type
                            )
                        }
                    }
                    1 -> {
                        if (searchedQuery == "") {
                            recyclerView.visibility = View.GONE
                            noResultTV.visibility = View.VISIBLE
                        } else {
                            genericList(
                                searchedQuery,
                                recyclerView,
                                noResultTV,
                                dialog,
                                prescriptionID,
                                from,
                                type
                            )
                        }
                    }
                }



                return false
            }

        })
    }

    // Tabs are matched by their text, so renaming "Brand" or "Generic" in the layout silently
    // disables that branch. selectedTab is activity-wide and is reset to 0 when a new dialog opens.
    private fun tabListener(
        tabLayout: TabLayout,
        searchView: SearchView,
        recyclerView: RecyclerView,
        noResultTV: TextView,
        dialog: Dialog,
        prescriptionID: String?,
        from: String,
        type: String
    ) {
        // onTabSelected reruns the search on the newly chosen tab using the stored query.
        // Reselecting or unselecting a tab does nothing, so tapping the current tab does not
        // refresh the results.
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {

                when (tab?.text) {
                    "Brand" -> {
                        searchView.queryHint = "Search By Brand Name"
                        selectedTab = 0

                        if (searchedQuery == "") {
                            recyclerView.visibility = View.GONE
                            noResultTV.visibility = View.VISIBLE
                        } else {
                            brandList(
                                searchedQuery,
                                recyclerView,
                                noResultTV,
                                dialog,
                                prescriptionID,
                                from,
                                type
                            )
                        }

                    }
                    "Generic" -> {
                        selectedTab = 1
                        searchView.queryHint = "Search by Generic Name"

                        if (searchedQuery == "") {
                            recyclerView.visibility = View.GONE
                            noResultTV.visibility = View.VISIBLE
                        } else {
                            genericList(
                                searchedQuery,
                                recyclerView,
                                noResultTV,
                                dialog,
                                prescriptionID,
                                from,
                                type
                            )
                        }

                    }
                }

            }

            override fun onTabReselected(tab: TabLayout.Tab?) {

            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {

            }

        })
    }

    // The type chooses the query: "company_search" calls genericSearch, and any other value calls
    // otherGenericSearch. A new BrandListAdapter is built on every non-empty result, so each
    // search replaces the previous list outright.
    private fun genericList(
        searchedQuery: String,
        recyclerView: RecyclerView,
        noResultTV: TextView,
        dialog: Dialog,
        prescriptionID: String?,
        from: String,
        type: String
    ) {

        dbSelectEx.open()
        val list = when (type) {
            "company_search" -> dbSelectEx.genericSearch(searchedQuery)
            else -> dbSelectEx.otherGenericSearch(searchedQuery)
        }

        dbSelectEx.close()
        if (list.size > 0) {
            recyclerView.visibility = View.VISIBLE
            noResultTV.visibility = View.GONE
            val adapter =
                BrandListAdapter(this@PrescriptionUpdateActivity, list, dialog, prescriptionID, from, date)
            recyclerView.adapter = adapter
            adapter.notifyDataSetChanged()
        } else {
            recyclerView.visibility = View.GONE
            noResultTV.visibility = View.VISIBLE
        }
    }

    // Works like genericList, but "company_search" calls searchBrand and any other type calls
    // otherBrandSearch. An empty result hides the list and shows the no-result text.
    private fun brandList(
        searchedQuery: String,
        recyclerView: RecyclerView,
        noResultTV: TextView,
        dialog: Dialog,
        prescriptionID: String?,
        from: String,
        type: String
    ) {
        dbSelectEx.open()
        val list = when (type) {
            "company_search" -> dbSelectEx.searchBrand(searchedQuery)
            else -> dbSelectEx.otherBrandSearch(searchedQuery)
        }

        dbSelectEx.close()
        if (list.size > 0) {
            recyclerView.visibility = View.VISIBLE
            noResultTV.visibility = View.GONE
            val adapter =
                BrandListAdapter(this@PrescriptionUpdateActivity, list, dialog, prescriptionID, from, date)
            recyclerView.adapter = adapter
            adapter.notifyDataSetChanged()
        } else {
            recyclerView.visibility = View.GONE
            noResultTV.visibility = View.VISIBLE
        }
    }


    // The back key runs onBackPressed, which calls deleteDrugs, and then the event still goes on
    // to super.onKeyDown.
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            onBackPressed()
            finish()
        }
        return super.onKeyDown(keyCode, event)
    }

    // deleteDrugs runs after super, so leaving by back clears the same drug rows that a save
    // clears.
    override fun onBackPressed() {
        super.onBackPressed()
        deleteDrugs()

    }

    // Called from both save paths and from onBackPressed, so every exit route shown here runs it.
    private fun deleteDrugs() {
        dbDelete.open()
        dbDelete.deleteDrugsFull()
        dbDelete.close()
    }

    // Shows a fixed list of common complaints in the call-log dialog layout. ComplainAdapter
    // receives the target EditText and the dialog, so a pick can fill the field and close the
    // dialog. ADJUST_RESIZE makes the dialog window resize when the keyboard opens.
    private fun showComplaintsList(context: Context, et: EditText) {
        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(true)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setContentView(R.layout.dialog_call_log)
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        val title = dialog.findViewById(R.id.title_call) as TextView
        val recyclerView = dialog.findViewById(R.id.rv_call_log) as RecyclerView
        title.text = "Complaints"
        recyclerView.layoutManager = LinearLayoutManager(this@PrescriptionUpdateActivity)
        recyclerView.setHasFixedSize(true)

        val complainList: ArrayList<String> = ArrayList<String>()

        complainList.add("Cold & flu")
        complainList.add("Fever")
        complainList.add("Cough")
        complainList.add("Chest Pain")
        complainList.add("Sinus infections")
        complainList.add("Vomiting")
        complainList.add("Headaches")
        complainList.add("Asthma")
        complainList.add("Acne")
        complainList.add("Rashes")
        complainList.add("Allergies")
        complainList.add("Hives")
        complainList.add("Cellulitis")
        complainList.add("Sunburn")
        complainList.add("UTIs")
        complainList.add("Fungal infection")
        complainList.add("Migraine")
        complainList.add("IBS")
        complainList.add("Joint Pain")
        complainList.add("Prostatitis")
        complainList.add("STIs")
        complainList.add("Stress")
        complainList.add("Erectile Dysfunction")
        complainList.add("Skin Rashes")
        complainList.add("Nausea")
        complainList.add("Ulcer")
        complainList.add("Pain")
        complainList.add("Vertigo")
        complainList.add("Insomnia")
        complainList.add("Diarrhea")
        complainList.add("Constipation")
        complainList.add("Abdominal pain")
        complainList.add("Eczema")
        complainList.add("Diabetes")
        complainList.add("Hypertension")
        complainList.add("Back Pain")


        val adapter = ComplainAdapter(context, et, complainList, dialog)
        recyclerView.adapter = adapter
        adapter.notifyDataSetChanged()

        dialog.show()
    }

    // Same dialog setup as showComplaintsList, but filled with a fixed list of investigations.
    // Selections go to et_investigation_edit through the same ComplainAdapter.
    private fun showDiagnosisList(context: Context, et: EditText) {
        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(true)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setContentView(R.layout.dialog_call_log)
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        val title = dialog.findViewById(R.id.title_call) as TextView
        val recyclerView = dialog.findViewById(R.id.rv_call_log) as RecyclerView
        title.text = "Diagnosis"
        recyclerView.layoutManager = LinearLayoutManager(this@PrescriptionUpdateActivity)
        recyclerView.setHasFixedSize(true)

        val diagnosisList: ArrayList<String> = ArrayList<String>()

        diagnosisList.add("N/A")
        diagnosisList.add("X-Ray (Chest)")
        diagnosisList.add("ECG")
        diagnosisList.add("ECo")
        diagnosisList.add("CBC")
        diagnosisList.add("RT-PCR")
        diagnosisList.add("NS1 Antigen/IgG/IgM")
        diagnosisList.add("USG (Whole Abdomen)")
        diagnosisList.add("Lipid Profile")
        diagnosisList.add("RBS")
        diagnosisList.add("Serum Creatinine")
        diagnosisList.add("Liver Function Test")
        diagnosisList.add("Urine RME")
        diagnosisList.add("HBA1C")
        diagnosisList.add("T3/T4/TSH")
        diagnosisList.add("USG (Pregnancy Profile)")


        val adapter = ComplainAdapter(context, et, diagnosisList, dialog)
        recyclerView.adapter = adapter
        adapter.notifyDataSetChanged()

        dialog.show()
    }


    // The public (View) signature is the form android:onClick needs. Complaint picks go into the
    // chief-complaint field.
    fun onComplainListClicked(view: View) {
        showComplaintsList(this@PrescriptionUpdateActivity, et_cc_edit)
    }

    // Same click-handler signature. Investigation picks go into the investigation field.
    fun onDiagnosisListClicked(view: View) {
        showDiagnosisList(this@PrescriptionUpdateActivity, et_investigation_edit)
    }


}
