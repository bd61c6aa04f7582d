/*
 * Reads the app's local SQLite tables (prescriptions, prescription drug lines, saved drugs, and
 * the brand, generic and company catalogue) and turns result rows into model objects. A caller
 * must run open() first. It stores the handle in the shared database field that every query method
 * reads. The caller should run close() when done. List methods run one raw query, place the cursor
 * on the first row, read columns by name, add one model per row and close the cursor in a finally
 * block, so an exception while reading still releases it. Lookup and count methods return a single
 * Int, String or Boolean built the same way.
 */
package com.talrira.opsonineh.database.queries

import android.content.Context
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase

import com.talrira.opsonineh.database.dbModels.BrandSearch
import com.talrira.opsonineh.database.dbModels.Datas
import com.talrira.opsonineh.database.dbModels.Drugs
import com.talrira.opsonineh.database.dbModels.GenericSearch
import com.talrira.opsonineh.database.dbModels.Prescription
import com.talrira.opsonineh.database.helper.InternalDBHelper
import com.talrira.opsonineh.utils.printLog

class DBSelect(val context: Context) {



    /**
     * Created together with the class. Within this class only open() uses it, to obtain the
     * database that all queries share.
     */
    var internalDBHelper: InternalDBHelper = InternalDBHelper(context)
    // database object
    lateinit var database: SQLiteDatabase

    // method to open  the database
    fun open() {
        // open() must run before any query, because every method reads the lateinit database field
        // and Kotlin throws when such a field is read before it is assigned.
        database = internalDBHelper.writableDatabase
    }

    // method to close the database
    fun close() {
        // Closes the handle assigned by open(). A query made afterwards fails on the closed
        // database until open() runs again. Calling this before open() throws, since database is
        // still unassigned.
        database.close()
    }


    /**
     * Returns one Prescription per calendar day of the given month, newest first. Each is built
     * with the single-argument constructor from a date value.
     */
    fun getPrescribedDateByMonth(month : String) : ArrayList<Prescription> {
        var list = ArrayList<Prescription>()
        // distinct only removes rows whose whole date text is equal, so two times on one day still
        // arrive as two rows; the loop below folds them.
        val query = "select distinct date from prescriptions where month = ? order by date desc"
        val cursor: Cursor = database.rawQuery(query, arrayOf(month))
        try {
            // The log shows month inlined for reading, while the executed statement binds it as a
            // parameter.
            printLog("DBSelect", "select distinct date from prescriptions where month = '$month' order by date desc")
            // An empty result skips the loop and returns the empty list. Otherwise the cursor
            // starts on row 0 and moves once per pass, so the loop runs exactly count times.
            if (cursor.count > 0) {
                cursor.moveToFirst()
                for (i in 0 until cursor.count) {
                    // Column names must match the result exactly, since getColumnIndex gives -1
                    // for a name that is not there and the read then fails. The check below
                    // compares the text before the first space. Rows arrive in descending order,
                    // so stored values 'D 18:00' and 'D 09:00' produce one entry built from 'D
                    // 18:00', the first seen for day D.
                    val date = cursor.getString(cursor.getColumnIndex("date"))
                    // Dates saved with their time are listed once a day.
                    if (list.none { it.date!!.split(" ")[0] == date.split(" ")[0] })
                        list.add(Prescription(date))
                    cursor.moveToNext()
                }
            }
        }finally {
            cursor.close()
        }

        return list
    }

    /**
     * Lists each distinct month value in prescriptions, in descending order of the stored values,
     * each wrapped with the single-argument Prescription constructor. No month filter or parameter
     * is used, so no arguments are bound.
     */
    fun getPrescribedMonth() : ArrayList<Prescription> {
        var list = ArrayList<Prescription>()
        val query = "select distinct month from prescriptions order by month desc"
        val cursor: Cursor = database.rawQuery(query, null)
        try {
            if (cursor.count > 0) {
                cursor.moveToFirst()
                for (i in 0 until cursor.count) {
                    val month = cursor.getString(cursor.getColumnIndex("month"))

                    list.add(Prescription(month))

                    cursor.moveToNext()
                }
            }
        }finally {
            cursor.close()
        }

        return list
    }


    /**
     * Returns prescription headers whose date begins with the given text, one per name and age
     * pair, sorted by name. A day value 'D' matches 'D 09:00' and 'D 17:30' alike, so a patient
     * seen twice that day appears once.
     */
    fun getPrescriptionsByDate(date : String) : ArrayList<Prescription> {
        var list = ArrayList<Prescription>()
        // group by name,age keeps one row per pair. SQLite fills the other selected columns, such
        // as id and date, from one of that pair's rows.
        val query = "select * from prescriptions where date like ? group by name,age order by name"
        // The % appended to the bound value turns the match into a prefix test. Only the % is a
        // wildcard here, since the date text itself is passed as a parameter.
        val cursor: Cursor = database.rawQuery(query, arrayOf("$date%"))
        try {
            printLog("DBSelect", "select * from prescriptions where date='$date' group by name,age order by name")
            if (cursor.count > 0) {
                cursor.moveToFirst()
                for (i in 0 until cursor.count) {
                    val id = cursor.getInt(cursor.getColumnIndex("id"))
                    val name = cursor.getString(cursor.getColumnIndex("name"))
                    val phone = cursor.getString(cursor.getColumnIndex("phone"))
                    val age = cursor.getString(cursor.getColumnIndex("age"))
                    val sex = cursor.getString(cursor.getColumnIndex("sex"))
                    val cc = cursor.getString(cursor.getColumnIndex("cc"))
                    val investigation = cursor.getString(cursor.getColumnIndex("investigation"))
                    val date = cursor.getString(cursor.getColumnIndex("date"))
                    val userID = cursor.getString(cursor.getColumnIndex("userID"))
                    val advice = cursor.getString(cursor.getColumnIndex("advice"))
                    val weight = cursor.getString(cursor.getColumnIndex("weight"))

                    // This 12-argument overload with a trailing "md" builds a header without drug
                    // fields. getPrescriptionDrugInfo uses an 11-argument form for drug lines, and
                    // the join queries use the 21-argument form.
                    list.add(Prescription(id,name,phone,age,sex,cc,investigation,date,userID,advice,weight, "md"))

                    cursor.moveToNext()
                }
            }
        }finally {
            cursor.close()
        }

        return list
    }


