/*
 * Removes rows from the local brand, generic, company, drugs, prescriptions and prescription_drugs
 * tables through one writable SQLite handle. Call open() before any delete, because the handle is
 * a lateinit property that only open() assigns, and call close() afterwards to release it. Each
 * method returns the row count from SQLiteDatabase.delete, so 0 means no row matched.
 */
package com.talrira.opsonineh.database.queries

import android.content.Context
import android.database.sqlite.SQLiteDatabase

import com.talrira.opsonineh.database.helper.InternalDBHelper

class DBDelete(context: Context) {

    private val internalDBHelper: InternalDBHelper = InternalDBHelper(context)
    /**
     * Set only by open(). Reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var database: SQLiteDatabase

    fun open() {
        this.database = internalDBHelper.writableDatabase
    }

    fun close() {
        this.database.close()
    }

    fun deleteBrands(brandId: String): Int {
        return this.database.delete("brand", "bID = ?", arrayOf(brandId))
    }

    fun deleteGenerics(genericID: String): Int {
        return this.database.delete("generic", "gID = ?", arrayOf(genericID))
    }

    fun deleteCompany(companyID: String): Int {
        return this.database.delete("company", "cID = ?", arrayOf(companyID))
    }

    fun deleteDrugs (ID: String) : Int {
        return this.database.delete("drugs", "ID = ?", arrayOf(ID))
    }

    /**
     * A null where clause deletes every row in drugs. The return value is the number of rows
     * removed.
     */
    fun deleteDrugsFull() : Int {
        return this.database.delete("drugs", null, null)
    }

    fun deletePrescriptionsFull() : Int {
        return this.database.delete("prescriptions", null, null)
    }

    fun deletePrescribedDrugsFull() : Int {
        return this.database.delete("prescription_drugs", null, null)
    }

    fun deletePrescriptionByID(presID: String) : Int {
        return this.database.delete("prescriptions", "id = ?", arrayOf(presID))
    }


    /**
     * Removes every drug line of one prescription. For example, a prescription with three lines
     * returns 3.
     */
    fun deletePrescribedDrug(presID: String) : Int {
        return this.database.delete("prescription_drugs", "prescriptionID = ?", arrayOf(presID))
    }

    fun deletePrescribedDrug(id: String, presID: String) : Int {
        return this.database.delete("prescription_drugs", "iD= ? and prescriptionID= ?", arrayOf(id, presID))
    }
}
