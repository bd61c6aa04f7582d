package com.talrira.opsonineh.networkflow.models.bodymodels

/**
 * Fields start null and are filled by ProfileActivity before the call.
 */
class UpdateProfileBodyModel {
    var name: String? = null
    var email: String? = null
    var phone: String? = null
    var details: String? = null
    var designation: String? = null
    var organization: String? = null
    var bmdc: String? = null
}