    /**
     * Reads the header row for one prescription id, bound as text. The list is empty when nothing
     * matches. The column mapping repeats getPrescriptionsByDate, so a schema change must be made
     * in both places.
     */
    fun getPrescriptionInfo(prescriptionID:String) : ArrayList<Prescription> {
        var list = ArrayList<Prescription>()
        val query = "select * from prescriptions where id = ?"
        val cursor: Cursor = database.rawQuery(query, arrayOf(prescriptionID))
        try {
            printLog("DBSelect", "select * from prescriptions where id = '$prescriptionID'")
            if (cursor.count > 0) {
                cursor.moveToFirst()
                for (i in 0 until cursor.count) {
                    val id = cursor.getInt(cursor.getColumnIndex("id"))
                    val name = cursor.getString(cursor.getColumnIndex("name"))
                    val phone = cursor.getString(cursor.getColumnIndex("phone"))
                    val age = cursor.getString(cursor.getColumnIndex("age"))
                    val sex = cursor.getString(cursor.getColumnIndex("sex"))
                    val cc = cursor.getString(cursor.getColumnIndex("cc"))
                    val investigation = cursor.getString(cursor.getColumnIndex("investigation"))
                    val date = cursor.getString(cursor.getColumnIndex("date"))
                    val userID = cursor.getString(cursor.getColumnIndex("userID"))
                    val advice = cursor.getString(cursor.getColumnIndex("advice"))
                    val weight = cursor.getString(cursor.getColumnIndex("weight"))

                    list.add(Prescription(id,name,phone,age,sex,cc,investigation,date,userID,advice,weight, "md"))

                    cursor.moveToNext()
                }
            }
        }finally {
            cursor.close()
        }

        return list
    }


    /**
     * Reads the drug lines stored for one prescription, one Prescription per line. The query has
     * no order by, so the order is whatever SQLite returns.
     */
    fun getPrescriptionDrugInfo(prescriptionID:String) : ArrayList<Prescription> {
        var list = ArrayList<Prescription>()
        // Only prescription_drugs is read, so header fields such as name or date are not available
        // in these objects.
        val query = "select * from prescription_drugs where prescriptionID = ?"
        val cursor: Cursor = database.rawQuery(query, arrayOf(prescriptionID))
        try {
            printLog("DBSelect", "select * from prescription_drugs where prescriptionID = '$prescriptionID'")
            if (cursor.count > 0) {
                cursor.moveToFirst()
                for (i in 0 until cursor.count) {
                    val iD = cursor.getInt(cursor.getColumnIndex("iD"))
                    val prescriptionIdTemp = cursor.getString(cursor.getColumnIndex("prescriptionID"))
                    val brandID = cursor.getString(cursor.getColumnIndex("brandID"))
                    val dose = cursor.getString(cursor.getColumnIndex("dose"))
                    val duration = cursor.getString(cursor.getColumnIndex("duration"))
                    val notes = cursor.getString(cursor.getColumnIndex("notes"))
                    val brandName = cursor.getString(cursor.getColumnIndex("brandName"))
                    val strength = cursor.getString(cursor.getColumnIndex("strength"))
                    val form = cursor.getString(cursor.getColumnIndex("form"))
                    val genericName = cursor.getString(cursor.getColumnIndex("genericName"))

                    // The arguments follow the constructor's order, not the read order:
                    // genericName goes before strength and form.
                    list.add(Prescription(iD,prescriptionIdTemp,brandID,dose,duration,notes,brandName,genericName,strength,form, "md"))

                    cursor.moveToNext()
                }
            }
        }finally {
            cursor.close()
        }

        return list
    }

    /**
     * Joins each drug line of one prescription with its header row, so the list has one entry per
     * drug line, each repeating the header fields. Because the join is inner, a prescription
     * without drug lines gives an empty list.
     */
    fun getPrescriptionDrug(prescriptionID:String) : ArrayList<Prescription> {
        var list = ArrayList<Prescription>()
        val query = "SELECT prescription_drugs.*,prescriptions.* from prescription_drugs " +
                "inner join prescriptions on prescription_drugs.prescriptionID = prescriptions.id " +
                "where prescription_drugs.prescriptionID = ?"
        // The prescription id is bound to the single placeholder, which filters on
        // prescription_drugs.prescriptionID.
        val cursor: Cursor = database.rawQuery(query, arrayOf(prescriptionID))
        try {
            printLog("DBSelect", "SELECT prescription_drugs.*,prescriptions.* from prescription_drugs " +
                    "inner join prescriptions on prescription_drugs.prescriptionID = prescriptions.id " +
                    "where prescription_drugs.prescriptionID = $prescriptionID")
            if (cursor.count > 0) {
                cursor.moveToFirst()
                for (i in 0 until cursor.count) {
                    val id = cursor.getInt(cursor.getColumnIndex("id"))
                    val name = cursor.getString(cursor.getColumnIndex("name"))
                    val phone = cursor.getString(cursor.getColumnIndex("phone"))
                    val age = cursor.getString(cursor.getColumnIndex("age"))
                    val sex = cursor.getString(cursor.getColumnIndex("sex"))
                    val cc = cursor.getString(cursor.getColumnIndex("cc"))
                    val investigation = cursor.getString(cursor.getColumnIndex("investigation"))
                    val date = cursor.getString(cursor.getColumnIndex("date"))
                    val userID = cursor.getString(cursor.getColumnIndex("userID"))
                    val advice = cursor.getString(cursor.getColumnIndex("advice"))
                    val weight = cursor.getString(cursor.getColumnIndex("weight"))
                    val iD = cursor.getInt(cursor.getColumnIndex("iD"))
                    val prescriptionIdTemp = cursor.getString(cursor.getColumnIndex("prescriptionID"))
                    val brandID = cursor.getString(cursor.getColumnIndex("brandID"))
                    val dose = cursor.getString(cursor.getColumnIndex("dose"))
                    val duration = cursor.getString(cursor.getColumnIndex("duration"))
                    val notes = cursor.getString(cursor.getColumnIndex("notes"))
                    val brandName = cursor.getString(cursor.getColumnIndex("brandName"))
                    val strength = cursor.getString(cursor.getColumnIndex("strength"))
                    val form = cursor.getString(cursor.getColumnIndex("form"))
                    val genericName = cursor.getString(cursor.getColumnIndex("genericName"))


                    // The 21-argument overload takes the eleven header fields first and the ten
                    // drug-line fields after, with genericName placed before strength and form.
                    list.add(Prescription(id,name,phone,age,sex,cc,investigation,date,userID,advice,weight,
                            iD,prescriptionIdTemp,brandID,dose,duration,notes,brandName,genericName,strength,form))

                    cursor.moveToNext()
                }
            }
        }finally {
            cursor.close()
        }

       return list
    }

