/*
 * Shows brand search results in a RecyclerView and, on a tap, opens a form dialog that collects
 * dose, food instruction and duration for the chosen brand and saves it as a drug row. Holder
 * caches each row's views, onBindViewHolder fills them and picks an icon from the form text, and a
 * row tap closes the passed-in search dialog before building the form dialog. Dose and instruction
 * text live in local variables that the spinner listeners write and the save button reads. After a
 * save, the hosting Activity is replaced by either the prescription update screen or the main
 * screen, depending on prescriptionID and from.
 */
package com.talrira.opsonineh.adapters

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.talrira.opsonineh.R
import com.talrira.opsonineh.activities.MainActivity
import com.talrira.opsonineh.activities.PrescriptionUpdateActivity
import com.talrira.opsonineh.database.dbModels.BrandSearch
import com.talrira.opsonineh.database.queries.DBInsert
import com.talrira.opsonineh.utils.printLog
import com.talrira.opsonineh.utils.showToast

import java.util.ArrayList

/**
 * context must be an Activity, because the save path casts it in order to finish it. dialog is the
 * search dialog closed on a row tap, and prescriptionID, from and date only choose and fill the
 * screen started after a save.
 */
class BrandListAdapter(val context: Context, val list: ArrayList<BrandSearch>, var dialog:Dialog, var prescriptionID: String?,
                       var from: String?,
                       var date: String?): RecyclerView.Adapter<BrandListAdapter.Holder>() {

    /**
     * Looks up the six row views once per inflated item, so binding only sets text and images; the
     * non-null assertions throw at creation if item_brands lacks any of these ids.
     */
    class Holder(v: View ): RecyclerView.ViewHolder(v){
        val name: TextView = v.findViewById<TextView>(R.id.tv_brand_name)!!
        val strength: TextView = v.findViewById<TextView>(R.id.tv_brand_strength)!!
        val form: TextView = v.findViewById<TextView>(R.id.tv_brand_form)!!
        val gName: TextView = v.findViewById<TextView>(R.id.tv_brand_generics)!!
        val cName: TextView = v.findViewById<TextView>(R.id.tv_brand_company_details)!!
        val brandIcon: ImageView = v.findViewById<ImageView>(R.id.iv_brand_icon)!!
    }

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * Inflates with attachToRoot false because the RecyclerView adds the row itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_brands, parent, false)
        return Holder(view)
    }

    /**
     * Copies the five text fields of the item at position into the row, sets its click handler and
     * chooses its icon.
     */
    override fun onBindViewHolder(holder: Holder, position: Int) {

        holder.name.text = list[position].brandName
        holder.cName.text = list[position].companyName
        holder.gName.text = list[position].genericName
        holder.strength.text = list[position].strength
        holder.form.text = list[position].form

        // The lambda reads list[position] with the position from this bind, so it opens the form
        // for that item as long as the list is unchanged.
        holder.itemView.setOnClickListener {
            dialog.dismiss()
            showDrugInstructionDialog(context,list[position])
        }
        when {
            // Branches are checked top to bottom and the first substring match wins, so a form
            // such as "Tablet Cream" gets the tablet icon; each word is tested in a capitalised
            // and a lower-case spelling, and a null form throws on this first check.
            list[position].form!!.contains("Tablet") -> {
                holder.brandIcon.setImageResource(R.drawable.tablet_accent)
            }
            list[position].form!!.contains("tablet") -> {
                holder.brandIcon.setImageResource(R.drawable.tablet_accent)
            }
            list[position].form!!.contains("Capsule") -> {
                holder.brandIcon.setImageResource(R.drawable.capsule)
            }
            list[position].form!!.contains("capsule") -> {
                holder.brandIcon.setImageResource(R.drawable.capsule)
            }
            list[position].form!!.contains("Ointment") -> {
                holder.brandIcon.setImageResource(R.drawable.ointment)
            }
            list[position].form!!.contains("ointment") -> {
                holder.brandIcon.setImageResource(R.drawable.ointment)
            }
            list[position].form!!.contains("Injection") -> {
                holder.brandIcon.setImageResource(R.drawable.injection)
            }
            list[position].form!!.contains("injection") -> {
                holder.brandIcon.setImageResource(R.drawable.injection)
            }
            list[position].form!!.contains("Suspension") -> {
                holder.brandIcon.setImageResource(R.drawable.syrap)
            }
            list[position].form!!.contains("suspension") -> {
                holder.brandIcon.setImageResource(R.drawable.syrap)
            }
            // Gel and Solution reuse the ointment image, just as Suspension uses syrap.
            list[position].form!!.contains("Gel") -> {
                holder.brandIcon.setImageResource(R.drawable.ointment)
            }
            list[position].form!!.contains("gel") -> {
                holder.brandIcon.setImageResource(R.drawable.ointment)
            }
            list[position].form!!.contains("Solution") -> {
                holder.brandIcon.setImageResource(R.drawable.ointment)
            }
            list[position].form!!.contains("solution") -> {
                holder.brandIcon.setImageResource(R.drawable.ointment)
            }
            list[position].form!!.contains("Cream") -> {
                holder.brandIcon.setImageResource(R.drawable.cream)
            }
            list[position].form!!.contains("cream") -> {
                holder.brandIcon.setImageResource(R.drawable.cream)
            }
            list[position].form!!.contains("Drop") -> {
                holder.brandIcon.setImageResource(R.drawable.drop)
            }
            list[position].form!!.contains("drop") -> {
                holder.brandIcon.setImageResource(R.drawable.drop)
            }
            list[position].form!!.contains("Drops") -> {
                holder.brandIcon.setImageResource(R.drawable.drop)
            }
            list[position].form!!.contains("drops") -> {
                holder.brandIcon.setImageResource(R.drawable.drop)
            }
            list[position].form!!.contains("Inhaler") -> {
                holder.brandIcon.setImageResource(R.drawable.inhaler)
            }
            list[position].form!!.contains("inhaler") -> {
                holder.brandIcon.setImageResource(R.drawable.inhaler)
            }
            list[position].form!!.contains("Lotion") -> {
                holder.brandIcon.setImageResource(R.drawable.lotion)
            }
            list[position].form!!.contains("lotion") -> {
                holder.brandIcon.setImageResource(R.drawable.lotion)
            }
            else -> {
                // Any form that matches none of the words falls back to the tablet icon.
                holder.brandIcon.setImageResource(R.drawable.tablet_accent)
            }
        }

    }


    /**
     * Builds a new Dialog on each call; nothing is saved until the save button passes all checks,
     * and cancelling simply drops the dialog.
     */
    private fun showDrugInstructionDialog(context: Context, brandSearch: BrandSearch) {

        // open and close wrap the single insert below, so the helper is only open during the save.
        val insert = DBInsert(context)

        val addDrugStructureDialog = Dialog(context)
        // The title feature must be requested before setContentView, and the transparent
        // background lets the layout's own shape show.
        addDrugStructureDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        addDrugStructureDialog.setCancelable(true)
        addDrugStructureDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        addDrugStructureDialog.setContentView(R.layout.dialog_drug_instruction)

        val doseSpinner = addDrugStructureDialog.findViewById<Spinner>(R.id.sp_dosage)
        val dDoseCardView = addDrugStructureDialog.findViewById<CardView>(R.id.cv_dose)
        val dDoseEdittext = addDrugStructureDialog.findViewById<EditText>(R.id.et_dose)
        val dInstructionCardView = addDrugStructureDialog.findViewById<CardView>(R.id.cv_ins)
        val dInstructionEdittext = addDrugStructureDialog.findViewById<EditText>(R.id.et_ins)
        val instructionSpinner = addDrugStructureDialog.findViewById<Spinner>(R.id.sp_fi)
        val saveBtn = addDrugStructureDialog.findViewById<Button>(R.id.btn_save)
        val duration = addDrugStructureDialog.findViewById<EditText>(R.id.et_duration)
        val durationCardView = addDrugStructureDialog.findViewById<CardView>(R.id.cv_duration_rg)
        val durationRadioGroup = addDrugStructureDialog.findViewById<RadioGroup>(R.id.rg_duration)

        // The spinner listeners write these and the save listener reads and rewrites them, so they
        // are held by the closures after this method returns.
        var sDose = ""
        var sInstruction=""
        var durationRadio = ""

        // Spinner items come from the dosage and food_instruction string arrays; their texts must
        // match the literals tested below, such as "Others" and the "--Select ...--" prompts.
        val gDosageAdapter: ArrayAdapter<CharSequence> = ArrayAdapter.createFromResource(context,
            R.array.dosage, android.R.layout.simple_spinner_item)
        gDosageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        doseSpinner.adapter = gDosageAdapter

        val gInstructionAdapter: ArrayAdapter<CharSequence> =
            ArrayAdapter.createFromResource(context, R.array.food_instruction, android.R.layout.simple_spinner_item)
        gInstructionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        instructionSpinner.adapter = gInstructionAdapter

        doseSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // A null parent would turn this into the text "null", which matches none of the
                // tested values.
                sDose = parent?.getItemAtPosition(position).toString()
                // "Others" shows the free-text dose field. A "Continue" choice hides only the
                // duration card and leaves the dose field as it was. Any other choice hides the
                // dose field, shows the duration card and clears the dose text.
                if (sDose=="Others"){
                    dDoseCardView.visibility= View.VISIBLE
                }else{
                    if (sDose.contains("Continue")){
                        durationCardView.visibility= View.GONE
                    }else{
                        dDoseCardView.visibility= View.GONE
                        durationCardView.visibility= View.VISIBLE
                        // Setting a single space rather than nothing means TextUtils.isEmpty sees
                        // text in this field.
                        dDoseEdittext.setText(" ")
                    }

                }
                printLog("tag",sDose)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        instructionSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                sInstruction= parent?.getItemAtPosition(position).toString()
                // Follows the dose logic: "Others" shows the free-text instruction field, and any
                // other choice hides it.
                if (sInstruction=="Others"){
                    dInstructionCardView.visibility= View.VISIBLE
                }else{
                    dInstructionCardView.visibility= View.GONE
                    // The space left here keeps the final isEmpty check on this field at save from
                    // failing when no custom instruction is needed.
                    dInstructionEdittext.setText(" ")
                }
                printLog("tag",sInstruction)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        saveBtn.setOnClickListener {

            // checkedRadioButtonId is the id of the chosen button in rg_duration, and that
            // button's label decides the duration unit.
            val selectedId: Int = durationRadioGroup.checkedRadioButtonId
            val selectedRadioButton = addDrugStructureDialog.findViewById<View>(selectedId) as RadioButton
            durationRadio = selectedRadioButton.text.toString()
            printLog("tag","R: "+durationRadio)

            // Each tap stops at the first check that fails. When "Others" has text, that text
            // is saved in place of sDose or sInstruction.
            if (sDose == "--Select Dose--"){
                showToast(context,"Please select dose")
            }else if (sDose == "Others" && TextUtils.isEmpty(dDoseEdittext.text.toString())){
                dDoseEdittext.error="Please provide dosage"
            }else if (sInstruction=="--Select Food Instruction--"){
                showToast(context,"Please select a meal instruction")
            }else if (sInstruction == "Others" && TextUtils.isEmpty(dInstructionEdittext.text.toString())){
                dInstructionEdittext.error="Please provide dosage"
            }else if (TextUtils.isEmpty(dInstructionEdittext.text.toString())){
                dInstructionEdittext.error="Please provide instruction"
            }else{
                // Custom text replaces the "Others" marker only after all checks pass, so a failed
                // tap keeps "Others" for the next try.
                if (sDose == "Others") sDose = dDoseEdittext.text.toString()
                if (sInstruction == "Others") sInstruction = dInstructionEdittext.text.toString()
                // Empty duration text leaves fDuration empty. For example, "3" with "Days" checked
                // gives "3 days", and "3" with any other button checked gives "3 month/s".
                var fDuration =""
                if (!TextUtils.isEmpty(duration.text.toString())){
                    if (durationRadio == "Days"){
                        fDuration = duration.text.toString() +" days"
                    }else{
                        fDuration = duration.text.toString() +" month/s"
                    }
                }



                // The brand fields come straight from the tapped search row and are passed,
                // together with the collected dose, duration and instruction, in the argument
                // order insertDrugs takes.
                val brandId = brandSearch.brandId
                val genericId = brandSearch.genericId
                val companyId = brandSearch.companyId
                val brandName = brandSearch.brandName
                val form = brandSearch.form
                val strength = brandSearch.strength
                val genericName = brandSearch.genericName
                    insert.open()
                    insert.insertDrugs(brandId,genericId,companyId,brandName,form,strength,sDose,fDuration,sInstruction,genericName)
                    insert.close()
                addDrugStructureDialog.dismiss()
                // With a prescription id and from not equal to "Create", the update screen is
                // reopened with that id, "Search" as the origin and the date; otherwise, including
                // the "Create" case, the main screen is started. Both paths finish the current
                // Activity, which needs context to be an Activity.
                if (prescriptionID!=null&&from!="Create"){
                    printLog("FRR",prescriptionID.toString())
                    context.startActivity(Intent(context, PrescriptionUpdateActivity::class.java)
                        .putExtra("Details", prescriptionID)
                        .putExtra("From" , "Search")
                        .putExtra("Date",date))
                    (context as Activity).finish()
                }else{
                    context.startActivity(Intent(context, MainActivity::class.java))
                    (context as Activity).finish()
                }

            }



        }

        // The dialog appears only after all spinner adapters and listeners are wired.
        addDrugStructureDialog.show()

    }

}
