/*
 * A RecyclerView adapter that shows each Drugs entry as a card with brand name, form, instruction
 * with optional duration, dose, generic name, strength and an icon chosen from the form text. The
 * adapter holds the caller's list by reference, so every removal here also changes the caller's
 * list. Tapping a card's remove icon first deletes the matching record through DBDelete (open,
 * delete by ID, close), then drops the entry from the list and tells the RecyclerView. That order
 * matters: the ID is read by list index, which would point at another entry once the list has
 * shifted.
 */
package com.talrira.opsonineh.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.talrira.opsonineh.R
import com.talrira.opsonineh.database.dbModels.Drugs
import com.talrira.opsonineh.database.queries.DBDelete
import com.talrira.opsonineh.utils.showToast

/**
 * The context is used both for the DBDelete helper and for the toast shown after a removal.
 */
class DrugAdapter(var context: Context, var list: ArrayList<Drugs>) :
    RecyclerView.Adapter<DrugAdapter.Holder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DrugAdapter.Holder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_drugs, parent, false)
        return Holder(itemView)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: DrugAdapter.Holder, position: Int) {
        // A fresh DBDelete is made on every bind and captured by this row's click listener; it is
        // opened only for the length of a single delete.
        val db = DBDelete(context)

        holder.name.text = list[position].brandName
        holder.form.text = list[position].form

        // Example: instruction "After meal" with duration "7 days" shows "After meal for 7 days";
        // an empty duration shows the instruction alone.
        if (list[position].duration != "") {
            holder.days.text = list[position].instruction+" for "+list[position].duration
        } else {
            holder.days.text = list[position].instruction.toString()
        }

        holder.dose.text = "Dose: " + list[position].dose
        holder.generic.text = list[position].genericName
        holder.strength.text = list[position].strength

        // The first branch whose substring matches wins, tested top to bottom. Matching is
        // case-sensitive, so each form word is listed in a capitalised and a lowercase variant.
        // Example: "Eye Drops" hits the "Drop" branch, while "TABLET" matches nothing and falls to
        // else. The form must be non-null, since every test uses !!, which throws a
        // NullPointerException on null.
        when {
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

            // Gel and Solution forms share the ointment icon; Suspension above uses the syrap
            // drawable.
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
                // Any form that matches no listed word, including an empty one, gets the tablet
                // icon.
                holder.brandIcon.setImageResource(R.drawable.tablet_accent)
            }
        }

        // Binding again on a recycled holder replaces the previous listener, so each card has one
        // active listener at a time.
        holder.remove.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // adapterPosition is read at click time, so it reflects earlier removals; a row
                // already removed has none.
                val posRemove = holder.adapterPosition
                if (posRemove == RecyclerView.NO_POSITION) return
                db.open()
                // The record is deleted by its ID as a string, and this happens before removeAt
                // shifts the list.
                db.deleteDrugs(list[posRemove].ID.toString())
                db.close()
                removeAt(posRemove)
            }
        })
    }


    /**
     * Removes the entry, animates its removal, then asks for rebinding from that index onward so
     * later cards take their new positions before the toast confirms.
     */
    private fun removeAt(posRemove: Int) {
        list.removeAt(posRemove)
        notifyItemRemoved(posRemove)
        notifyItemRangeChanged(posRemove, list.size)
        showToast(context, "Drug removed")
    }

    /**
     * Looks up each child view of item_drugs once, when the holder is created, so binds reuse
     * these references.
     */
    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById(R.id.tv_name_brand)
        val form: TextView = itemView.findViewById(R.id.tv_form)
        val days: TextView = itemView.findViewById(R.id.tv_day_brand)
        val dose: TextView = itemView.findViewById(R.id.tv_dose_brand)
        val generic: TextView = itemView.findViewById(R.id.tv_generic_brand)
        val strength: TextView = itemView.findViewById(R.id.tv_strength_brand)
        val remove: ImageView = itemView.findViewById(R.id.iv_brand_remove)
        val brandIcon: ImageView = itemView.findViewById(R.id.iv_brand_icon)

    }
}
