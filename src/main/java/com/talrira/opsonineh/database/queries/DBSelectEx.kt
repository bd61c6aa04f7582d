/*
 * Reads and writes a local SQLite database of drug brands, their generics and their companies, and
 * returns results as BrandSearch and Datas lists. Call open() on a DBSelectEx before anything
 * else, because every query, insert and update goes through the single handle that open() assigns,
 * and close() releases that same handle. The four name searches build a LIKE prefix filter from
 * cleaned input, and two of them also keep only company id 178. Every query that returns brands
 * joins brand to generic and company, so each row carries both names. The insert methods skip ids
 * that already exist, while the update methods rewrite the row found by id.
 */
package com.talrira.opsonineh.database.queries

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase

import com.talrira.opsonineh.database.dbModels.BrandSearch
import com.talrira.opsonineh.database.dbModels.Datas
import com.talrira.opsonineh.database.helper.ExternalDbHelper
import com.talrira.opsonineh.utils.printLog

/**
 * All methods read or write through the same handle, so once a caller closes it, no method can
 * reach the database until open() runs again.
 */
class DBSelectEx(context: Context) {
    var dbOpen: ExternalDbHelper = ExternalDbHelper(context)
    /**
     * lateinit: reading this before open() throws UninitializedPropertyAccessException, so every
     * query, insert, update and close() depends on open() having run first.
     */
    lateinit var database: SQLiteDatabase

    fun open(){
        // Each call replaces the handle with whatever the helper's open() returns, and any earlier
        // handle is not closed here.
        database = dbOpen.open()
    }

    fun close(){
        // After this, a call on the closed handle throws IllegalStateException until open()
        // assigns a new one.
        database.close()
    }

    /**
     * Prefix search on brand name, limited to company_id 178 and ordered by brand name; returns an
     * empty list when nothing matches.
     */
    fun searchBrand(bName: String):
            ArrayList<BrandSearch> {
        val brandArrayList: ArrayList<BrandSearch> = ArrayList()
        // sqlEscapeString wraps the text in single quotes and doubles any inner quote, and
        // removing every quote afterwards strips both. O'Neil becomes 'O''Neil' and then ONeil, so
        // no quote reaches the literal it is pasted into.
        val brName = DatabaseUtils.sqlEscapeString(bName).replace("'", "")
        var cursor: Cursor? = null

        try {
            // Only brand columns come in through brand.*, and the generic and company names are
            // renamed gName and cName, so the later lookups of id and name read the brand's own
            // values. The inner joins drop any brand whose generic_id or company_id has no
            // matching row. Input "par" matches every name starting with par, and an empty string
            // matches all brands of that company.
            cursor = database.rawQuery("select brand.*,generic.name as gName,company.name as cName from brand inner join generic on brand.generic_id = " +
                    "generic.id inner join company on brand.company_id = company.id where brand.name like '" + brName + "%' and company_id = '178' order by brand.name", null)

            printLog("DBSelect", "select brand.*,generic.name as gName,company.name as cName from brand inner join generic on brand.generic_id = " +
                    "generic.id inner join  company on brand.company_id = company.id where brand.name like and company_id = '178' '$brName%' order by brand.name")

            // The count check skips moveToFirst on an empty result, leaving the list empty.
            if (cursor.count > 0) {
                cursor.moveToFirst()
                // Reads exactly count rows: moveToFirst puts the cursor on row 0, and the
                // moveToNext at the end of each pass advances it. Without moveToNext, every pass
                // would reread the first row.
                for (i in 0 until cursor.count) {
                    // getColumnIndex finds columns by name, so these reads depend on the query
                    // keeping these column names and the gName and cName aliases.
                    val id = cursor.getInt(cursor.getColumnIndex("id"))
                    val name = cursor.getString(cursor.getColumnIndex("name"))
                    val gID = cursor.getString(cursor.getColumnIndex("generic_id"))
                    val cID = cursor.getString(cursor.getColumnIndex("company_id"))
                    val form = cursor.getString(cursor.getColumnIndex("form"))
                    val strength = cursor.getString(cursor.getColumnIndex("strength"))
                    val genName = cursor.getString(cursor.getColumnIndex("gName"))
                    val comName = cursor.getString(cursor.getColumnIndex("cName"))

                    // BrandSearch receives strength before form, the reverse of the order they are
                    // read in, and the integer id is passed as text.
                    brandArrayList.add(
                        BrandSearch(
                            id.toString(), gID, cID, name, strength, form, genName,
                            comName
                        )
                    )
                    cursor.moveToNext()
                }
            }
        } finally {
            // Runs whether the query succeeds or throws, so the cursor is released on every path;
            // the null check covers a rawQuery that threw before assigning it.
            cursor?.close()
        }
        // Never null: either the filled list or the empty one created at the start.
        return brandArrayList
    }

