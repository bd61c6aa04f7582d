/*
 * Lists prescriptions in a RecyclerView, showing each one's name and formatted age, opening a
 * details screen on tap and offering a confirmed delete. Each bind asks DBUpdate whether the
 * record was saved online. If it was, the delete calls WebService and clears the local rows only
 * after a successful reply. Otherwise the local rows are cleared at once. Both paths end in
 * removeAt, which changes the shared list and notifies the adapter.
 */
package com.talrira.opsonineh.adapters

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.talrira.opsonineh.R
import com.talrira.opsonineh.activities.PrescriptionDetails
import com.talrira.opsonineh.database.dbModels.Prescription
import com.talrira.opsonineh.database.queries.DBDelete
import com.talrira.opsonineh.database.queries.DBUpdate
import com.talrira.opsonineh.networkflow.api.WebService
import com.talrira.opsonineh.networkflow.models.bodymodels.DeleteBodyModel
import com.talrira.opsonineh.networkflow.models.responses.ResponseUpdatePrescription
import com.talrira.opsonineh.utils.isConnect
import com.talrira.opsonineh.utils.showToast

/**
 * The adapter reads list on every bind and changes it in removeAt.
 */
class PrescriptionAdapter(
    var context: Context,
    var list: ArrayList<Prescription>
) :
    RecyclerView.Adapter<PrescriptionAdapter.Holder>() {
    override fun getItemCount(): Int {
        return list.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        return Holder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_prescriptions,parent,false)
        )
    }

    /**
     * The saved-online flag is read once per bind and captured by the click listener, so the
     * dialog acts on the status at bind time.
     */
    override fun onBindViewHolder(holder: Holder, position: Int) {
        val delete = DBDelete(context)
        val update = DBUpdate(context)
        val deleteID = DeleteBodyModel()
        update.open()
        val savedOnline = update.isSavedOnline(list[position].id.toString())
        update.close()

        holder.deleteIC.setOnClickListener{
            val builder1: AlertDialog.Builder = AlertDialog.Builder(context)
            builder1.setTitle("Delete Prescription")
            builder1.setMessage("Are you sure you want to delete this prescription")
            builder1.setIcon(R.drawable.ic_warning)
            builder1.setPositiveButton("Yes") { dialogInterface, _ ->
                // Prescriptions already synced must be deleted on the server first
                if(savedOnline){
                    if(isConnect(builder1.context)){
                        // The same id goes into the request body and is passed on separately, so
                        // the local rows can be deleted after the reply.
                        deleteID.id = list[position].id
                        deletePrescription(deleteID,list[position].id)
                    }else{
                        showToast(builder1.context, "Internet connection needed to delete prescription")
                    }
                }else{
                    // Local-only prescriptions lose their prescription row and prescribed drug
                    // rows, then the row is dropped at the holder's current adapter position.
                    delete.open()
                    delete.deletePrescriptionByID(list[position].id.toString())
                    delete.deletePrescribedDrug(list[position].id.toString())
                    delete.close()
                    removeAt(holder.adapterPosition)
                }
                dialogInterface.dismiss()  }
            builder1.setNegativeButton("No") { dialogInterface, _ ->
                dialogInterface.dismiss()
            }
            val alert11: AlertDialog = builder1.create()
            // With cancel disabled, the dialog closes only through Yes or No.
            alert11.setCancelable(false)
            alert11.show()

        }
        holder.nameTV.text = list[position].name
        val age = list[position].age
        // Age must be non-null here, since !! throws otherwise.
        val nowAge = age!!
        var ageWithMonth = "Age: "
        // contains with true ignores case, so "3 months" shows as "Age: 3 months", while a bare
        // "5" becomes "Age: 5 years".
        if(nowAge.contains("Month",true) || nowAge.contains("Months",true))
            ageWithMonth += age
        else if(nowAge.contains("Year",true) || nowAge.contains("Years",true))
            ageWithMonth += age
        else
            ageWithMonth += "$age years"
        holder.ageTV.text = ageWithMonth
        holder.itemView.setOnClickListener {
            // The details screen gets the prescription id as a string under "P_Details".
            context.startActivity(Intent(context,PrescriptionDetails::class.java).putExtra("P_Details",list[position].id.toString()))
        }
    }

    private fun deletePrescription(deleteBodyModel: DeleteBodyModel,id: Int?){
        val delete = DBDelete(context)
        // The callback carries either an errorMessage or a result. Only a success field equal to
        // the string "true" deletes locally.
        WebService.callDeletePrescription(deleteBodyModel){
            result: ResponseUpdatePrescription?, errorMessage ->
            if(errorMessage==null){
                if(result?.success=="true"){
                    delete.open()
                    delete.deletePrescriptionByID(id.toString())
                    delete.deletePrescribedDrug(id.toString())
                    delete.close()
                    // The reply may come after the holder was reused, so the row is found by id.
                    removeAt(list.indexOfFirst { it.id == id })
                }else{
                    showToast(context, "Prescription delete failed")
                }
            }else{
                showToast(context, errorMessage)
            }
        }
    }


    /**
     * Rows from position onward are marked changed so that later rows are bound again. For
     * example, removing index 1 from five rows leaves four and refreshes from index 1.
     */
    fun removeAt(position: Int) {
        list.removeAt(position)
        notifyItemRemoved(position)
        notifyItemRangeChanged(position, list.size)
    }

    /**
     * The three row views are looked up once, when the holder is created.
     */
    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameTV: TextView = itemView.findViewById(R.id.tv_name_pres)
        val ageTV: TextView = itemView.findViewById(R.id.tv_date_pres)
        val deleteIC: ImageView = itemView.findViewById(R.id.iv_del)
    }
}
