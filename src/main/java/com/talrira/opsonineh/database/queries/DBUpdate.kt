/*
 * Writes edits to the local SQLite tables for brands, generics, companies, prescriptions and their
 * prescribed drugs, and answers two existence checks on those tables. Call open before any other
 * method: each one uses the lateinit database that open fills from the helper's writable database,
 * and using it first throws UninitializedPropertyAccessException. Each update builds a
 * ContentValues of column-to-value pairs and passes it, with a WHERE clause on the row's id
 * column, to SQLiteDatabase.update. The number of rows changed is dropped, so a missing row is
 * silently skipped. close releases the same handle.
 */
package com.talrira.opsonineh.database.queries

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import com.talrira.opsonineh.database.helper.InternalDBHelper

class DBUpdate(context: Context) {
    /**
     * Set only by open and read by every other method, so it is shared state between them.
     */
    lateinit var database: SQLiteDatabase
    private var internalDBHelper: InternalDBHelper = InternalDBHelper(context)

    fun open() {
        database = internalDBHelper.writableDatabase
    }

    fun close() {
        database.close()
    }

    fun updateBrand(
        brandId: String, genericID: String, companyID: String,
        brandName: String, form: String, strength: String
    ) {

        val cValues = ContentValues()
        cValues.put("bID", brandId)
        cValues.put("bGID", genericID)
        cValues.put("bCID", companyID)
        cValues.put("bName", brandName)
        cValues.put("bForm", form)
        cValues.put("bStrength", strength)
        // The key column is written with the same value it is matched on, so bID stays unchanged.
        // If no brand has bID equal to brandId, nothing is written and no row is inserted.
        database.update("brand", cValues, "bID =?", arrayOf(brandId))
    }

    fun updateGeneric(genericID: String, genericName: String) {
        val cValues = ContentValues()
        cValues.put("gID", genericID)
        cValues.put("gName", genericName)
        database.update("generic", cValues, "gID = ?", arrayOf(genericID))
    }

    fun updateCompany(companyID: String, companyName: String) {
        val cValues = ContentValues()
        cValues.put("cID", companyID)
        cValues.put("cName", companyName)
        database.update("company", cValues, "cID=?", arrayOf(companyID))
    }

    fun updatePrescription(id: Int, name: String, phone: String, age: String, sex: String, cc: String,
                           investigation: String, date: String, userID: String, notes: String,
                           isSavedOnServer: Int, weight: String, month: String) {

        val cValues = ContentValues()
        cValues.put("id", id)
        cValues.put("name", name)
        cValues.put("phone", phone)
        cValues.put("age", age)
        cValues.put("sex", sex)
        cValues.put("cc", cc)
        cValues.put("investigation", investigation)
        cValues.put("date", date)
        cValues.put("userID", userID)
        cValues.put("isSaved", isSavedOnServer)
        cValues.put("advice", notes)
        cValues.put("weight", weight)
        cValues.put("month", month)
        // All thirteen columns are overwritten, so a field passed as an empty string replaces
        // whatever was stored before. The id is placed in the WHERE text rather than passed as an
        // argument.
        database.update("prescriptions", cValues, "id = $id", null)
    }

    fun updatePrescribedDrug(
        iD: Int,
        prescriptionID: Int,
        brandID: Int?,
        dose: String?,
        duration: String?,
        notes: String?,
        brandName: String?,
        genericName: String?,
        strength: String?,
        form: String?,
        onlineID: Int?
    ) {
        val cValues = ContentValues()
        cValues.put("iD", iD)
        cValues.put("prescriptionID", prescriptionID)
        // ContentValues stores a null Integer or String as SQL NULL, so any nullable argument
        // given as null clears that column.
        cValues.put("brandID", brandID)
        cValues.put("dose", dose)
        cValues.put("duration", duration)
        cValues.put("notes", notes)
        cValues.put("brandName", brandName)
        cValues.put("genericName", genericName)
        cValues.put("form", form)
        cValues.put("strength", strength)
        cValues.put("onlineID", onlineID)
        database.update("prescription_drugs", cValues, "iD = $iD", null)
    }

    fun updatePrescriptionStatus(id: Int, isSavedOnServer: Int, mainID: Int) {

        val cValues = ContentValues()
        cValues.put("id", id)
        cValues.put("isSaved", isSavedOnServer)
        // The row is chosen by mainID while its id column is set to id, so this can re-key a
        // prescription. For example, mainID 5 and id 42 turns row 5 into row 42 with the new
        // isSaved flag.
        database.update("prescriptions", cValues, "id = $mainID", null)
    }

    fun updatePrescribedDrugPrescriptionID(prescriptionID: Int, updatedID: Int) {
        val cValues = ContentValues()
        cValues.put("prescriptionID", updatedID)
        // Moves every drug row from the old prescription id to the new one. Called with the same
        // ids as updatePrescriptionStatus, it keeps the drugs pointing at the re-keyed
        // prescription.
        database.update("prescription_drugs", cValues, "prescriptionID = $prescriptionID", null)
    }

    fun isPrescribedDrugExists(iD: String, prescriptionID: String): Boolean {
        val cursor: Cursor = database.rawQuery(
            "select * from prescription_drugs where iD=? and prescriptionID=?",
            arrayOf(iD, prescriptionID)
        )
        // use closes the cursor even if reading count throws. The result is true when at least one
        // row matches both ids.
        return cursor.use { it.count > 0 }
    }

    fun isSavedOnline(prescriptionID: String): Boolean {

        val cursor: Cursor = database.rawQuery(
            "select * from prescriptions where isSaved!=0" +
                    " and id= $prescriptionID", null
        )
        // Returns true only if the prescription exists and its isSaved flag is any nonzero value.
        return cursor.use { it.count > 0 }
    }

}