    /**
     * Same brand-name prefix search as searchBrand but without the company filter, so brand rows
     * from every company are returned.
     */
    fun otherBrandSearch(bName: String):
            ArrayList<BrandSearch> {
        val brandArrayList: ArrayList<BrandSearch> = ArrayList()
        // Quotes are stripped as in searchBrand before the value is pasted into the LIKE pattern.
        val brName = DatabaseUtils.sqlEscapeString(bName).replace("'", "")
        var cursor: Cursor? = null

        try {
            cursor = database.rawQuery("select brand.*,generic.name as gName,company.name as cName from brand inner join generic on brand.generic_id = " +
                    "generic.id inner join company on brand.company_id = company.id where brand.name like '" + brName + "%' order by brand.name", null)

            printLog("DBSelect", "select brand.*,generic.name as gName,company.name as cName from brand inner join generic on brand.generic_id = " +
                    "generic.id inner join  company on brand.company_id = company.id where brand.name like '$brName%' order by brand.name")

            if (cursor.count > 0) {
                cursor.moveToFirst()
                for (i in 0 until cursor.count) {
                    val id = cursor.getInt(cursor.getColumnIndex("id"))
                    val name = cursor.getString(cursor.getColumnIndex("name"))
                    val gID = cursor.getString(cursor.getColumnIndex("generic_id"))
                    val cID = cursor.getString(cursor.getColumnIndex("company_id"))
                    val form = cursor.getString(cursor.getColumnIndex("form"))
                    val strength = cursor.getString(cursor.getColumnIndex("strength"))
                    val genName = cursor.getString(cursor.getColumnIndex("gName"))
                    val comName = cursor.getString(cursor.getColumnIndex("cName"))

                    brandArrayList.add(
                        BrandSearch(
                            id.toString(), gID, cID, name, strength, form, genName,
                            comName
                        )
                    )
                    cursor.moveToNext()
                }
            }
        } finally {
            cursor?.close()
        }
        return brandArrayList
    }

    /**
     * Prefix search on the generic name, limited to company id 178, returning each brand of every
     * matching generic. Rows are ordered by generic name only, so brands under the same generic
     * come back in no defined order.
     */
    fun genericSearch(gName: String):
            ArrayList<BrandSearch> {
        val brandArrayList: ArrayList<BrandSearch> = ArrayList()
        val genName = DatabaseUtils.sqlEscapeString(gName).replace("'", "")
        var cursor: Cursor? = null

        try {
            // Filters on company.id rather than brand.company_id, and the inner join makes the two
            // equal for every returned row.
            cursor = database.rawQuery("select brand.*,generic.name as gName,company.name as cName from brand inner join generic on brand.generic_id = " +
                    "generic.id inner join company on brand.company_id = company.id where generic.name like '" + genName + "%' and company.id = '178' order by generic.name", null)

            printLog("DBSelect", "select brand.*,generic.name as gName,company.name as cName from brand inner join generic on brand.generic_id = " +
                    "generic.id inner join company on brand.company_id = company.id where generic.name like '" + genName + "%' and company.id = '178' order by generic.name")

            if (cursor.count > 0) {
                cursor.moveToFirst()
                for (i in 0 until cursor.count) {
                    val id = cursor.getInt(cursor.getColumnIndex("id"))
                    val name = cursor.getString(cursor.getColumnIndex("name"))
                    val gID = cursor.getString(cursor.getColumnIndex("generic_id"))
                    val cID = cursor.getString(cursor.getColumnIndex("company_id"))
                    val form = cursor.getString(cursor.getColumnIndex("form"))
                    val strength = cursor.getString(cursor.getColumnIndex("strength"))
                    val geneName = cursor.getString(cursor.getColumnIndex("gName"))
                    val comName = cursor.getString(cursor.getColumnIndex("cName"))

                    brandArrayList.add(
                        BrandSearch(
                            id.toString(), gID, cID, name, strength, form, geneName,
                            comName
                        )
                    )
                    cursor.moveToNext()
                }

            }
        } finally {
            cursor?.close()
        }
        return brandArrayList
    }

