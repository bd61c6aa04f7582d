/*
 * Holds a single optional date string that stays null until set.
 */
package com.talrira.opsonineh.networkflow.models.bodymodels

class PrescriptionBody {
    var date: String?=null
}