    /**
     * Finds brands whose name starts with the typed text, together with their generic and company
     * names. Rows are limited to bCID '178' and sorted by brand name. The inner joins drop any
     * brand whose generic or company row is absent.
     */
    fun searchBrand(bName:String) : ArrayList<BrandSearch> {
        var list = ArrayList<BrandSearch>()
        // sqlEscapeString wraps the text in single quotes and doubles any quote inside it. The
        // next line then strips every single quote, so the text can sit inside the '...%' literal
        // of the query. Any quote typed by the user is dropped: a'b becomes 'a''b' and then ab.
        var brand = DatabaseUtils.sqlEscapeString(bName)
        brand = brand.replace("'","")
        val query =  "select brand.*,generic.*,company.* from brand" +
                " inner join generic on brand.bGID = generic.gID" +
                " inner join company on brand.bCID = company.cID" +
                " where bName like '$brand%'" +
                " and bCID = '178'" +
                " order by bName"
        // No arguments are bound, because the search text is already written into the statement.
        val cursor: Cursor = database.rawQuery(query, null)
        try {
            printLog("DBSelect", "select brand.*,generic.*,company.* from brand" +
                    " inner join generic on brand.bGID = generic.gID" +
                    " inner join  company on brand.bCID = company.cID" +
                    " where bName like and bCID = '178' '$brand%'" +
                    " order by bName")
            if (cursor.count > 0) {
                cursor.moveToFirst()
                for (i in 0 until cursor.count) {
                    val bID = cursor.getInt(cursor.getColumnIndex("bID"))
                    val bName = cursor.getString(cursor.getColumnIndex("bName"))
                    val bGID = cursor.getString(cursor.getColumnIndex("bGID"))
                    val bCID = cursor.getString(cursor.getColumnIndex("bCID"))
                    val bForm = cursor.getString(cursor.getColumnIndex("bForm"))
                    val bStrength = cursor.getString(cursor.getColumnIndex("bStrength"))
                    val gName = cursor.getString(cursor.getColumnIndex("gName"))
                    val cName = cursor.getString(cursor.getColumnIndex("cName"))

                    // BrandSearch receives id, generic id, company id, name, strength, form,
                    // generic name and company name in that order. bID is read as an integer and
                    // passed on as text.
                    list.add(BrandSearch(bID.toString(),bGID,bCID,bName,bStrength,bForm,gName,cName))

                    cursor.moveToNext()
                }
            }
        }finally {
            cursor.close()
        }

        return list
    }

    /**
     * Runs the same brand-name prefix search as searchBrand, without the bCID filter, so brands of
     * every company are returned.
     */
    fun otherBrandSearch(bName:String) : ArrayList<BrandSearch> {
        var list = ArrayList<BrandSearch>()
        var brand = DatabaseUtils.sqlEscapeString(bName)
        brand = brand.replace("'","")
        val query =  "select brand.*,generic.*,company.* from brand" +
                " inner join generic on brand.bGID = generic.gID" +
                " inner join company on brand.bCID = company.cID" +
                " where bName like '$brand%'" +
                " order by bName"
        val cursor: Cursor = database.rawQuery(query, null)
        try {
            printLog("DBSelect", "select brand.*,generic.*,company.* from brand" +
                    " inner join generic on brand.bGID = generic.gID" +
                    " inner join  company on brand.bCID = company.cID" +
                    " where bName like '$brand%'" +
                    " order by bName")
            if (cursor.count > 0) {
                cursor.moveToFirst()
                for (i in 0 until cursor.count) {
                    val bID = cursor.getInt(cursor.getColumnIndex("bID"))
                    val bName = cursor.getString(cursor.getColumnIndex("bName"))
                    val bGID = cursor.getString(cursor.getColumnIndex("bGID"))
                    val bCID = cursor.getString(cursor.getColumnIndex("bCID"))
                    val bForm = cursor.getString(cursor.getColumnIndex("bForm"))
                    val bStrength = cursor.getString(cursor.getColumnIndex("bStrength"))
                    val gName = cursor.getString(cursor.getColumnIndex("gName"))
                    val cName = cursor.getString(cursor.getColumnIndex("cName"))

                    list.add(BrandSearch(bID.toString(),bGID,bCID,bName,bStrength,bForm,gName,cName))

                    cursor.moveToNext()
                }
            }
        }finally {
            cursor.close()
        }

        return list
    }