    /**
     * Generic-name prefix search without the company filter, so brands from every company under
     * each matching generic are returned.
     */
    fun otherGenericSearch(gName: String):
            ArrayList<BrandSearch> {
        val brandArrayList: ArrayList<BrandSearch> = ArrayList()
        val genName = DatabaseUtils.sqlEscapeString(gName).replace("'", "")
        var cursor: Cursor? = null

        try {
            cursor = database.rawQuery("select brand.*,generic.name as gName,company.name as cName from brand inner join generic on brand.generic_id = " +
                    "generic.id inner join company on brand.company_id = company.id where generic.name like '" + genName + "%' order by generic.name", null)

            printLog("DBSelect", "select brand.*,generic.name as gName,company.name as cName from brand inner join generic on brand.generic_id = " +
                    "generic.id inner join company on brand.company_id = company.id where generic.name like '" + genName + "%' order by generic.name")

            if (cursor.count > 0) {
                cursor.moveToFirst()
                for (i in 0 until cursor.count) {
                    val id = cursor.getInt(cursor.getColumnIndex("id"))
                    val name = cursor.getString(cursor.getColumnIndex("name"))
                    val gID = cursor.getString(cursor.getColumnIndex("generic_id"))
                    val cID = cursor.getString(cursor.getColumnIndex("company_id"))
                    val form = cursor.getString(cursor.getColumnIndex("form"))
                    val strength = cursor.getString(cursor.getColumnIndex("strength"))
                    val geneName = cursor.getString(cursor.getColumnIndex("gName"))
                    val comName = cursor.getString(cursor.getColumnIndex("cName"))

                    brandArrayList.add(
                        BrandSearch(
                            id.toString(), gID, cID, name, strength, form, geneName,
                            comName
                        )
                    )
                    cursor.moveToNext()
                }
            }
        } finally {
            cursor?.close()
        }

        return brandArrayList
    }

    /**
     * Lists every brand of one generic across all companies, ordered by brand name.
     */
    fun getBrandByGenericID(genID: String):
            ArrayList<BrandSearch> {
        val brandArrayList: ArrayList<BrandSearch> = ArrayList()
        var cursor: Cursor? = null

        try {
            // genID is bound as a query argument, so it needs no quote stripping; an id with no
            // brands gives an empty list.
            cursor = database.rawQuery("select brand.*,generic.name as gName,company.name as cName from brand inner join generic on brand.generic_id = " +
                    "generic.id inner join  company on brand.company_id = company.id where brand.generic_id = ? order by brand.name", arrayOf(genID))

            // The id is written into this log text only for reading, while the executed query uses
            // the bound value.
            printLog("DBSelect", "select brand.*,generic.name as gName,company.name as cName from brand inner join generic on brand.generic_id = " +
                    "generic.id inner join  company on brand.company_id = company.id where brand.generic_id = '" + genID + "' order by brand.name")

            if (cursor.count > 0) {
                cursor.moveToFirst()
                for (i in 0 until cursor.count) {
                    val id = cursor.getInt(cursor.getColumnIndex("id"))
                    val name = cursor.getString(cursor.getColumnIndex("name"))
                    val gID = cursor.getString(cursor.getColumnIndex("generic_id"))
                    val cID = cursor.getString(cursor.getColumnIndex("company_id"))
                    val form = cursor.getString(cursor.getColumnIndex("form"))
                    val strength = cursor.getString(cursor.getColumnIndex("strength"))
                    val geneName = cursor.getString(cursor.getColumnIndex("gName"))
                    val comName = cursor.getString(cursor.getColumnIndex("cName"))

                    brandArrayList.add(
                        BrandSearch(
                            id.toString(), gID, cID, name, strength, form, geneName,
                            comName
                        )
                    )
                    cursor.moveToNext()
                }

            }
        } finally {
            cursor?.close()
        }
        return brandArrayList
    }

    /**
     * Returns every generic as an id and name pair in the table's stored order, since the query
     * has no order by.
     */
    fun getGenerics(): ArrayList<Datas> {
        val datasArrayList: ArrayList<Datas> = ArrayList()
        var cursor: Cursor? = null

        try {
            // select * reads all columns, but only id and name are kept.
            cursor = database.rawQuery("select * from generic", null)
            if (cursor.count > 0) {
                cursor.moveToFirst()
                for (i in 0 until cursor.count) {
                    val id = cursor.getInt(cursor.getColumnIndex("id"))
                    val name = cursor.getString(cursor.getColumnIndex("name"))

                    datasArrayList.add(Datas(id.toString(), name))
                    cursor.moveToNext()
                }
            }
        } finally {
            cursor?.close()
        }
        return datasArrayList
    }

    /**
     * Same as getGenerics, but reads the company table.
     */
    fun getCompanies(): ArrayList<Datas> {
        val datasArrayList: ArrayList<Datas> = ArrayList()
        var cursor: Cursor? = null

        try {
            cursor = database.rawQuery("select * from company", null)
            if (cursor.count > 0) {
                cursor.moveToFirst()
                for (i in 0 until cursor.count) {
                    val id = cursor.getInt(cursor.getColumnIndex("id"))
                    val name = cursor.getString(cursor.getColumnIndex("name"))

                    datasArrayList.add(Datas(id.toString(), name))
                    cursor.moveToNext()
                }
            }
        } finally {
            cursor?.close()

        }

        return datasArrayList
    }

