package com.talrira.opsonineh.database.dbModels

/**
 * An id and name pair, used for both generics and companies. Both fields are nullable.
 */
class Datas(
    val id: String?,
    val name: String?
)
