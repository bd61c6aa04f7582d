/*
 * Lists saved prescriptions, one row per entry, labelled with its date. Each stored date has the
 * form year-month-day, possibly followed by a space and more text, and is shown as day.month.year.
 * Every row hides its second date TextView and its delete icon. A tap starts
 * PrescriptionListActivity with the raw stored date as the "DATE" extra.
 */
package com.talrira.opsonineh.adapters

import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.talrira.opsonineh.R
import com.talrira.opsonineh.activities.PrescriptionListActivity
import com.talrira.opsonineh.database.dbModels.Prescription
import com.talrira.opsonineh.database.queries.DBDelete
import com.talrira.opsonineh.utils.printLog

class PrescribedDateAdapter(
    var context: Context, var list: ArrayList<Prescription>
) : RecyclerView.Adapter<PrescribedDateAdapter.Holder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        return Holder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_prescriptions, parent, false)
        )
    }


    override fun getItemCount(): Int {
        return list.size
    }


    override fun onBindViewHolder(holder: Holder, position: Int) {
        val delete = DBDelete(context)

        var d = ""
        var m = ""
        var y = ""
        // date must be non-null; an empty string leaves d, m and y blank, so the label becomes
        // "..".
        val myDate = list[position].date!!
        if (!myDate.contains(" ")) {
            printLog("Date", "not contain space")
            if (myDate.isNotEmpty()) {
                // At least three hyphen-separated parts are needed, or p[2] throws; for example
                // "2-3-4" gives y=2, m=3, d=4 and the label "4.3.2".
                val p = myDate.split("-".toRegex()).dropLastWhile { it.isEmpty() }
                y = p[0]
                m = p[1]
                d = p[2]
            }
        } else {
            printLog("Date", "contains space")
            // Only the text before the first space is parsed, so "2-3-4 10:00" is read as "2-3-4".
            val arr = list[position].date!!.split(" ").dropLastWhile { it.isEmpty() }.toTypedArray()
            val date = arr[0]
            Log.d("Date", "D: $date")
            if (date.isNotEmpty() || date.contains("-")) {
                val s = date.split("-").dropLastWhile { it.isEmpty() }.toTypedArray()
                y = s[0]
                m = s[1]
                d = s[2]
            }
        }

        Log.d("Date", "$d.$m.$y")
        holder.dateTv2.visibility = View.INVISIBLE

        holder.deleteIC.visibility = View.GONE

        holder.dateTv.text = "$d.$m.$y"

        // The extra carries the unformatted stored date, including anything after a space.
        holder.itemView.setOnClickListener {
            context.startActivity(
                Intent(
                    context,
                    PrescriptionListActivity::class.java
                ).putExtra("DATE", list[position].date)
            )
        }
    }

    /**
     * After the removal, rows from position to the end are rebound, so their click listeners pick
     * up the shifted positions.
     */
    private fun removeAt(position: Int) {
        list.removeAt(position)
        notifyItemRemoved(position)
        notifyItemRangeChanged(position, list.size)
    }

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val dateTv: TextView = itemView.findViewById(R.id.tv_name_pres)
        val dateTv2: TextView = itemView.findViewById(R.id.tv_date_pres)
        val deleteIC: ImageView = itemView.findViewById(R.id.iv_del)
    }
}
