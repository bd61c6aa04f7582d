/*
 * Each row's click listener reads list[position] when tapped, writes that text into editText and
 * dismisses dialog, so the caller must pass the EditText and Dialog that belong to the current
 * choice popup.
 */
package com.talrira.opsonineh.adapters

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.talrira.opsonineh.R

/**
 * Lists fixed text choices. Tapping one puts it into the given EditText and closes the dialog.
 */
class ComplainAdapter(
    val context: Context,
    var editText: EditText,
    val list: ArrayList<String>,
    var dialog: Dialog
) :
    RecyclerView.Adapter<ComplainAdapter.Holder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        return Holder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_complain, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.complain.text = list[position]
        holder.itemView.setOnClickListener {
            // The index is captured when the row is bound, so if list changes without a notify
            // call, a tap can pick a different string or go out of range.
            editText.setText(list[position])
            dialog.dismiss()
        }
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * If tv_complain is missing from item_complain, this non-null property throws when the
         * holder is created.
         */
        val complain: TextView = view.findViewById(R.id.tv_complain)
    }
}
