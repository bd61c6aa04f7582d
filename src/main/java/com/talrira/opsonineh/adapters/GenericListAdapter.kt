/*
 * Shows one generic-name row per GenericSearch entry, and a tap on a row dismisses the dialog
 * holding this list and opens a second dialog. That dialog lists the brands stored in the database
 * for the tapped generic's id. It reuses the drug-search dialog layout with its search controls
 * hidden. The prescription and from values are passed on unchanged to the BrandListAdapter that
 * fills the new dialog.
 */
package com.talrira.opsonineh.adapters

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.talrira.opsonineh.R
import com.talrira.opsonineh.database.dbModels.GenericSearch
import com.talrira.opsonineh.database.queries.DBInsert
import com.talrira.opsonineh.database.queries.DBSelectEx

/**
 * dialog is the window that hosts this list; it is dismissed before the brand dialog opens, so
 * only one of the two is on screen.
 */
class GenericListAdapter(
    val context: Context,
    val list: ArrayList<GenericSearch>,
    var dialog: Dialog,
    var prescription: String?,
    var from: String?
) :
    RecyclerView.Adapter<GenericListAdapter.Holder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        return Holder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_generics, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.name.text = list[position].name
        // The listener reads list[position] when the tap happens, so the list must not change
        // without the rows being rebound.
        holder.itemView.setOnClickListener {
            dialog.dismiss()
            showBrandByGenericDialog(context, list[position])
        }
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.tv_generic_name)
    }

    /**
     * Builds a new Dialog on each call, fills it synchronously from the database and shows it.
     */
    private fun showBrandByGenericDialog(context: Context, genericSearch: GenericSearch) {
        val insert = DBInsert(context)
        val select = DBSelectEx(context)

        val searchedItemDialog = Dialog(context)
        // Window features must be requested before setContentView, so this line has to stay ahead
        // of it.
        searchedItemDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        searchedItemDialog.setCancelable(true)
        searchedItemDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        searchedItemDialog.setContentView(R.layout.dialog_drug_search)

        //for drug list
        val svDrug = searchedItemDialog.findViewById<SearchView>(R.id.sv_drug)
        val searchTool = searchedItemDialog.findViewById<ConstraintLayout>(R.id.search_tool)
        val tabSearch = searchedItemDialog.findViewById<TabLayout>(R.id.tab_search)
        val rv = searchedItemDialog.findViewById<RecyclerView>(R.id.rv_searched_items)
        val noData = searchedItemDialog.findViewById<TextView>(R.id.tv_no_result)

        //hide drugSearch dialog rest of views
        searchTool.visibility=View.GONE
        // The search box, tools and tabs are hidden so the dialog shows only the brand list.
        tabSearch.visibility=View.GONE
        svDrug.visibility=View.GONE

        //setup recyclerView
        rv.layoutManager= LinearLayoutManager(context)
        rv.setHasFixedSize(true)


        //fetch data
        select.open()
        // The database is opened just for this query and closed right after; genericSearch.id must
        // be non-null, or the !! throws NullPointerException.
        val drugList= select.getBrandByGenericID(genericSearch.id!!)
        select.close()


        // The adapter gets searchedItemDialog, not the dismissed list dialog, together with the
        // prescription and from values this adapter was given.
        val brandListAdapter = BrandListAdapter(context, drugList, searchedItemDialog, prescription, from, null)
        rv.adapter=brandListAdapter
        brandListAdapter.notifyDataSetChanged()

        searchedItemDialog.show()
    }
}
