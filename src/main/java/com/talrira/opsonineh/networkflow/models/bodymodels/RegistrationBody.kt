package com.talrira.opsonineh.networkflow.models.bodymodels

/**
 * Fields start null and are filled by RegistrationActivity before the call.
 */
class RegistrationBody {
    var name: String? = null
    var email: String? = null
    var password: String? = null
    var password_confirmation: String? = null
    var phone: String? = null
    var details: String? = null
    var designation: String? = null
    var organization: String? = null
    var bmdc: String? = null
}
