// Stand-in for the form validator library's com.soumik.android.validator.Validator, as the app's
// activities call it: checks EditText contents and marks each failing field with editText.error.
package com.soumik.android.validator

import android.util.Patterns
import android.widget.EditText

object Validator {

    /** True when every field holds some non-blank text; each empty field gets an error. */
    fun validateInputFields(vararg fields: EditText): Boolean {
        var firstEmpty: EditText? = null
        for (field in fields) {
            if (field.text.toString().trim().isEmpty()) {
                field.error = "This field is required"
                if (firstEmpty == null) firstEmpty = field
            }
        }
        firstEmpty?.requestFocus()
        return firstEmpty == null
    }

    /**
     * True when email holds a valid e-mail address and password has at least minLength
     * characters; a failing field gets an error.
     */
    fun validateEmailandPassword(email: EditText, password: EditText, minLength: Int): Boolean {
        var valid = true
        val address = email.text.toString().trim()
        if (address.isEmpty()) {
            email.error = "Please enter your email address"
            valid = false
        } else if (!Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
            email.error = "Please enter a valid email address"
            valid = false
        }
        val secret = password.text.toString()
        if (secret.isEmpty()) {
            password.error = "Please enter your password"
            valid = false
        } else if (secret.length < minLength) {
            password.error = "Password must contain at least $minLength characters"
            valid = false
        }
        return valid
    }
}
