/*
 * Shows prescribed drugs in a RecyclerView, one row per Prescription, and lets the user delete any
 * of them. Each bind reads the Prescription at its position in the shared list, fills the text
 * views, picks an icon from the form text and hides rows whose brandID is null. The remove icon
 * deletes the record through DBDelete, then drops the same item from the list and notifies the
 * adapter so later rows shift up. Removals change the ArrayList instance the adapter was given,
 * not a copy.
 */
package com.talrira.opsonineh.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.talrira.opsonineh.R
import com.talrira.opsonineh.database.dbModels.Prescription
import com.talrira.opsonineh.database.queries.DBDelete
import com.talrira.opsonineh.utils.printLog
import com.talrira.opsonineh.utils.showToast

import java.util.ArrayList

class PrescribedDrugAdapter(var context: Context, var list: ArrayList<Prescription>) :
    RecyclerView.Adapter<PrescribedDrugAdapter.Holder>() {


    /**
     * Looks up the row's views once per holder; the !! makes a layout without one of these ids
     * throw when the holder is created.
     */
    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name = itemView.findViewById<TextView>(R.id.tv_name_brand)!!
        val generic = itemView.findViewById<TextView>(R.id.tv_generic_brand)!!
        val strength = itemView.findViewById<TextView>(R.id.tv_strength_brand)!!
        val dose = itemView.findViewById<TextView>(R.id.tv_dose_brand)!!
        val days = itemView.findViewById<TextView>(R.id.tv_day_brand)!!
        val form = itemView.findViewById<TextView>(R.id.tv_form)!!
        val remove = itemView.findViewById<ImageView>(R.id.iv_brand_remove)!!
        val brandIcon = itemView.findViewById<ImageView>(R.id.iv_brand_icon)!!
        // The inflated row's own size, given back when a hidden row's holder is reused.
        val layoutParams = itemView.layoutParams!!

    }

    /**
     * Passing the parent with attachToRoot false lets the inflater build layout params for the row
     * without attaching it, which is what makes the saved holder.layoutParams non-null.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        return Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_drugs, parent, false))
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {

        // Only the remove listener below uses this; a new instance is made on each bind.
        val dbDelete = DBDelete(context)
        printLog("PD", "${list[position].brandID}")
        // Rows with a null brandID stay in the list but are hidden and sized 0x0, so list indices
        // still match adapter positions. Other rows get the row's own size back.
        if (list[position].brandID == null) {
            holder.itemView.visibility = View.GONE
            holder.itemView.layoutParams = (LinearLayout.LayoutParams(0, 0))

        } else {

            holder.itemView.visibility = View.VISIBLE
            holder.itemView.layoutParams = holder.layoutParams

            holder.name.text = list[position].brandName
            holder.form.text = list[position].form
            // Null fields print as "null"; for example notes "twice daily" and duration "7 days"
            // give "twice daily for 7 days".
            holder.days.text = "${list[position].notes} for ${list[position].duration}"
            holder.dose.text = "Dose: ${list[position].dose}"
            holder.generic.text = list[position].genericName
            // Rows that reach here must have a non-null form, or the !! below throws.
            val form: String? = list[position].form
            // The first matching branch wins, and contains is case-sensitive, so each form is
            // checked capitalised and lowercase. "Oral Suspension" gets the syrap icon, "Eye
            // Drops" matches "Drop" first, and text matching nothing gets the tablet icon.
            when {
                form!!.contains("Tablet") -> {
                    holder.brandIcon.setImageResource(R.drawable.tablet_accent)
                }
                form.contains("tablet") -> {
                    holder.brandIcon.setImageResource(R.drawable.tablet_accent)
                }
                form.contains("Capsule") -> {
                    holder.brandIcon.setImageResource(R.drawable.capsule)
                }
                form.contains("capsule") -> {
                    holder.brandIcon.setImageResource(R.drawable.capsule)
                }
                form.contains("Ointment") -> {
                    holder.brandIcon.setImageResource(R.drawable.ointment)
                }
                form.contains("ointment") -> {
                    holder.brandIcon.setImageResource(R.drawable.ointment)
                }

                form.contains("Injection") -> {
                    holder.brandIcon.setImageResource(R.drawable.injection)
                }
                form.contains("injection") -> {
                    holder.brandIcon.setImageResource(R.drawable.injection)
                }


                form.contains("Suspension") -> {
                    holder.brandIcon.setImageResource(R.drawable.syrap)
                }
                form.contains("suspension") -> {
                    holder.brandIcon.setImageResource(R.drawable.syrap)
                }

                // Gel and Solution reuse the ointment icon.
                form.contains("Gel") -> {
                    holder.brandIcon.setImageResource(R.drawable.ointment)
                }

                form.contains("gel") -> {
                    holder.brandIcon.setImageResource(R.drawable.ointment)
                }

                form.contains("Solution") -> {
                    holder.brandIcon.setImageResource(R.drawable.ointment)
                }

                form.contains("solution") -> {
                    holder.brandIcon.setImageResource(R.drawable.ointment)
                }

                form.contains("Cream") -> {
                    holder.brandIcon.setImageResource(R.drawable.cream)
                }
                form.contains("cream") -> {
                    holder.brandIcon.setImageResource(R.drawable.cream)
                }
                form.contains("Drop") -> {
                    holder.brandIcon.setImageResource(R.drawable.drop)
                }
                form.contains("drop") -> {
                    holder.brandIcon.setImageResource(R.drawable.drop)
                }

                form.contains("Drops") -> {
                    holder.brandIcon.setImageResource(R.drawable.drop)
                }
                form.contains("drops") -> {
                    holder.brandIcon.setImageResource(R.drawable.drop)
                }

                form.contains("Inhaler") -> {
                    holder.brandIcon.setImageResource(R.drawable.inhaler)
                }
                form.contains("inhaler") -> {
                    holder.brandIcon.setImageResource(R.drawable.inhaler)
                }
                form.contains("Lotion") -> {
                    holder.brandIcon.setImageResource(R.drawable.lotion)
                }
                form.contains("lotion") -> {
                    holder.brandIcon.setImageResource(R.drawable.lotion)
                }
                else -> {
                    holder.brandIcon.setImageResource(R.drawable.tablet_accent)
                }
            }
            // Each bind replaces the listener, so a recycled holder never keeps one from an
            // earlier row.
            holder.remove.setOnClickListener {
                // Read at click time, so it reflects earlier removals; a row already removed has none.
                val posRemove = holder.adapterPosition
                if (posRemove == RecyclerView.NO_POSITION) return@setOnClickListener
                // Opened just for this delete and closed right after it, on the thread handling
                // the click.
                dbDelete.open()
                // The row id is passed as text, and prescriptionID must be non-null or the !!
                // throws before anything is deleted.
                dbDelete.deletePrescribedDrug(list[posRemove].id.toString(), list[posRemove].prescriptionID!!)
                dbDelete.close()
                removeAt(posRemove)
            }
        }

    }

    /**
     * The item is removed from the list before notifying, so getItemCount already matches when the
     * RecyclerView asks. The range change rebinds the rows after the removed one, which updates
     * the positions their views show.
     */
    private fun removeAt(position: Int) {
        list.removeAt(position)
        notifyItemRemoved(position)
        notifyItemRangeChanged(position, list.size)
        showToast(context, "Drug removed")
    }
}
