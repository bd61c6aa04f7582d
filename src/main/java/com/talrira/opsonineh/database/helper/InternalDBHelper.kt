/*
 * Defines the app's own SQLite database, prescriptionDB, through SQLiteOpenHelper. The companion
 * holds table and column names and the CREATE statements built from them. onCreate runs those
 * statements on a new database, and onUpgrade applies per-version steps when the stored version is
 * older than DATABASE_VERSION. Prescriptions and their prescribed drugs live here, next to local
 * brand, generic, company and drugs tables. Every CREATE uses IF NOT EXISTS, so running one again
 * over an existing table leaves its columns and rows untouched.
 */
package com.talrira.opsonineh.database.helper

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log

class InternalDBHelper(context: Context) :
    SQLiteOpenHelper(context, INTERNAL_DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        const val INTERNAL_DATABASE_NAME = "prescriptionDB"
        /**
         * Raising this makes SQLiteOpenHelper call onUpgrade on the next open, with the stored
         * version as oldVersion, so the new number needs its own when branch.
         */
        const val DATABASE_VERSION = 7

        const val tPrescription = "prescriptions"
        const val id = "id"
        const val name = "name"
        const val age = "age"
        const val phone = "phone"
        const val sex = "sex"
        const val cc = "cc"
        const val notes = "notes"
        const val investigation = "investigation"
        const val date = "date"
        const val weight = "weight"
        const val userID = "userID"

        const val tPrescriptionDrug = "prescription_drugs"
        /**
         * iD differs from id only by case; SQLite treats column names case-insensitively, but
         * these are separate Kotlin constants.
         */
        const val iD = "iD"
        const val prescriptionID = "prescriptionID"
        const val brandID = "brandID"
        const val dose = "dose"
        const val duration = "duration"
        const val brandName = "brandName"
        const val genericName = "genericName"
        const val form = "form"
        const val strength = "strength"


        const val tBrand = "brand"
        const val bID = "bID"
        const val bGID = "bGID"
        const val bCID = "bCID"
        const val bName = "bName"
        const val bForm = "bForm"
        const val bStrength = "bStrength"

        const val tGeneric = "generic"
        const val gID = "gID"
        const val gName = "gName"

        const val tCompany = "company"
        const val cID = "cID"
        const val cName = "cName"

        const val tDrugs = "drugs"

        /**
         * Table creation statements
         */
        const val prescriptionTBL =
            "CREATE TABLE IF NOT EXISTS $tPrescription ($id INTEGER PRIMARY KEY, $name TEXT, " +
                    "$phone TEXT, $age INTEGER, $sex INTEGER, $cc TEXT, $investigation TEXT, " +
                    "$date TEXT, $userID INT,advice TEXT, isSaved INT,$weight TEXT,month TEXT);"
        /**
         * prescriptionID is a plain INTEGER pointing at a prescriptions id. No foreign key is
         * declared, so deleting a prescription's drug rows is up to the caller. notes and onlineID
         * are spelled inline.
         */
        const val prescribedDrugsTBL =
            "CREATE TABLE IF NOT EXISTS $tPrescriptionDrug ($iD INTEGER PRIMARY KEY AUTOINCREMENT, $prescriptionID INTEGER, " +
                    "$brandID INTEGER, $dose TEXT, $duration TEXT, " +
                    "notes TEXT,$brandName TEXT, $genericName TEXT, $form TEXT, $strength TEXT,onlineID INT);"
        /**
         * There is no key or unique constraint, so inserting the same brand twice stores two rows;
         * every column is TEXT, including the generic and company references.
         */
        const val drugBrandTBL =
            "CREATE TABLE IF NOT EXISTS $tBrand ($bID TEXT,  $bGID TEXT,  $bCID TEXT,  $bName TEXT,  $bForm TEXT,  $bStrength TEXT);"

        /**
         * Here the ids are INTEGER, while brand stores bGID and bCID as TEXT.
         */
        const val genericTBL =
            "CREATE TABLE IF NOT EXISTS $tGeneric ($gID INTEGER, $gName TEXT);"
        const val companyTBL =
            "CREATE TABLE IF NOT EXISTS $tCompany ($cID INTEGER, $cName TEXT);"

        /**
         * ID autoincrements, so each insert gets a fresh row even for a drug already stored; every
         * other column is TEXT.
         */
        const val drugTBL =
            "CREATE TABLE IF NOT EXISTS $tDrugs (ID INTEGER PRIMARY KEY AUTOINCREMENT, dID TEXT,  dGID TEXT," +
                    "  dCID TEXT,  dName TEXT,  dForm TEXT,  dStrength TEXT,dose TEXT,duration TEXT," +
                    "instruction TEXT,dGname TEXT);"
    }


    /**
     * SQLiteOpenHelper calls this only when no prescriptionDB file exists yet. No table references
     * another, so the order of the six statements carries no constraint.
     */
    override fun onCreate(db: SQLiteDatabase?) {
        if (db != null) {
            db.execSQL(prescriptionTBL)

        }
        if (db != null) {
            db.execSQL(prescribedDrugsTBL)
        }

        if (db != null) {
            db.execSQL(drugBrandTBL)
        }
        if (db != null) {
            db.execSQL(genericTBL)
        }
        if (db != null) {
            db.execSQL(companyTBL)
        }
        if (db != null) {
            db.execSQL(drugTBL)
        }
    }

    /**
     * SQLiteOpenHelper runs this inside a transaction, so an exception in any step rolls back
     * every step and the stored version stays old.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        when {
            oldVersion > newVersion -> return
        }

        // The range includes both ends, so oldVersion's own branch also runs: upgrading from 5 to
        // 7 visits 5, 6 and 7, runs branches 5 and 7, and 6 matches nothing.
        for (i in oldVersion..newVersion) {
            when (i) {
                // Branches 4 and 5 only create missing tables; tables that already exist keep
                // their columns and rows.
                4 -> {
                    if (db != null) {
                        db.execSQL(prescriptionTBL)

                    }
                    if (db != null) {
                        db.execSQL(prescribedDrugsTBL)
                    }

                    if (db != null) {
                        db.execSQL(drugBrandTBL)
                    }
                    if (db != null) {
                        db.execSQL(genericTBL)
                    }
                    if (db != null) {
                        db.execSQL(companyTBL)
                    }
                    if (db != null) {
                        db.execSQL(drugTBL)
                    }

                }
                5 -> {
                    if (db != null) {
                        db.execSQL(prescriptionTBL)

                    }
                    if (db != null) {
                        db.execSQL(prescribedDrugsTBL)
                    }

                    if (db != null) {
                        db.execSQL(drugBrandTBL)
                    }
                    if (db != null) {
                        db.execSQL(genericTBL)
                    }
                    if (db != null) {
                        db.execSQL(companyTBL)
                    }
                    if (db != null) {
                        db.execSQL(drugTBL)
                    }

                }
                // Existing prescription rows get NULL in the added month and weight columns.
                // Unlike the other five tables, prescriptions is altered here rather than created.
                7 -> {
                    Log.w(
                        "InternalDBHelper",
                        "Upgrading database from version $oldVersion to $newVersion, which will update all old data"
                    )
                    if (db != null) {
                        db.execSQL("ALTER TABLE $tPrescription ADD month TEXT DEFAULT NULL")
                    }
                    if (db != null) {
                        db.execSQL("ALTER TABLE $tPrescription ADD weight TEXT DEFAULT NULL")
                    }
                    if (db != null) {
                        db.execSQL(prescribedDrugsTBL)
                    }

                    if (db != null) {
                        db.execSQL(drugBrandTBL)
                    }
                    if (db != null) {
                        db.execSQL(genericTBL)
                    }
                    if (db != null) {
                        db.execSQL(companyTBL)
                    }
                    if (db != null) {
                        db.execSQL(drugTBL)
                    }
                }
            }
        }
    }

}
