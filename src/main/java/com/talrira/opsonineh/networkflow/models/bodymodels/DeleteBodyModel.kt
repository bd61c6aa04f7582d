package com.talrira.opsonineh.networkflow.models.bodymodels

/**
 * Holds only the id of the prescription to delete.
 */
class DeleteBodyModel {
    var id: Int? = null
}
