/*
 * Adds rows to the local prescriptions, prescription_drugs, brand, generic, company and drugs
 * tables, and skips any row whose key or content is already stored. Callers run open() to assign
 * the lateinit writable handle, then call the insert methods, then close(). Every insert method
 * follows the same path: query for a matching row, insert a ContentValues record only when the
 * cursor is empty, otherwise log through printLog. The cursor is closed in a finally block, so it
 * is released even if the query or the insert throws. None of the methods tells the caller whether
 * a row was written.
 */
package com.talrira.opsonineh.database.queries

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import com.talrira.opsonineh.database.helper.InternalDBHelper
import com.talrira.opsonineh.utils.printLog

class DBInsert(val context: Context) {

    private val internalDBHelper: InternalDBHelper = InternalDBHelper(context)
    /**
     * Assigned only by open(). Every insert method reads it, so calling one before open() throws
     * UninitializedPropertyAccessException.
     */
    lateinit var database: SQLiteDatabase


    fun open() {
        this.database = internalDBHelper.writableDatabase
    }

    fun close() {
        this.database.close()
    }

    /**
     * Stores one prescription unless a row with the same id already exists; an existing row is
     * kept, not updated. notes is written to the advice column and isSavedOnServer to isSaved.
     * investigation and notes may be null and are then stored as NULL.
     */
    fun insertPrescription(id: Int, name: String, phone: String, age: String, sex: String, cc: String, investigation: String?,
                           date: String, userID: String, notes: String?, isSavedOnServer: Int, weight: String, month: String) {
        var cursor: Cursor? = null
        try {
            // id is an Int, so the quoted literal holds only its digits. For example, id 12 gives
            // where id='12'.
            cursor = database.rawQuery("select * from prescriptions where id='$id'", null)
            if (cursor.count <= 0) {
                val contentValues = ContentValues()
                contentValues.put("id", id)
                contentValues.put("name", name)
                contentValues.put("phone", phone)
                contentValues.put("age", age)
                contentValues.put("sex", sex)
                contentValues.put("cc", cc)
                contentValues.put("investigation", investigation)
                contentValues.put("date", date)
                contentValues.put("userID", userID)
                contentValues.put("isSaved", isSavedOnServer)
                contentValues.put("advice", notes)
                contentValues.put("weight", weight)
                contentValues.put("month", month)
                database.insert("prescriptions", null, contentValues)
            } else {
                printLog("DBInsert", "Prescription: $id Already exists")
            }
        } finally {
            cursor?.close()
        }
    }

    /**
     * Stores one drug line of a prescription unless an identical line already exists. A duplicate
     * is judged on prescriptionID, brandID, dose, duration, notes, brandName, genericName, form
     * and strength. onlineID is not compared, so a line that differs only in onlineID is skipped.
     */
    fun insertPrescribedDrugs(prescriptionID: Int, brandID: Int?, dose: String?, duration: String?, notes: String?, brandName: String?, genericName: String?,
                              strength: String?, form: String?, onlineID: Int?) {
        var cursor: Cursor? = null
        try {
            // A null is bound as "" and matches a stored NULL or "" (a null strength is stored as "").
            cursor = database.rawQuery("select * from prescription_drugs where  prescriptionID = ? and brandID is nullif(?, '') " +
                    "and ifnull(dose, '') = ? and ifnull(duration, '') = ? and ifnull(notes, '') = ? and ifnull(brandName, '') = ? " +
                    "and ifnull(genericName, '') = ? and ifnull(form, '') = ? and ifnull(strength, '') = ?",
                    arrayOf("$prescriptionID", brandID?.toString() ?: "", dose ?: "", duration ?: "", notes ?: "", brandName ?: "",
                        genericName ?: "", form ?: "", strength ?: ""))

            // brandID is matched differently from the text fields. A null brandID is bound as "",
            // nullif turns that into NULL, and "is NULL" then matches only a stored NULL brandID,
            // not an empty one. An empty cursor means no stored line shares all nine compared
            // values.
            if (cursor.count <= 0) {
                val contentValues = ContentValues()
                contentValues.put("prescriptionID", prescriptionID)
                contentValues.put("brandID", brandID)
                contentValues.put("dose", dose)
                contentValues.put("duration", duration)
                contentValues.put("notes", notes)
                contentValues.put("brandName", brandName)
                contentValues.put("genericName", genericName)
                contentValues.put("form", form)
                // A null strength is written as "" rather than NULL. The ifnull(strength, '') test
                // above treats both the same, so older rows holding NULL still count as
                // duplicates.
                contentValues.put("strength", strength ?: "")
                contentValues.put("onlineID", onlineID)
                database.insert("prescription_drugs", null, contentValues)
            } else {
                printLog("DBInsert", "Prescribed Drug if prescription $prescriptionID already exists")
            }
        } finally {
            cursor?.close()
        }
    }

