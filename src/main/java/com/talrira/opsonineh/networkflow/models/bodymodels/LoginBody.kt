package com.talrira.opsonineh.networkflow.models.bodymodels

/**
 * Fields start null and are filled by LoginActivity before the call.
 */
class LoginBody {
    var email: String? = null
    var password: String? = null
}
