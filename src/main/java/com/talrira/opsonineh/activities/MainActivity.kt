/*
 * Drives the prescription-writing screen: it collects patient details, lists the drugs already
 * picked and saves the whole prescription to the local database. Drugs are found through search
 * dialogs in two variants. A "company_search" dialog queries DBSelectEx's
 * searchBrand/genericSearch, and an "other_search" dialog queries
 * otherBrandSearch/otherGenericSearch; the tab and search listeners share the selectedTab and
 * searchedQuery fields. The typed patient fields are saved to PrefManager each time the company
 * dialog opens and restored in onCreate. Saving runs validateFields, then createPrescription's
 * one-hour check for a known phone number, then insertPrescription. That call writes the rows
 * under prefManager.autoID, clears the draft and drug table, and opens PrescriptionDetails.
 */
package com.talrira.opsonineh.activities

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.talrira.opsonineh.R
import com.talrira.opsonineh.adapters.BrandListAdapter
import com.talrira.opsonineh.adapters.ComplainAdapter
import com.talrira.opsonineh.adapters.DrugAdapter
import com.talrira.opsonineh.database.dbModels.BrandSearch
import com.talrira.opsonineh.database.dbModels.Drugs
import com.talrira.opsonineh.database.queries.DBDelete
import com.talrira.opsonineh.database.queries.DBInsert
import com.talrira.opsonineh.database.queries.DBSelect
import com.talrira.opsonineh.database.queries.DBSelectEx
import com.talrira.opsonineh.models.CallLogs
import com.talrira.opsonineh.networkflow.models.bodymodels.CreatePrescriptionBody
import com.talrira.opsonineh.utils.PrefManager
import com.talrira.opsonineh.utils.getCurrentDateTime
import com.talrira.opsonineh.utils.getCurrentDateTime12H
import com.talrira.opsonineh.utils.getCurrentMonth
import com.talrira.opsonineh.utils.getCurrentTime
import com.talrira.opsonineh.utils.getCurrentYear
import com.talrira.opsonineh.utils.getDiff
import com.talrira.opsonineh.utils.getTimeDifference
import com.talrira.opsonineh.utils.printLog
import com.talrira.opsonineh.utils.showToast
import com.talrira.opsonineh.utils.showToastLong
import com.soumik.android.validator.Validator

class MainActivity : AppCompatActivity() {
    /**
     * Every DB helper here is opened just before a query and closed right after it, never held
     * open across methods.
     */
    private lateinit var dbSelect: DBSelect
    /**
     * Within this class this is assigned only in onCreate, so saving writes the drugs as they
     * stood when the screen was created.
     */
    private lateinit var drugList : ArrayList<Drugs>
    private lateinit var dbSelectEx: DBSelectEx
    private lateinit var prefManager: PrefManager
    private lateinit var dbInsert: DBInsert
    private lateinit var dbDelete: DBDelete
    var list = ArrayList<CallLogs>()

