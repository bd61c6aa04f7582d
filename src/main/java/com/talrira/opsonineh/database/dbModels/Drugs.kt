/*
 * Immutable drug entry holding ids, names, form, strength, dose, duration and instruction; each
 * field may be null.
 */
package com.talrira.opsonineh.database.dbModels

class Drugs(

    val ID: Int?,
    val brandId: String?,
    val genericId: String?,
    val companyId: String?,
    val brandName: String?,
    val strength: String?,
    val form: String?,
    val dose: String?,
    val duration: String?,
    val instruction: String?,
    val genericName: String?

)
