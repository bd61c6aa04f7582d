/*
 * Lists prescription dates in a RecyclerView, reusing the prescription row layout with its second
 * date and delete icon hidden. Tapping a row opens DateByMonthActivity and passes that row's date
 * as the "DATE" extra.
 */
package com.talrira.opsonineh.adapters

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.talrira.opsonineh.R
import com.talrira.opsonineh.activities.DateByMonthActivity
import com.talrira.opsonineh.database.dbModels.Prescription

import java.util.ArrayList

class PrescribedMonthAdapter(var context: Context, var list: ArrayList<Prescription>) :
    RecyclerView.Adapter<PrescribedMonthAdapter.Holder>() {


    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val dateTv = itemView.findViewById<TextView>(R.id.tv_name_pres)!!
        val dateTv2 = itemView.findViewById<TextView>(R.id.tv_date_pres)!!
        val deleteIC = itemView.findViewById<ImageView>(R.id.iv_del)!!

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        return Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_prescriptions, parent, false))
    }

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * Both views are hidden on every bind, so recycled holders show only the date text.
     */
    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.dateTv2.visibility = View.INVISIBLE
        holder.deleteIC.visibility = View.GONE
        holder.dateTv.text = list[position].date
        // The date sent is read from the list at the position this holder was bound with.
        holder.itemView.setOnClickListener {
            context.startActivity(Intent(context, DateByMonthActivity::class.java).putExtra("DATE", list[position].date))
        }
    }
}
