/*
 * Holds an optional date and limit; both stay null until assigned.
 */
package com.talrira.opsonineh.networkflow.models.bodymodels

class CommonBodyModel {
    var date: String ? = null
    var limit: Int?=null
}