    /**
     * Prefix search on the generic name that returns brand rows, one per brand of each matching
     * generic. Rows are limited to company.cID '178' and sorted by generic name. Brands under one
     * generic come in whatever order SQLite gives.
     */
    fun genericSearch(gName:String) : ArrayList<BrandSearch> {
        var list = ArrayList<BrandSearch>()
        var generic = DatabaseUtils.sqlEscapeString(gName)
        generic = generic.replace("'","")
        // The quote stripping above works the same way as in searchBrand, so the text fits inside
        // the quoted LIKE pattern.
        val query =  "select brand.*,generic.*,company.* from brand" +
                " inner join generic on brand.bGID = generic.gID" +
                " inner join company on brand.bCID = company.cID" +
                " where generic.gName like '$generic%'" +
                " and company.cID = '178'" +
                " order by generic.gName"
        val cursor: Cursor = database.rawQuery(query, null)
        try {
            printLog("DBSelect", "select brand.*,generic.*,company.* from brand" +
                    " inner join generic on brand.bGID = generic.gID" +
                    " inner join company on brand.bCID = company.cID" +
                    " where generic.gName like '$generic%'" +
                    " and company.cID = '178'" +
                    " order by generic.gName")
            if (cursor.count > 0) {
                cursor.moveToFirst()
                for (i in 0 until cursor.count) {
                    val bID = cursor.getInt(cursor.getColumnIndex("bID"))
                    val bName = cursor.getString(cursor.getColumnIndex("bName"))
                    val bGID = cursor.getString(cursor.getColumnIndex("bGID"))
                    val bCID = cursor.getString(cursor.getColumnIndex("bCID"))
                    val bForm = cursor.getString(cursor.getColumnIndex("bForm"))
                    val bStrength = cursor.getString(cursor.getColumnIndex("bStrength"))
                    val gName = cursor.getString(cursor.getColumnIndex("gName"))
                    val cName = cursor.getString(cursor.getColumnIndex("cName"))

                    list.add(BrandSearch(bID.toString(),bGID,bCID,bName,bStrength,bForm,gName,cName))

                    cursor.moveToNext()
                }
            }
        }finally {
            cursor.close()
        }

        return list
    }

    /**
     * Runs the same search as genericSearch, without the company filter, so brands of matching
     * generics from every company are listed.
     */
    fun otherGenericSearch(gName:String) : ArrayList<BrandSearch> {
        var list = ArrayList<BrandSearch>()
        var generic = DatabaseUtils.sqlEscapeString(gName)
        generic = generic.replace("'","")
        val query =  "select brand.*,generic.*,company.* from brand" +
                " inner join generic on brand.bGID = generic.gID" +
                " inner join company on brand.bCID = company.cID" +
                " where generic.gName like '$generic%'" +
                " order by generic.gName"
        val cursor: Cursor = database.rawQuery(query, null)
        try {
            printLog("DBSelect", "select brand.*,generic.*,company.* from brand" +
                    " inner join generic on brand.bGID = generic.gID" +
                    " inner join company on brand.bCID = company.cID" +
                    " where generic.gName like '$generic%'" +
                    " order by generic.gName")
            if (cursor.count > 0) {
                cursor.moveToFirst()
                for (i in 0 until cursor.count) {
                    val bID = cursor.getInt(cursor.getColumnIndex("bID"))
                    val bName = cursor.getString(cursor.getColumnIndex("bName"))
                    val bGID = cursor.getString(cursor.getColumnIndex("bGID"))
                    val bCID = cursor.getString(cursor.getColumnIndex("bCID"))
                    val bForm = cursor.getString(cursor.getColumnIndex("bForm"))
                    val bStrength = cursor.getString(cursor.getColumnIndex("bStrength"))
                    val gName = cursor.getString(cursor.getColumnIndex("gName"))
                    val cName = cursor.getString(cursor.getColumnIndex("cName"))

                    list.add(BrandSearch(bID.toString(),bGID,bCID,bName,bStrength,bForm,gName,cName))

                    cursor.moveToNext()
                }
            }
        }finally {
            cursor.close()
        }

        return list
    }


    /**
     * Searches the generic table alone, with no join to brand. A generic with no brands can
     * therefore still appear, and each result carries only id and name.
     */
    fun searchGeneric(gName:String) : ArrayList<GenericSearch> {
        var list = ArrayList<GenericSearch>()
        var generic = DatabaseUtils.sqlEscapeString(gName)
        generic = generic.replace("'","")
        val query =  "select * from generic where gName like '$generic%' order by gName"
        val cursor: Cursor = database.rawQuery(query, null)
        try {
            printLog("DBSelect", "select * from generic where gName like '$generic%' order by gName")
            if (cursor.count > 0) {
                cursor.moveToFirst()
                for (i in 0 until cursor.count) {
                    val gID = cursor.getInt(cursor.getColumnIndex("gID"))
                    val gName = cursor.getString(cursor.getColumnIndex("gName"))

                    // gID is read as an integer and passed as text, matching how the other
                    // catalogue methods hand ids to their models.
                    list.add(GenericSearch(gID.toString(),gName))

                    cursor.moveToNext()
                }
            }
        }finally {
            cursor.close()
        }

        return list
    }

    /**
     * Reads every row of the drugs table, with no filter or order. An empty table gives an empty
     * list.
     */
    fun getSavedDrugs() : ArrayList<Drugs> {
        var list = ArrayList<Drugs>()
        val query =  "select * from drugs"
        val cursor: Cursor = database.rawQuery(query, null)
        try {
            if (cursor.count > 0) {
                cursor.moveToFirst()
                for (i in 0 until cursor.count) {
                    // The row key comes from column ID as an integer, while dID is a separate text
                    // column read next to it.
                    val iD = cursor.getInt(cursor.getColumnIndex("ID"))
                    val dID = cursor.getString(cursor.getColumnIndex("dID"))
                    val dName = cursor.getString(cursor.getColumnIndex("dName"))
                    val dGID = cursor.getString(cursor.getColumnIndex("dGID"))
                    val dCID = cursor.getString(cursor.getColumnIndex("dCID"))
                    val instruction = cursor.getString(cursor.getColumnIndex("instruction"))
                    val duration = cursor.getString(cursor.getColumnIndex("duration"))
                    val dose = cursor.getString(cursor.getColumnIndex("dose"))
                    val dStrength = cursor.getString(cursor.getColumnIndex("dStrength"))
                    val dForm = cursor.getString(cursor.getColumnIndex("dForm"))
                    val dGname = cursor.getString(cursor.getColumnIndex("dGname"))

                    // Drugs takes the fields in its own order: the generic and company ids come
                    // before the name, and instruction comes near the end. Swapping two adjacent
                    // String arguments would compile silently.
                    list.add(Drugs(iD,dID,dGID,dCID,dName,dStrength,dForm,dose,duration,instruction,dGname))

                    cursor.moveToNext()
                }
            }
        }finally {
            cursor.close()
        }

        return list
    }

