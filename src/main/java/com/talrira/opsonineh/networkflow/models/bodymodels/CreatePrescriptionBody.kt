package com.talrira.opsonineh.networkflow.models.bodymodels

/**
 * Fields start null and are filled from the prescription form before use.
 */
class CreatePrescriptionBody {
    var name: String? = null
    var phone: String? = null
    var age: String? = null
    var sex: String? = null
    var cc: String? = null
    var investigation: String? = null
    var date: String? = null
    var weight: String? = null
}