    /**
     * Keyed on bID. If the brand already exists, its stored generic, company, name, form and
     * strength are kept and the new values are dropped. Only strength may be null.
     */
    fun insertBrand(brandId: String, genericID: String, companyID: String, brandName: String, form: String, strength: String?) {
        var cursor: Cursor? = null

        try {
            cursor = this.database.rawQuery("select * from brand where bID = ?", arrayOf(brandId))

            if (cursor.count <= 0) {
                val contentValues = ContentValues()
                contentValues.put("bID", brandId)
                contentValues.put("bGID", genericID)
                contentValues.put("bCID", companyID)
                contentValues.put("bName", brandName)
                contentValues.put("bForm", form)
                contentValues.put("bStrength", strength)
                this.database.insert("brand", null, contentValues)
            } else {
                printLog("DBInsert", "Brand:$brandId already exists")
            }
        } finally {
            cursor?.close()
        }
    }

    /**
     * Adds a generic under gID only when that gID is absent. A second call with the same ID but a
     * different name changes nothing.
     */
    fun insertGeneric(genericID: String, genericName: String) {
        var cursor: Cursor? = null

        try {
            cursor = this.database.rawQuery("select * from generic where gID = ?", arrayOf(genericID))

            if (cursor.count <= 0) {
                val contentValues = ContentValues()
                contentValues.put("gID", genericID)
                contentValues.put("gName", genericName)
                this.database.insert("generic", null, contentValues)
            } else {
                printLog("DBInsert", "Generic:$genericID already exists")
            }
        } finally {
            cursor?.close()
        }
    }

    /**
     * Adds a company under cID only when that cID is absent. An existing company keeps its stored
     * name.
     */
    fun insertCompany(companyID: String, companyName: String) {
        var cursor: Cursor? = null

        try {
            cursor = this.database.rawQuery("select * from company where cID = ?", arrayOf(companyID))

            if (cursor.count <= 0) {
                val contentValues = ContentValues()
                contentValues.put("cID", companyID)
                contentValues.put("cName", companyName)
                this.database.insert("company", null, contentValues)
            } else {
                printLog("DBInsert", "Company:$companyID already exists")
            }
        } finally {
            cursor?.close()
        }
    }

    /**
     * Copies a brand's fields into drugs, using brandId as dID, along with dose, duration,
     * instruction and the generic name. A dID that is already present is left unchanged. The other
     * fields are nullable and are stored as NULL when null.
     */
    fun insertDrugs(brandId: String?, genericID: String?, companyID: String?, brandName: String?, form: String?, strength: String?,
                    dose: String?, duration: String?, instruction: String?, genericName: String?) {
        var cursor: Cursor? = null
        try {
            cursor = this.database.rawQuery("select * from drugs where dID = ?", arrayOf("$brandId"))

            if (cursor.count <= 0) {
                val contentValues = ContentValues()
                contentValues.put("dID", brandId)
                contentValues.put("dGID", genericID)
                contentValues.put("dCID", companyID)
                contentValues.put("dName", brandName)
                contentValues.put("dForm", form)
                contentValues.put("dStrength", strength)
                contentValues.put("dose", dose)
                contentValues.put("duration", duration)
                contentValues.put("instruction", instruction)
                contentValues.put("dGname", genericName)
                this.database.insert("drugs", null, contentValues)
            } else {
                printLog("DBInsert", "Drug $brandId exists")
            }
        } finally {
            cursor?.close()
        }
    }
}
