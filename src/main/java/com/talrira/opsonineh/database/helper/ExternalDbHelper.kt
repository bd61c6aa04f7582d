/*
 * Supplies the bundled drug reference database. open() looks for prescription2 at the app's
 * database path. When the file is missing, it creates an empty database there, then copyDatabase
 * overwrites that file with the asset of the same name. The file is then opened read-write. Later
 * calls find the file and skip the copy. The companion constants name the brand, generic and
 * company tables and columns of the copied database.
 */
package com.talrira.opsonineh.database.helper

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.Log

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class ExternalDbHelper(val context: Context) {


    fun open(): SQLiteDatabase {
        var sqLiteDatabase: SQLiteDatabase
        val dbFile = context.getDatabasePath("prescription2")

        if (!dbFile.exists()) {
            try {
                // Creating and closing an empty database makes the file and its databases folder
                // exist, so FileOutputStream can then write to that path.
                val checkDB = context.openOrCreateDatabase("prescription2", Context.MODE_PRIVATE, null)

                if (checkDB != null) {
                    checkDB.close()
                }
                copyDatabase(dbFile)

            } catch (e: IOException) {
                e.printStackTrace()
                // An empty or partial copy is not kept, so the next launch copies again.
                dbFile.delete()
            }

        }
        // After a failed copy this launch gets an empty database in memory instead of the file.
        sqLiteDatabase = if (dbFile.exists()) SQLiteDatabase.openDatabase(dbFile.path, null, SQLiteDatabase.OPEN_READWRITE)
            else SQLiteDatabase.create(null)
        return sqLiteDatabase
    }

    @Throws(IOException::class)
    private fun copyDatabase(dbFile: File) {
        // use closes both streams, also when a read or write throws.
        context.assets.open("prescription2").use { `is` ->
            FileOutputStream(dbFile).use { os ->

                val buffer = ByteArray(1024)
                // read returns -1 at end of stream, which ends the loop; a 2500-byte asset is
                // written as 1024, 1024 and 452 bytes.
                var length = `is`.read(buffer)
                while (length > 0) {
                    os.write(buffer, 0, length)
                    Log.d(TAG, "Copying Database")
                    length = `is`.read(buffer)
                }

                os.flush()
            }
        }
        Log.d(TAG, "Copied successfully")
    }

    companion object {
        val TAG = ExternalDbHelper::class.java.simpleName

        /**
         * These columns are named id, generic_id, name and so on, while InternalDBHelper names its
         * brand, generic and company columns bID, gID, cName, so rows need mapping between the
         * two.
         */
        const val tBrand = "brand"
        const val bID = "id"
        const val bGID = "generic_id"
        const val bCID = "company_id"
        const val bName = "name"
        const val bForm = "form"
        const val bStrength = "strength"

        const val tGeneric = "generic"
        const val gID = "id"
        const val gName = "name"

        const val tCompany = "company"
        const val cID = "id"
        const val cName = "name"
    }


}