    /**
     * Lists every brand of one generic id, with generic and company names, sorted by brand name.
     * The id is bound as a parameter and no company filter applies.
     */
    fun getBrandByGenericID(genID:String) : ArrayList<BrandSearch> {
        var list = ArrayList<BrandSearch>()
        val query =  "select brand.*,generic.*,company.* from brand" +
                " inner join generic on brand.bGID = generic.gID" +
                " inner join  company on brand.bCID = company.cID" +
                " where bGID = ?" +
                " order by bName"
        val cursor: Cursor = database.rawQuery(query, arrayOf(genID))
        try {
            printLog("DBSelect", "select brand.*,generic.*,company.* from brand" +
                    " inner join generic on brand.bGID = generic.gID" +
                    " inner join  company on brand.bCID = company.cID" +
                    " where bGID = '$genID'" +
                    " order by bName")
            if (cursor.count > 0) {
                cursor.moveToFirst()
                for (i in 0 until cursor.count) {
                    val bID = cursor.getInt(cursor.getColumnIndex("bID"))
                    val bName = cursor.getString(cursor.getColumnIndex("bName"))
                    val bGID = cursor.getString(cursor.getColumnIndex("bGID"))
                    val bCID = cursor.getString(cursor.getColumnIndex("bCID"))
                    val bForm = cursor.getString(cursor.getColumnIndex("bForm"))
                    val bStrength = cursor.getString(cursor.getColumnIndex("bStrength"))
                    val gName = cursor.getString(cursor.getColumnIndex("gName"))
                    val cName = cursor.getString(cursor.getColumnIndex("cName"))

                    list.add(BrandSearch(bID.toString(),bGID,bCID,bName,bStrength,bForm,gName,cName))

                    cursor.moveToNext()
                }
            }
        }finally {
            cursor.close()
        }

        return list
    }

    /**
     * Returns prescriptions whose isSaved is '0', left-joined with their drug lines. Each drug
     * line becomes one entry that repeats the header. A prescription with no drug lines still
     * yields one entry, and its drug columns hold SQL NULL.
     */
    fun getOfflinePrescriptions() : ArrayList<Prescription> {
        var list = ArrayList<Prescription>()
        // isSaved is compared with the text '0' here, while getPrescriptionBeforeDate selects
        // isSaved != 0 instead.
        val query =  "SELECT prescriptions.*,prescription_drugs.* from prescriptions left join prescription_drugs on prescriptions.id = prescription_drugs.prescriptionID where isSaved = '0'"
        val cursor: Cursor = database.rawQuery(query, null)
        try {
            if (cursor.count > 0) {
                cursor.moveToFirst()
                for (i in 0 until cursor.count) {
                    val id = cursor.getInt(cursor.getColumnIndex("id"))
                    val name = cursor.getString(cursor.getColumnIndex("name"))
                    val phone = cursor.getString(cursor.getColumnIndex("phone"))
                    val age = cursor.getString(cursor.getColumnIndex("age"))
                    val sex = cursor.getString(cursor.getColumnIndex("sex"))
                    val cc = cursor.getString(cursor.getColumnIndex("cc"))
                    val investigation = cursor.getString(cursor.getColumnIndex("investigation"))
                    val date = cursor.getString(cursor.getColumnIndex("date"))
                    val userID = cursor.getString(cursor.getColumnIndex("userID"))
                    val advice = cursor.getString(cursor.getColumnIndex("advice"))
                    val weight = cursor.getString(cursor.getColumnIndex("weight"))
                    val iD = cursor.getInt(cursor.getColumnIndex("iD"))
                    val prescriptionID = cursor.getString(cursor.getColumnIndex("prescriptionID"))
                    val brandID = cursor.getString(cursor.getColumnIndex("brandID"))
                    val dose = cursor.getString(cursor.getColumnIndex("dose"))
                    val duration = cursor.getString(cursor.getColumnIndex("duration"))
                    val notes = cursor.getString(cursor.getColumnIndex("notes"))
                    val brandName = cursor.getString(cursor.getColumnIndex("brandName"))
                    val strength = cursor.getString(cursor.getColumnIndex("strength"))
                    val form = cursor.getString(cursor.getColumnIndex("form"))
                    val genericName = cursor.getString(cursor.getColumnIndex("genericName"))

                    // The header fields come first and the drug-line fields after, in the same
                    // 21-argument order used by getPrescriptionDrug.
                    list.add(Prescription(id,name,phone,age,sex,cc,investigation,date,userID,advice,weight,iD,prescriptionID,
                            brandID,dose,duration,notes,brandName,genericName,strength,form))

                    cursor.moveToNext()
                }
            }
        }finally {
            cursor.close()
        }

        return list
    }

    /**
     * Runs the same query and mapping as getOfflinePrescriptions, limited to one prescription id
     * bound to the single placeholder. An id that exists but has isSaved other than '0' gives an
     * empty list.
     */
    fun getOfflinePrescriptionsByID(id:String) : ArrayList<Prescription> {
        var list = ArrayList<Prescription>()
        val query =  "SELECT prescriptions.*,prescription_drugs.* from prescriptions left join prescription_drugs on prescriptions.id = prescription_drugs.prescriptionID where isSaved = '0' and prescriptions.id=?"
        val cursor: Cursor = database.rawQuery(query, arrayOf(id))
        try {
            if (cursor.count > 0) {
                cursor.moveToFirst()
                for (i in 0 until cursor.count) {
                    // Read into id_temp so it does not shadow the id parameter of the method.
                    val id_temp = cursor.getInt(cursor.getColumnIndex("id"))
                    val name = cursor.getString(cursor.getColumnIndex("name"))
                    val phone = cursor.getString(cursor.getColumnIndex("phone"))
                    val age = cursor.getString(cursor.getColumnIndex("age"))
                    val sex = cursor.getString(cursor.getColumnIndex("sex"))
                    val cc = cursor.getString(cursor.getColumnIndex("cc"))
                    val investigation = cursor.getString(cursor.getColumnIndex("investigation"))
                    val date = cursor.getString(cursor.getColumnIndex("date"))
                    val userID = cursor.getString(cursor.getColumnIndex("userID"))
                    val advice = cursor.getString(cursor.getColumnIndex("advice"))
                    val weight = cursor.getString(cursor.getColumnIndex("weight"))
                    val iD = cursor.getInt(cursor.getColumnIndex("iD"))
                    val prescriptionID = cursor.getString(cursor.getColumnIndex("prescriptionID"))
                    val brandID = cursor.getString(cursor.getColumnIndex("brandID"))
                    val dose = cursor.getString(cursor.getColumnIndex("dose"))
                    val duration = cursor.getString(cursor.getColumnIndex("duration"))
                    val notes = cursor.getString(cursor.getColumnIndex("notes"))
                    val brandName = cursor.getString(cursor.getColumnIndex("brandName"))
                    val strength = cursor.getString(cursor.getColumnIndex("strength"))
                    val form = cursor.getString(cursor.getColumnIndex("form"))
                    val genericName = cursor.getString(cursor.getColumnIndex("genericName"))

                    list.add(Prescription(id_temp,name,phone,age,sex,cc,investigation,date,userID,advice,weight,iD,prescriptionID,
                            brandID,dose,duration,notes,brandName,genericName,strength,form))

                    cursor.moveToNext()
                }
            }
        }finally {
            cursor.close()
        }

        return list
    }