    private lateinit var createPrescriptionBody: CreatePrescriptionBody
    /**
     * Shared by both search dialogs and their listeners; it keeps the last typed text so a tab
     * switch can rerun it, and it carries over when one dialog replaces the other.
     */
    private lateinit var searchedQuery: String
    /**
     * 1, 2 or 3 for Male, Female and anything else, in the mappings below; the number is stored as
     * text in the prescription's sex field.
     */
    private var selectedGender = 1
    /**
     * 0 means the Brand tab and 1 the Generic tab; the search listeners read it to pick which
     * query to run, and other values run nothing.
     */
    private var selectedTab = 0
    private val tag : String = MainActivity::class.java.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Window.statusBarColor exists only from API 21, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val window: Window = window
            window.statusBarColor = Color.WHITE

        }
        setContentView(R.layout.activity_main)
        searchedQuery = ""

        val prescriptionTitle : TextView = findViewById(R.id.tool_title)
        prescriptionTitle.text = "Prescription"

        dbSelect = DBSelect(this)
        dbSelectEx = DBSelectEx(this)
        prefManager = PrefManager(this)
        dbInsert = DBInsert(this)
        drugList = ArrayList()
        dbDelete = DBDelete(this)
        createPrescriptionBody = CreatePrescriptionBody()

        val fabAdd = findViewById<FloatingActionButton>(R.id.fab_add)
        fabAdd.setOnClickListener {
            showSearchDialog()
        }
        val rv_drugs = findViewById<RecyclerView>(R.id.rv_drugs)
        rv_drugs.layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rv_drugs).setHasFixedSize(true)
        // Loads the drugs already chosen for this prescription; an empty result hides the list
        // instead of showing an empty RecyclerView.
        dbSelect.open()
        drugList = dbSelect.getSavedDrugs()
        dbSelect.close()

        if (drugList.size > 0){
            findViewById<RecyclerView>(R.id.rv_drugs).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.rv_drugs).adapter = DrugAdapter(this, drugList)
        }else{
            findViewById<RecyclerView>(R.id.rv_drugs).visibility = View.GONE
        }

        val iv_save = findViewById<ImageView>(R.id.iv_save)
        iv_save.setOnClickListener {
            validateFields()
        }

        //get last entered info
        if (prefManager.patientName != ""){
            findViewById<EditText>(R.id.et_name_patient).setText(prefManager.patientName)
        }
        if (prefManager.patientage != ""){
            findViewById<EditText>(R.id.et_age_patient).setText(prefManager.patientage)
        }
        if (prefManager.patientPhone != ""){
            findViewById<EditText>(R.id.et_phone_add).setText(prefManager.patientPhone)
        }
        if (prefManager.patientCC != ""){
            findViewById<EditText>(R.id.et_cc).setText(prefManager.patientCC)
        }
        if (prefManager.patientInv != ""){
            findViewById<EditText>(R.id.et_investigation).setText(prefManager.patientInv)
        }
        if (prefManager.advice != ""){
            findViewById<EditText>(R.id.et_notes).setText(prefManager.advice)
        }
        if (prefManager.weight != ""){
            findViewById<EditText>(R.id.et_weight_add).setText(prefManager.weight)
        }
        // Only value 1 checks the first radio button; any other stored value checks the second, so
        // a stored 3 comes back as the second button.
        selectedGender = prefManager.patientSex
        val childSex = findViewById<RadioGroup>(R.id.rg_gender_patient)
        val sexRBChildAt: View = if (selectedGender == 1){
            childSex.getChildAt(0)
        }else{
            childSex.getChildAt(1)
        }

        childSex.check(sexRBChildAt.id)

    }

    private fun validateFields(){
        // Nothing is saved unless the Validator accepts name, age, phone and complaint; weight,
        // investigation and notes are not checked.
        if (Validator.validateInputFields(findViewById(R.id.et_name_patient), findViewById(R.id.et_age_patient),
                findViewById(R.id.et_phone_add), findViewById(R.id.et_cc))){
            val rb_gender_group = findViewById<RadioGroup>(R.id.rg_gender_patient)
            val radio_gender_selected = findViewById<RadioButton>(rb_gender_group.checkedRadioButtonId)
            val selectedText = radio_gender_selected.text.toString()
            val advice = findViewById<EditText>(R.id.et_notes).text.toString().capitalize()
            printLog(tag, "Gender: $selectedText---Notes: $advice")
            // The sex code comes from the checked button's label, so a label other than "Male" or
            // "Female" is saved as 3.
            selectedGender = when(selectedText){
                "Male" -> 1
                "Female" -> 2
                "Other" -> 3
                else -> 3
            }
            // Both branches fill the shared createPrescriptionBody field the same way, overwriting
            // every value left by an earlier attempt, so a save refused by the one-hour rule can
            // be retried with fresh input.
            if ( drugList.size > 0){
                createPrescriptionBody.age = findViewById<EditText>(R.id.et_age_patient).text.toString()
                createPrescriptionBody.cc = findViewById<EditText>(R.id.et_cc).text.toString().capitalize()
                createPrescriptionBody.investigation = findViewById<EditText>(R.id.et_investigation).text.toString().capitalize()
                // The stored date is later split on its first space by createPrescription, so its
                // date and time parts must stay separated by a space.
                createPrescriptionBody.date = getCurrentDateTime()
                createPrescriptionBody.name = findViewById<EditText>(R.id.et_name_patient).text.toString().capitalize()
                createPrescriptionBody.phone= findViewById<EditText>(R.id.et_phone_add).text.toString()
                createPrescriptionBody.sex = selectedGender.toString()
                createPrescriptionBody.weight = findViewById<EditText>(R.id.et_weight_add).text.toString()
                createPrescription(createPrescriptionBody, advice)
            }else{
                createPrescriptionBody.age = findViewById<EditText>(R.id.et_age_patient).text.toString()
                createPrescriptionBody.cc = findViewById<EditText>(R.id.et_cc).text.toString().capitalize()
                createPrescriptionBody.investigation = findViewById<EditText>(R.id.et_investigation).text.toString().capitalize()
                createPrescriptionBody.date = getCurrentDateTime()
                createPrescriptionBody.name = findViewById<EditText>(R.id.et_name_patient).text.toString().capitalize()
                createPrescriptionBody.phone= findViewById<EditText>(R.id.et_phone_add).text.toString()
                createPrescriptionBody.sex = selectedGender.toString()
                createPrescriptionBody.weight = findViewById<EditText>(R.id.et_weight_add).text.toString()
                createPrescription(createPrescriptionBody, advice)
            }

        }
    }

    private fun createPrescription(createPrescriptionBody: CreatePrescriptionBody, advice: String){
        dbSelect.open()
        // A phone number with no earlier prescription goes straight to insertion without the
        // waiting check.
        val phoneCheck = dbSelect.checkPhoneExists(createPrescriptionBody.phone!!)
        dbSelect.close()
        if (phoneCheck){
            dbSelect.open()
            val phoneDate = dbSelect.getPrescribedDate(createPrescriptionBody.phone!!)
            dbSelect.close()
            printLog(tag, "Date: $phoneDate")
            // A stored date without a space cannot be split into date and time, so the wait check
            // is skipped and the prescription is inserted.
            if (phoneDate.contains(" ")){
                // dt[0] is the stored date and dt[1] the stored time: the whole days since that
                // date, in hours, plus the hours between the two times of day.
                val dt = phoneDate.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                val time = dt[1]
                printLog(tag, "Time: $time")
                // With a stored date of today, the first term is 0*24 = 0, so the result is just
                // the hours between the stored time and now; below 1 the save is refused and
                // nothing is written.
                val diff = getDiff(dt[0]) * 24 + getTimeDifference(time, getCurrentTime())
                printLog(tag, "Diff: $diff")
                if (diff < 1){
                    showToastLong(this,"You must wait at least 1 hour to prescribe a new prescription to an already prescribed phone number")
                }else{
                    insertPrescription(createPrescriptionBody, advice)
                }
            }else{
                insertPrescription(createPrescriptionBody,advice)
            }
        }else{
            insertPrescription(createPrescriptionBody,advice)
        }

    }

    private fun insertPrescription(createPrescriptionBody: CreatePrescriptionBody, advice: String){
        dbInsert.open()
        // prefManager.autoID is the key of this prescription; the same value is passed to every
        // drug row below, which ties them together. The trailing argument is the current month and
        // year joined by a space.
        dbInsert.insertPrescription(prefManager.autoID, createPrescriptionBody.name!!, createPrescriptionBody.phone!!,
            createPrescriptionBody.age!!, createPrescriptionBody.sex!!, createPrescriptionBody.cc!!, createPrescriptionBody.investigation!!,
            createPrescriptionBody.date!!, prefManager.userID, advice, 0, createPrescriptionBody.weight!!, getCurrentMonth()+" "+getCurrentYear())
        dbInsert.close()
        if (drugList.size > 0){
            // Each drug is written with its own open/close pair; a null brandId is passed through
            // as null rather than converted.
            for (i in 0 until drugList.size){
                dbInsert.open()
                dbInsert.insertPrescribedDrugs(prefManager.autoID, drugList[i].brandId?.toInt(), drugList[i].dose,
                    drugList[i].duration, drugList[i].instruction, drugList[i].brandName,
                    drugList[i].genericName, drugList[i].strength, drugList[i].form, 0)
                dbInsert.close()
            }
        }

        // The draft preferences and drug table are cleared only after all rows are written, so the
        // next prescription starts empty.
        clearPreference()
        deleteDrugs()
        prefManager.lastAddedTime = getCurrentDateTime12H()
        showToast(this, "Prescription Saved")
        val intent = Intent(this, PrescriptionDetails::class.java)
        // The extra carries autoID as a string before it is increased, so the details screen
        // receives the key the rows were just saved under.
        startActivity(intent.putExtra("P_Details", prefManager.autoID.toString()))
        finish()
        // Advancing the counter after use gives the next prescription a new key; for example, rows
        // saved as 5 make the next save use 6.
        prefManager.autoID += 1
    }

    private fun clearPreference(){
        // Resets every draft field that onCreate restores; an empty string means "nothing to
        // restore" there.
        prefManager.patientName = ""
        prefManager.patientage = ""
        prefManager.patientPhone = ""
        prefManager.patientCC = ""
        prefManager.patientInv = ""
        prefManager.advice = ""
        prefManager.weight = ""
        // Sex resets to 1, so a fresh screen checks the first radio button.
        prefManager.patientSex = 1
    }



    private fun showSearchDialog(){
        // Builds the company-brand search dialog; the same layout serves showOtherSearchDialog,
        // which uses "other_search" instead of "company_search" to route queries.
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(true)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setContentView(R.layout.dialog_drug_search)
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        val sv_drug = dialog.findViewById<SearchView>(R.id.sv_drug)
        val tab_search = dialog.findViewById<TabLayout>(R.id.tab_search)
        val rv_searched_items = dialog.findViewById<RecyclerView>(R.id.rv_searched_items)
        val tv_no_result = dialog.findViewById<TextView>(R.id.tv_no_result)
        val dismiss = dialog.findViewById<ImageView>(R.id.dismiss)
        val addOther = dialog.findViewById<ImageView>(R.id.add_other)
        val tv_title = dialog.findViewById<TextView>(R.id.tv_title_brands)


        rv_searched_items.layoutManager = LinearLayoutManager(this)
        rv_searched_items.setHasFixedSize(true)
        tv_title.text = "Contoso Brands"

        // A new dialog opens on its Brand tab.
        selectedTab = 0
        tabListener(tab_search, sv_drug, rv_searched_items, tv_no_result, dialog, "company_search")
        dismiss.setOnClickListener {
            dialog.dismiss()
        }
        // Swaps this dialog for the other-brands variant; searchedQuery and selectedTab are reused
        // by the new dialog.
        addOther.setOnClickListener {
            dialog.dismiss()
            showOtherSearchDialog()
        }

        searchListener(sv_drug, rv_searched_items, tv_no_result, dialog, "company_search")
        // Saving the draft here lets onCreate refill the form if the activity is created again
        // while drugs are being picked.
        prefManager.patientInv = findViewById<EditText>(R.id.et_investigation).text.toString()
        prefManager.patientName = findViewById<EditText>(R.id.et_name_patient).text.toString()
        prefManager.patientage = findViewById<EditText>(R.id.et_age_patient).text.toString()
        prefManager.patientCC = findViewById<EditText>(R.id.et_cc).text.toString()
        prefManager.patientPhone = findViewById<EditText>(R.id.et_phone_add).text.toString()
        prefManager.advice = findViewById<EditText>(R.id.et_notes).text.toString()
        prefManager.weight = findViewById<EditText>(R.id.et_weight_add).text.toString()
        val rb_gender_group = findViewById<RadioGroup>(R.id.rg_gender_patient)
        val radio_gender_selected = findViewById<RadioButton>(rb_gender_group.checkedRadioButtonId)
        val selectedText = radio_gender_selected.text.toString()
        // Same label-to-code mapping as validateFields, stored so onCreate can re-check the
        // matching radio button.
        selectedGender = when(selectedText){
            "Male" -> 1
            "Female" -> 2
            "Other" -> 3
            else -> 3
        }
        prefManager.patientSex = selectedGender
        printLog(tag,"Sex: ${prefManager.patientSex}")
        dialog.show()

    }

    private fun showOtherSearchDialog(){
        // Same layout as the company dialog, recolored red and labeled "Other Brands"; unlike
        // showSearchDialog it does not save the patient draft before showing.
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(true)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setContentView(R.layout.dialog_drug_search)
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        val sv_drug = dialog.findViewById<SearchView>(R.id.sv_drug)
        val tab_search = dialog.findViewById<TabLayout>(R.id.tab_search)
        val rv_searched_items = dialog.findViewById<RecyclerView>(R.id.rv_searched_items)
        val tv_no_result = dialog.findViewById<TextView>(R.id.tv_no_result)
        val dismiss = dialog.findViewById<ImageView>(R.id.dismiss)
        val addOther = dialog.findViewById<ImageView>(R.id.add_other)
        val searchTool = dialog.findViewById<ConstraintLayout>(R.id.search_tool)
        val searchLL = dialog.findViewById<LinearLayout>(R.id.ss)
        val tv_title = dialog.findViewById<TextView>(R.id.tv_title_brands)

        searchTool.setBackgroundResource(R.color.red)
        searchLL.setBackgroundResource(R.color.red)
        tv_title.text = "Other Brands"


        rv_searched_items.layoutManager = LinearLayoutManager(this)
        rv_searched_items.setHasFixedSize(true)

        // A new dialog opens on its Brand tab.
        selectedTab = 0
        tabListener(tab_search, sv_drug, rv_searched_items, tv_no_result, dialog, "other_search")
        dismiss.setOnClickListener {
            dialog.dismiss()
        }
        addOther.setOnClickListener {
            // Goes back to the company-brand dialog. The shared searchedQuery carries over.
            dialog.dismiss()
            showSearchDialog()
        }

        // The "other_search" tag makes brandList and genericList call the other-brand queries.
        searchListener(sv_drug, rv_searched_items, tv_no_result, dialog, "other_search")


        dialog.show()
    }

    private fun searchListener(svDrug: SearchView, rvSearchedItems: RecyclerView, tvNoResult: TextView, dialog: Dialog, from: String){
        svDrug.setOnQueryTextListener(object : SearchView.OnQueryTextListener{
            // Submit and text change run the same logic, so results refresh on every keystroke and
            // again on submit.
            override fun onQueryTextSubmit(query: String?): Boolean {
                searchedQuery = query!!
                when(selectedTab){
                    0 ->{
                        // An empty query shows the no-result text instead of running a search for
                        // everything.
                        if (searchedQuery == ""){
                            rvSearchedItems.visibility = View.GONE
                            tvNoResult.visibility = View.VISIBLE
                        }else{
                            brandList(searchedQuery, rvSearchedItems, tvNoResult, dialog, from)
                        }
                    }
                    1 ->{
                        if (searchedQuery == ""){
                            rvSearchedItems.visibility = View.GONE
                            tvNoResult.visibility = View.VISIBLE
                        }else{
                            genericList(searchedQuery, rvSearchedItems, tvNoResult, dialog, from)
                        }
                    }
                }
                // Returning false tells SearchView the listener did not consume the event, so its
                // default handling still runs.
                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                searchedQuery = newText!!
                when(selectedTab){
                    0 ->{
                        if (searchedQuery == ""){
                            rvSearchedItems.visibility = View.GONE
                            tvNoResult.visibility = View.VISIBLE
                        }else{
                            brandList(searchedQuery, rvSearchedItems, tvNoResult, dialog, from)
                        }
                    }
                    1 ->{
                        if (searchedQuery == ""){
                            rvSearchedItems.visibility = View.GONE
                            tvNoResult.visibility = View.VISIBLE
                        }else{
                            genericList(searchedQuery, rvSearchedItems, tvNoResult, dialog, from)
                        }
                    }
                }
                return false
            }

        })
    }

    private fun tabListener(tabLayout: TabLayout, svDrug: SearchView, rvSearchedItems: RecyclerView, tvNoResult: TextView, dialog: Dialog, from: String){
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener{
            override fun onTabReselected(tab: TabLayout.Tab?) {

            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {

            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
                // Tabs are matched by their label text, so a label other than "Brand" or "Generic"
                // changes neither the hint nor selectedTab.
                when(tab?.text){
                    "Brand" -> {
                        svDrug.queryHint = "Search By Brand Name"
                        selectedTab = 0
                        // Rerunning the last query under the new tab refreshes results without
                        // retyping; for example, "para" typed on Brand is searched as a generic
                        // name after switching to Generic.
                        if (searchedQuery == ""){
                            rvSearchedItems.visibility = View.GONE
                            tvNoResult.visibility = View.VISIBLE
                        }else{
                            brandList(searchedQuery, rvSearchedItems, tvNoResult, dialog, from)
                        }

                    }
                    "Generic" ->{
                        selectedTab = 1
                        svDrug.queryHint = "Search by Generic Name"
                        if (searchedQuery == ""){
                            rvSearchedItems.visibility = View.GONE
                            tvNoResult.visibility = View.VISIBLE
                        }else{
                            genericList(searchedQuery, rvSearchedItems, tvNoResult, dialog, from)
                        }
                    }
                }
            }

        })
    }

    private fun genericList(searchedQuery: String, rvSearchedItems: RecyclerView, tvNoResult: TextView, dialog: Dialog, from: String){
        printLog(tag, "From Generic: $from")
        val list: ArrayList<BrandSearch>
        dbSelectEx.open()
        // Any from value other than "company_search" uses the other-brand generic query.
        list = if (from == "company_search"){
            dbSelectEx.genericSearch(searchedQuery)
        }else{
            dbSelectEx.otherGenericSearch(searchedQuery)
        }
        dbSelectEx.close()

        // A new adapter is built per query, so the list always shows only the latest results; an
        // empty result hides the list.
        if (list.size > 0){
            rvSearchedItems.visibility = View.VISIBLE
            tvNoResult.visibility = View.GONE
            val adapter = BrandListAdapter(this, list, dialog, null, "Create", null)
            rvSearchedItems.adapter = adapter
            adapter.notifyDataSetChanged()
        }else{
            rvSearchedItems.visibility = View.GONE
            tvNoResult.visibility = View.VISIBLE
        }

    }

    private fun brandList(searchedQuery: String, rvSearchedItems: RecyclerView, tvNoResult: TextView, dialog: Dialog, from: String){
        printLog(tag, "From Brand: $from")
        val list: ArrayList<BrandSearch>
        dbSelectEx.open()
        // Any from value other than "company_search" uses the other-brand brand query.
        list = if (from == "company_search"){
            dbSelectEx.searchBrand(searchedQuery)
        }else{
            dbSelectEx.otherBrandSearch(searchedQuery)
        }
        dbSelectEx.close()
        if (list.size > 0){
            rvSearchedItems.visibility = View.VISIBLE
            tvNoResult.visibility = View.GONE
            val adapter = BrandListAdapter(this, list, dialog, null, "Create", null)
            rvSearchedItems.adapter = adapter
            adapter.notifyDataSetChanged()
        }else{
            rvSearchedItems.visibility = View.GONE
            tvNoResult.visibility = View.VISIBLE
        }

    }

    override fun onBackPressed() {
        // Leaving by Back discards the draft and the chosen drugs, just as a completed save does.
        super.onBackPressed()
        clearPreference()
        deleteDrugs()
    }

    private fun deleteDrugs(){
        // Runs DBDelete.deleteDrugsFull inside its own open/close; called after saving and on
        // Back.
        dbDelete.open()
        dbDelete.deleteDrugsFull()
        dbDelete.close()
    }

    private fun showComplaintsList(context: Context, et: EditText) {
        // Reuses the call-log dialog layout as a picker; ComplainAdapter receives the target
        // EditText and the dialog to work with the chosen entry.
        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(true)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setContentView(R.layout.dialog_call_log)
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        val callDrugTitle = dialog.findViewById<TextView>(R.id.title_call)
        val rv_call_log = dialog.findViewById<RecyclerView>(R.id.rv_call_log)
        callDrugTitle.text = "Complaints"
        rv_call_log.layoutManager = LinearLayoutManager(this)
        rv_call_log.setHasFixedSize(true)
        //--------------------Complaints code-----------------------------------
        val complaints = ArrayList<String>()
        complaints.add("Cold & flu")
        complaints.add("Fever")
        complaints.add("Cough")
        complaints.add("Chest Pain")
        complaints.add("Sinus infections")
        complaints.add("Vomiting")
        complaints.add("Headaches")
        complaints.add("Asthma")
        complaints.add("Acne")
        complaints.add("Rashes")
        complaints.add("Allergies")
        complaints.add("Hives")
        complaints.add("Cellulitis")
        complaints.add("Sunburn")
        complaints.add("UTIs")
        complaints.add("Fungal infection")
        complaints.add("Migraine")
        complaints.add("IBS")
        complaints.add("Joint Pain")
        complaints.add("Prostatitis")
        complaints.add("STIs")
        complaints.add("Stress")
        complaints.add("Erectile Dysfunction")
        complaints.add("Skin Rashes")
        complaints.add("Nausea")
        complaints.add("Ulcer")
        complaints.add("Pain")
        complaints.add("Vertigo")
        complaints.add("Insomnia")
        complaints.add("Diarrhea")
        complaints.add("Constipation")
        complaints.add("Abdominal pain")
        complaints.add("Eczema")
        complaints.add("Diabetes")
        complaints.add("Hypertension")
        complaints.add("Back Pain")

        // The list is fixed in code; no database lookup is involved.
        val adapter = ComplainAdapter(context, et, complaints, dialog)
        rv_call_log.adapter = adapter
        adapter.notifyDataSetChanged()
        dialog.show()
    }

    private fun showDiagnosisList(context: Context, et: EditText) {
        // Same picker as showComplaintsList but with a fixed list of tests, targeting the
        // investigation field.
        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(true)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setContentView(R.layout.dialog_call_log)
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        val callDrugTitle = dialog.findViewById<TextView>(R.id.title_call)
        val rv_call_log = dialog.findViewById<RecyclerView>(R.id.rv_call_log)
        callDrugTitle.text = "Diagnosis"
        rv_call_log.layoutManager = LinearLayoutManager(this)
        rv_call_log.setHasFixedSize(true)
        //--------------------Diagnosis code-----------------------------------
        val diagnosis = ArrayList<String>()
        diagnosis.add("N/A")
        diagnosis.add("X-Ray (Chest)")
        diagnosis.add("ECG")
        diagnosis.add("ECo")
        diagnosis.add("CBC")
        diagnosis.add("RT-PCR")
        diagnosis.add("NS1 Antigen/IgG/IgM")
        diagnosis.add("USG (Whole Abdomen)")
        diagnosis.add("Lipid Profile")
        diagnosis.add("RBS")
        diagnosis.add("Serum Creatinine")
        diagnosis.add("Liver Function Test")
        diagnosis.add("Urine RME")
        diagnosis.add("HBA1C")
        diagnosis.add("T3/T4/TSH")
        diagnosis.add("USG (Pregnancy Profile)")

        val adapter = ComplainAdapter(context, et, diagnosis, dialog)
        rv_call_log.adapter = adapter
        adapter.notifyDataSetChanged()
        dialog.show()
    }

    /**
     * The public (View) signature is the form required for a click handler declared through
     * android:onClick in a layout.
     */
    fun onComplainListClicked(view: View) {
        showComplaintsList(this, findViewById(R.id.et_cc))
    }

    /**
     * Opens the test picker for the investigation field; the same handler form as
     * onComplainListClicked.
     */
    fun onDiagnosisListClicked(view: View) {
        showDiagnosisList(this, findViewById(R.id.et_investigation))
    }
}