    /**
     * Exact name match through a bound argument, so the name needs no escaping; returns 0 when no
     * generic has this name. With several matches, the first row's id is returned.
     */
    fun getGenericID(gName: String): Int {
        var cursor: Cursor? = null
        var id = 0

        try {
            cursor = database.rawQuery("select * from generic where name=?", arrayOf(gName))
            if (cursor.count > 0) {
                cursor.moveToFirst()
                for (i in 0 until cursor.count) {
                    id = cursor.getInt(cursor.getColumnIndex("id"))
                }
            }
        } finally {
            cursor?.close()

        }
        return id
    }

    /**
     * Returns 0 when no company has exactly this name.
     */
    fun getCompanyID(companyName: String): Int {
        var cursor: Cursor? = null
        var id = 0

        try {
            // Exact name match through a bound argument; with several companies of the same name,
            // the first row's id is returned.
            cursor = database.rawQuery("select * from company where name=?", arrayOf(companyName))
            if (cursor.count > 0) {
                cursor.moveToFirst()
                for (i in 0 until cursor.count) {
                    id = cursor.getInt(cursor.getColumnIndex("id"))
                }
            }
        } finally {
            cursor?.close()
        }

        return id
    }

    /**
     * Inserts a brand only when no row already has brandId. An existing id is logged and its row
     * left as it is, so changed data for a known brand must go through updateBrand.
     */
    fun insertBrand(
        brandId: String, genericID: String, companyID: String, brandName: String,
        form: String, strength: String?
    ) {
        var cursor: Cursor? = null
        try {
            // Looks up by id alone, so a brand with the same name, generic and company but a
            // different id is still inserted.
            cursor =
                database.rawQuery("select * from brand where id = ?", arrayOf(brandId))
            if (cursor.count > 0) {
                printLog("DBInsert", "Brand:$brandId already exists")

            } else {
                val cv = ContentValues()
                cv.put("id", brandId)
                cv.put("generic_id", genericID)
                cv.put("company_id", companyID)
                cv.put("name", brandName)
                cv.put("form", form)
                // A null strength is stored as SQL NULL.
                cv.put("strength", strength)
                database.insert("brand", null, cv)
            }
        } finally {
            cursor?.close()
        }

    }

    /**
     * Adds a generic unless its id is already present, in which case only a log line is written
     * and the stored name is kept.
     */
    fun insertGeneric(genericID: String, genericName: String) {
        var cursor: Cursor? = null
        try {
            cursor =
                database.rawQuery("select * from generic where id = ?", arrayOf(genericID))
            if (cursor.count > 0) {
                printLog("DBInsert", "Generic:$genericID already exists")

            } else {

                val cv = ContentValues()
                cv.put("id", genericID)
                cv.put("name", genericName)
                database.insert("generic", null, cv)
            }

        } finally {
            cursor?.close()
        }

        
    }

    /**
     * Same id check and insert as insertGeneric, for the company table.
     */
    fun insertCompany(companyID: String, companyName: String) {
        var cursor: Cursor? = null

        try {
            cursor =
                database.rawQuery("select * from company where id = ?", arrayOf(companyID))
            if (cursor.count > 0) {
                printLog("DBInsert", "Company:$companyID already exists")

            } else {
                val cv = ContentValues()
                cv.put("id", companyID)
                cv.put("name", companyName)
                database.insert("company", null, cv)
            }

        } finally {
            cursor?.close()
        }

        
    }

    /**
     * Overwrites every column of the brand whose id equals brandId. When no row has that id,
     * nothing is written and no row is created, so new brands must go through insertBrand.
     */
    fun updateBrand(
        brandId: String, genericID: String, companyID: String, brandName: String, form: String,
        strength: String
    ) {
        val cv = ContentValues()
        // The id is set to its current value, so the row keeps its key.
        cv.put("id", brandId)
        cv.put("generic_id", genericID)
        cv.put("company_id", companyID)
        cv.put("name", brandName)
        cv.put("form", form)
        cv.put("strength", strength)
        database.update("brand", cv, "id =?", arrayOf(brandId))
    }

    /**
     * Renames the generic with this id; an unknown id changes nothing.
     */
    fun updateGeneric(genericID: String, genericName: String) {
        val cv = ContentValues()
        cv.put("id", genericID)
        cv.put("name", genericName)
        database.update("generic", cv, "id = ?", arrayOf(genericID))
    }

    /**
     * Renames the company with this id; an unknown id changes nothing.
     */
    fun updateCompany(companyID: String, companyName: String) {
        val cv = ContentValues()
        cv.put("id", companyID)
        cv.put("name", companyName)
        database.update("company", cv, "id=?", arrayOf(companyID))
    }
}