    /**
     * Runs the same join and row mapping as getOfflinePrescriptions, but selects rows whose
     * isSaved holds the literal '704153' instead of '0'.
     */
    fun getUpdatedPrescriptions() : ArrayList<Prescription> {
        var list = ArrayList<Prescription>()
        val query =  "SELECT prescriptions.*,prescription_drugs.* from prescriptions left join prescription_drugs on prescriptions.id = prescription_drugs.prescriptionID where isSaved = '704153'"
        val cursor: Cursor = database.rawQuery(query, null)
        try {
            if (cursor.count > 0) {
                cursor.moveToFirst()
                for (i in 0 until cursor.count) {
                    val id = cursor.getInt(cursor.getColumnIndex("id"))
                    val name = cursor.getString(cursor.getColumnIndex("name"))
                    val phone = cursor.getString(cursor.getColumnIndex("phone"))
                    val age = cursor.getString(cursor.getColumnIndex("age"))
                    val sex = cursor.getString(cursor.getColumnIndex("sex"))
                    val cc = cursor.getString(cursor.getColumnIndex("cc"))
                    val investigation = cursor.getString(cursor.getColumnIndex("investigation"))
                    val date = cursor.getString(cursor.getColumnIndex("date"))
                    val userID = cursor.getString(cursor.getColumnIndex("userID"))
                    val advice = cursor.getString(cursor.getColumnIndex("advice"))
                    val weight = cursor.getString(cursor.getColumnIndex("weight"))
                    val iD = cursor.getInt(cursor.getColumnIndex("iD"))
                    val prescriptionID = cursor.getString(cursor.getColumnIndex("prescriptionID"))
                    val brandID = cursor.getString(cursor.getColumnIndex("brandID"))
                    val dose = cursor.getString(cursor.getColumnIndex("dose"))
                    val duration = cursor.getString(cursor.getColumnIndex("duration"))
                    val notes = cursor.getString(cursor.getColumnIndex("notes"))
                    val brandName = cursor.getString(cursor.getColumnIndex("brandName"))
                    val strength = cursor.getString(cursor.getColumnIndex("strength"))
                    val form = cursor.getString(cursor.getColumnIndex("form"))
                    val genericName = cursor.getString(cursor.getColumnIndex("genericName"))

                    list.add(Prescription(id,name,phone,age,sex,cc,investigation,date,userID,advice,weight,iD,prescriptionID,
                            brandID,dose,duration,notes,brandName,genericName,strength,form))

                    cursor.moveToNext()
                }
            }
        }finally {
            cursor.close()
        }

        return list
    }

    /**
     * One-id variant of getUpdatedPrescriptions, with the same isSaved literal. The parameter is
     * used only for binding.
     */
    fun getUpdatedPrescriptionsByID(id:String) : ArrayList<Prescription> {
        var list = ArrayList<Prescription>()
        val query =  "SELECT prescriptions.*,prescription_drugs.* from prescriptions left join prescription_drugs on prescriptions.id = prescription_drugs.prescriptionID where isSaved = '704153' and prescriptions.id = ?"
        val cursor: Cursor = database.rawQuery(query, arrayOf(id))
        try {
            if (cursor.count > 0) {
                cursor.moveToFirst()
                for (i in 0 until cursor.count) {
                    // This local id shadows the parameter of the same name for the rest of the
                    // loop body.
                    val id = cursor.getInt(cursor.getColumnIndex("id"))
                    val name = cursor.getString(cursor.getColumnIndex("name"))
                    val phone = cursor.getString(cursor.getColumnIndex("phone"))
                    val age = cursor.getString(cursor.getColumnIndex("age"))
                    val sex = cursor.getString(cursor.getColumnIndex("sex"))
                    val cc = cursor.getString(cursor.getColumnIndex("cc"))
                    val investigation = cursor.getString(cursor.getColumnIndex("investigation"))
                    val date = cursor.getString(cursor.getColumnIndex("date"))
                    val userID = cursor.getString(cursor.getColumnIndex("userID"))
                    val advice = cursor.getString(cursor.getColumnIndex("advice"))
                    val weight = cursor.getString(cursor.getColumnIndex("weight"))
                    val iD = cursor.getInt(cursor.getColumnIndex("iD"))
                    val prescriptionID = cursor.getString(cursor.getColumnIndex("prescriptionID"))
                    val brandID = cursor.getString(cursor.getColumnIndex("brandID"))
                    val dose = cursor.getString(cursor.getColumnIndex("dose"))
                    val duration = cursor.getString(cursor.getColumnIndex("duration"))
                    val notes = cursor.getString(cursor.getColumnIndex("notes"))
                    val brandName = cursor.getString(cursor.getColumnIndex("brandName"))
                    val strength = cursor.getString(cursor.getColumnIndex("strength"))
                    val form = cursor.getString(cursor.getColumnIndex("form"))
                    val genericName = cursor.getString(cursor.getColumnIndex("genericName"))

                    list.add(Prescription(id,name,phone,age,sex,cc,investigation,date,userID,advice,weight,iD,prescriptionID,
                            brandID,dose,duration,notes,brandName,genericName,strength,form))

                    cursor.moveToNext()
                }
            }
        }finally {
            cursor.close()
        }

        return list
    }

