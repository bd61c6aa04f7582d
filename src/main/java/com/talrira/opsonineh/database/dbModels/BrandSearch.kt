/*
 * Immutable brand search result combining brand, generic and company ids and names; every field is
 * nullable.
 */
package com.talrira.opsonineh.database.dbModels

class BrandSearch(
    val brandId: String?,

    val genericId: String?,

    val companyId: String?,

    val brandName: String?,

    val strength: String?,

    val form: String?,

    val genericName: String?,

    val companyName: String?
)
