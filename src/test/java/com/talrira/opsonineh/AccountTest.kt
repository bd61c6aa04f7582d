package com.talrira.opsonineh

import android.view.View
import android.widget.EditText
import com.talrira.opsonineh.activities.LoginActivity
import com.talrira.opsonineh.activities.PrescribedDateActivity
import org.junit.Assert.assertEquals
import org.junit.Test

class AccountTest : AppTest() {

    @Test
    fun logInStoresTheAccountAndOpensTheDashboard() {
        val account = Backend.newAccount()
        val login = start(LoginActivity::class.java)
        login.findViewById<EditText>(R.id.et_email).setText(account["email"].asString)
        login.findViewById<EditText>(R.id.et_password).setText("secret12")
        login.findViewById<View>(R.id.btn_login).performClick()
        waitFor("login") { prefs.isLoggedIn }
        assertEquals(account["id"].asString, prefs.userID)
        next(login, PrescribedDateActivity::class.java)
    }
}