    /**
     * Returns every generic as a Datas pair of id text and name, with no order by.
     */
    fun getGenerics() : ArrayList<Datas> {
        var list = ArrayList<Datas>()
        val query =  "select * from generic"
        val cursor: Cursor = database.rawQuery(query, null)
        try {
            if (cursor.count > 0) {
                cursor.moveToFirst()
                for (i in 0 until cursor.count) {
                    val gID = cursor.getInt(cursor.getColumnIndex("gID"))
                    val gName = cursor.getString(cursor.getColumnIndex("gName"))

                    list.add(Datas(gID.toString(),gName))

                    cursor.moveToNext()
                }
            }
        }finally {
            cursor.close()
        }

        return list
    }

    /**
     * Returns every company as a Datas pair of id text and name, with no order by, in the same
     * shape as getGenerics.
     */
    fun getCompanies() : ArrayList<Datas> {
        var list = ArrayList<Datas>()
        val query =  "select * from company"
        val cursor: Cursor = database.rawQuery(query, null)
        try {
            if (cursor.count > 0) {
                cursor.moveToFirst()
                for (i in 0 until cursor.count) {
                    val cID = cursor.getInt(cursor.getColumnIndex("cID"))
                    val cName = cursor.getString(cursor.getColumnIndex("cName"))
                    list.add(Datas(cID.toString(),cName))

                    cursor.moveToNext()
                }
            }
        }finally {
            cursor.close()
        }

        return list
    }




    /**
     * Looks up the gID of a generic by exact, case-sensitive name equality. With no match the
     * result stays 0.
     */
    fun getGenericID(gName:String) : Int {
        var id = 0
        val query =  "select * from generic where gName=?"
        val cursor: Cursor = database.rawQuery(query, arrayOf(gName))
        try {
            if (cursor.count > 0) {
                cursor.moveToFirst()
                for (i in 0 until cursor.count) {
                    // The cursor is never moved past the first row, so with several rows of the
                    // same name every pass reads the first row's id.
                    id = cursor.getInt(cursor.getColumnIndex("gID"))
                }
            }
        }finally {
            cursor.close()
        }

        return id
    }

    /**
     * Looks up the cID of a company by exact name. The first matching row's id is returned, or 0
     * when none matches, as in getGenericID.
     */
    fun getCompanyID(companyName:String) : Int {
        var id = 0
        val query =  "select * from company where cName=?"
        val cursor: Cursor = database.rawQuery(query, arrayOf(companyName))
        try {
            if (cursor.count > 0) {
                cursor.moveToFirst()
                for (i in 0 until cursor.count) {
                    id = cursor.getInt(cursor.getColumnIndex("cID"))
                }
            }
        }finally {
            cursor.close()
        }

        return id
    }



    /**
     * Returns the date of a prescription recorded for this phone number. With no match, the
     * initial value set above is returned unchanged.
     */
    fun getPrescribedDate(phoneNum:String) : String {
        var date = ""
        val query =  "select * from prescriptions where phone = ?"
        val cursor: Cursor = database.rawQuery(query, arrayOf(phoneNum))
        try {
            if (cursor.count > 0) {
                cursor.moveToFirst()
                for (i in 0 until cursor.count) {
                    // The cursor stays on the first row, so only that row's date is read, however
                    // many rows match.
                    date = cursor.getString(cursor.getColumnIndex("date"))
                }
            }
        }finally {
            cursor.close()
        }

        return date
    }


    /**
     * Reports whether any prescription has this phone number, from the row count alone, without
     * reading a column. The cursor is closed before the result is returned.
     */
    fun checkPhoneExists(phoneNum:String) : Boolean {
        val query =  "select * from prescriptions where phone = ?"
        val cursor: Cursor = database.rawQuery(query, arrayOf(phoneNum))
        val exists = cursor.count > 0
        cursor.close()
        return exists
    }

    /**
     * Counts prescriptions whose date begins with currentYear-currentMonth. The two parts are
     * joined with a dash, so currentMonth must be written the way it is stored. If stored months
     * have two digits, passing 3 instead of 03 only matches text that begins with year-3.
     */
    fun getTotalPrescriptionByMonth(currentYear:String,currentMonth:String): String {
        var count = ""
        val query = "select count(*) as total from prescriptions where date like ?"
        val cursor: Cursor = database.rawQuery(query, arrayOf("$currentYear-$currentMonth%"))
        try {
            if (cursor.count > 0) {
                cursor.moveToFirst()
                for (i in 0 until cursor.count) {
                    // count(*) always yields exactly one row, so this reads the total once and
                    // returns it as text.
                    count = cursor.getString(cursor.getColumnIndex("total"))
                }
            }
        }finally {
            cursor.close()
        }

        return count
    }


    fun getTotalPrescription(month:String): Int {
        // The grouping by name and age makes each row one patient for the month, so the row count
        // is the number of distinct name and age pairs, not the number of prescriptions.
        val query = "select * from prescriptions where month = ? group by name,age order by name "
        val cursor: Cursor = database.rawQuery(query, arrayOf(month))
        try {
            if (cursor.count > 0) {
                cursor.moveToFirst()
                for (i in 0 until cursor.count) {
                    val date_temp: String = cursor.getString(cursor.getColumnIndex("date"))

                }
            }
        }finally {
            cursor.close()
        }

        // The result is the row count of the grouped query, so an empty month gives 0.
        return cursor.count
    }

