package com.talrira.opsonineh.database.dbModels

/**
 * One generic from a name search: its id and name, both nullable.
 */
class GenericSearch(
    val id: String?,
    val name: String?
)