    /**
     * Returns the ids of all prescriptions whose date begins with the given text. Each id is read
     * as text and wrapped with the single-argument Prescription constructor.
     */
    fun getPrescriptionIDByDate(date : String) : ArrayList<Prescription> {
        var list = ArrayList<Prescription>()
        val query =  "SELECT id from prescriptions where date like ?"
        // The trailing % makes a day value match every stored time on that day.
        val cursor: Cursor = database.rawQuery(query, arrayOf("$date%"))
        try {
            if (cursor.count > 0) {
                cursor.moveToFirst()
                for (i in 0 until cursor.count) {
                    val id = cursor.getString(cursor.getColumnIndex("id"))
                    list.add(Prescription(id))

                    cursor.moveToNext()
                }
            }
        }finally {
            cursor.close()
        }

        return list
    }

    /**
     * Returns prescriptions dated before the argument whose isSaved is not 0, left-joined with
     * their drug lines, one entry per drug line. Rows with isSaved '704153' are non-zero, so they
     * are included here as well as in getUpdatedPrescriptions.
     */
    fun getPrescriptionBeforeDate(date : String) : ArrayList<Prescription> {
        var list = ArrayList<Prescription>()
        // date < ? compares against the stored value. For text dates this is string order, so the
        // argument must use the stored format. A day-only value 'D' sorts before 'D 09:00', which
        // leaves every row of day D out.
        val query =  "SELECT prescriptions.*,prescription_drugs.* from prescriptions left join prescription_drugs on prescriptions.id = prescription_drugs.prescriptionID where date < ? and isSaved !=0"
        val cursor: Cursor = database.rawQuery(query, arrayOf(date))
        try {
            if (cursor.count > 0) {
                cursor.moveToFirst()
                for (i in 0 until cursor.count) {
                    val id = cursor.getInt(cursor.getColumnIndex("id"))
                    val name = cursor.getString(cursor.getColumnIndex("name"))
                    val phone = cursor.getString(cursor.getColumnIndex("phone"))
                    val age = cursor.getString(cursor.getColumnIndex("age"))
                    val sex = cursor.getString(cursor.getColumnIndex("sex"))
                    val cc = cursor.getString(cursor.getColumnIndex("cc"))
                    val investigation = cursor.getString(cursor.getColumnIndex("investigation"))
                    // Named dateCol so it does not shadow the date parameter used for binding.
                    val dateCol = cursor.getString(cursor.getColumnIndex("date"))
                    val userID = cursor.getString(cursor.getColumnIndex("userID"))
                    val advice = cursor.getString(cursor.getColumnIndex("advice"))
                    val weight = cursor.getString(cursor.getColumnIndex("weight"))
                    val iD = cursor.getInt(cursor.getColumnIndex("iD"))
                    val prescriptionID = cursor.getString(cursor.getColumnIndex("prescriptionID"))
                    val brandID = cursor.getString(cursor.getColumnIndex("brandID"))
                    val dose = cursor.getString(cursor.getColumnIndex("dose"))
                    val duration = cursor.getString(cursor.getColumnIndex("duration"))
                    val notes = cursor.getString(cursor.getColumnIndex("notes"))
                    val brandName = cursor.getString(cursor.getColumnIndex("brandName"))
                    val strength = cursor.getString(cursor.getColumnIndex("strength"))
                    val form = cursor.getString(cursor.getColumnIndex("form"))
                    val genericName = cursor.getString(cursor.getColumnIndex("genericName"))

                    list.add(Prescription(id,name,phone,age,sex,cc,investigation,dateCol,userID,advice,weight,iD,prescriptionID,
                            brandID,dose,duration,notes,brandName,genericName,strength,form))

                    cursor.moveToNext()
                }
            }
        }finally {
            cursor.close()
        }

        return list
    }

    /**
     * Runs the same query as getPrescriptionBeforeDate for one id. date and id are bound, in that
     * order, to the two placeholders.
     */
    fun getPrescriptionBeforeDateByID(date : String,id:String) : ArrayList<Prescription> {
        var list = ArrayList<Prescription>()
        val query =  "SELECT prescriptions.*,prescription_drugs.* from prescriptions left join prescription_drugs on prescriptions.id = prescription_drugs.prescriptionID where date < ? and isSaved !=0 and prescriptions.id = ?"
        val cursor: Cursor = database.rawQuery(query, arrayOf(date, id))
        try {
            if (cursor.count > 0) {
                cursor.moveToFirst()
                for (i in 0 until cursor.count) {
                    // This local id shadows the id parameter for the rest of the loop body. The
                    // parameter was already consumed when the query was bound.
                    val id = cursor.getInt(cursor.getColumnIndex("id"))
                    val name = cursor.getString(cursor.getColumnIndex("name"))
                    val phone = cursor.getString(cursor.getColumnIndex("phone"))
                    val age = cursor.getString(cursor.getColumnIndex("age"))
                    val sex = cursor.getString(cursor.getColumnIndex("sex"))
                    val cc = cursor.getString(cursor.getColumnIndex("cc"))
                    val investigation = cursor.getString(cursor.getColumnIndex("investigation"))
                    val dateCol = cursor.getString(cursor.getColumnIndex("date"))
                    val userID = cursor.getString(cursor.getColumnIndex("userID"))
                    val advice = cursor.getString(cursor.getColumnIndex("advice"))
                    val weight = cursor.getString(cursor.getColumnIndex("weight"))
                    val iD = cursor.getInt(cursor.getColumnIndex("iD"))
                    val prescriptionID = cursor.getString(cursor.getColumnIndex("prescriptionID"))
                    val brandID = cursor.getString(cursor.getColumnIndex("brandID"))
                    val dose = cursor.getString(cursor.getColumnIndex("dose"))
                    val duration = cursor.getString(cursor.getColumnIndex("duration"))
                    val notes = cursor.getString(cursor.getColumnIndex("notes"))
                    val brandName = cursor.getString(cursor.getColumnIndex("brandName"))
                    val strength = cursor.getString(cursor.getColumnIndex("strength"))
                    val form = cursor.getString(cursor.getColumnIndex("form"))
                    val genericName = cursor.getString(cursor.getColumnIndex("genericName"))

                    list.add(Prescription(id,name,phone,age,sex,cc,investigation,dateCol,userID,advice,weight,iD,prescriptionID,
                            brandID,dose,duration,notes,brandName,genericName,strength,form))

                    cursor.moveToNext()
                }
            }
        }finally {
            cursor.close()
        }

        return list
    }


}
