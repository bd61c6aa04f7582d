/*
 * Signs a user in. On creation it loads the server base address from Firebase Remote Config into
 * PrefManager, and it jumps straight to PrescribedDateActivity when a session is already stored.
 * The login button validates the email and password fields, hides itself behind a progress
 * indicator and sends a LoginBody through WebService.callLogin. A successful reply has its token
 * and profile fields written to PrefManager before moving on. Any other reply or error restores
 * the button and shows a toast.
 */
package com.talrira.opsonineh.activities

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.talrira.opsonineh.R
import com.talrira.opsonineh.networkflow.api.WebService
import com.talrira.opsonineh.networkflow.models.bodymodels.LoginBody
import com.talrira.opsonineh.utils.PrefManager
import com.talrira.opsonineh.utils.showToast
import com.talrira.opsonineh.utils.showToastLong
import com.soumik.android.validator.Validator
import kotlinx.android.synthetic.main.activity_login.*

class LoginActivity : AppCompatActivity() {

    // Persistent store, read for the session flag and written with the base address and the
    // profile after login.
    private lateinit var prefManager: PrefManager
    // Reused request object whose email and password are overwritten on every validated submit.
    private lateinit var loginBody: LoginBody
    private lateinit var firebaseRemoteConfig: FirebaseRemoteConfig

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = Color.WHITE
        }

        setContentView(R.layout.activity_login)
        prefManager = PrefManager(this)
        loginBody = LoginBody()

        // Remote config is set up before the logged-in check, so the base address is refreshed
        // even when goHome follows.
        initRemoteConfig()

        // goHome finishes this activity, but the rest of onCreate still runs, so the click
        // listeners below are attached anyway.
        if (prefManager.isLoggedIn)
            goHome()

        btn_login.setOnClickListener { validateLoginFields() }
        ll_toSignUp.setOnClickListener {
            startActivity(Intent(this, RegistrationActivity::class.java))
            // Finishing here means pressing back from registration does not return to this screen.
            finish()
        }
    }


    private fun initRemoteConfig() {

        firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()

        val settings: FirebaseRemoteConfigSettings = FirebaseRemoteConfigSettings.Builder()
            .setDeveloperModeEnabled(false)
            .build()

        firebaseRemoteConfig.setConfigSettings(settings)
        firebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults)

        // Cache lifetime in seconds (one hour), so a fetch within that window is served from
        // cached values; zero forces a network fetch when developer mode is reported on.
        var cacheExpiration: Long = 3600
        if (firebaseRemoteConfig.info.configSettings.isDeveloperModeEnabled) {
            cacheExpiration = 0
        }

        firebaseRemoteConfig.fetch(cacheExpiration).addOnCompleteListener(this) { task ->
            if (task.isSuccessful) {
                Log.e("fcm", "firebase fetch succeeded")
                // Activation makes the fetched values visible to getString; without it the read
                // below would still return the older ones.
                firebaseRemoteConfig.activateFetched()
                prefManager.baseUrl = firebaseRemoteConfig.getString("BASE_URL")
            } else {
                Log.e("fcm", "firebase fetch failed")
            }
        }

        // Runs before the asynchronous fetch callback, so it stores the bundled default or the
        // last activated value; the callback overwrites it when a fetch succeeds.
        prefManager.baseUrl = firebaseRemoteConfig.getString("BASE_URL")
        Log.d("REMOTE", "Base: " + prefManager.baseUrl + " >>> " +
                "Firebase: " + firebaseRemoteConfig.getString("BASE_URL"))

    }


    private fun goHome() {
        val intent = Intent(this, PrescribedDateActivity::class.java)
        startActivity(intent)
        finish()
    }

    private fun validateLoginFields() {

        // Nothing is sent unless the Validator accepts both fields.
        if (Validator.validateEmailandPassword(et_email, et_password, 6)) {
            loginBody.email = et_email.text.toString()
            loginBody.password = et_password.text.toString()

            // Hiding the button while the request is in flight keeps it from being submitted
            // twice; each branch of login's callback shows it again.
            progress_login.visibility = View.VISIBLE
            btn_login.visibility = View.GONE

            login(loginBody)
        }
    }

    private fun login(loginBody: LoginBody) {
        WebService.callLogin(loginBody) { login, error ->
            if (error == null) {
                // success is compared as the text "true", so any other value, including null,
                // counts as a rejection and shows the server message.
                if (login?.success == "true") {
                    progress_login.visibility = View.GONE
                    btn_login.visibility = View.VISIBLE

                    prefManager.authToken = login?.apiToken ?: ""
                    prefManager.details = login?.details ?: ""
                    prefManager.email = loginBody.email ?: ""
                    // If id is null this stores the text "null", not an empty string.
                    prefManager.userID = login?.id.toString()
                    prefManager.name = login?.name ?: ""
                    // A failure here is only reported by a toast; the remaining fields are still
                    // saved and the user is still sent home.
                    try {
                        prefManager.userPhone = login?.phone ?: ""
                        prefManager.designation = login?.designation ?: ""
                        prefManager.institution = login?.organization ?: ""
                        prefManager.bmdcNo = login?.bmdc ?: ""
                    } catch (e: Exception) {
                        showToast(this@LoginActivity,"Login failed due to failure in credential matching")
                        Log.d("Login", "Exception in saving: " + e.localizedMessage)
                    }
                    prefManager.profilePhotoLink = login?.photo ?: ""
                    // Both flags are set last, after the profile fields are stored, so onCreate's
                    // check can skip the form on the next start.
                    prefManager.loggedInNow = true
                    prefManager.isLoggedIn = true
                    goHome()
                }
                else {
                    progress_login.visibility = View.GONE
                    btn_login.visibility = View.VISIBLE
                    showToastLong(this@LoginActivity,login?.message.toString())
                }
            } else {
                progress_login.visibility = View.GONE
                btn_login.visibility = View.VISIBLE
                showToastLong(this@LoginActivity,error)
            }
        }
    }

    // Public with a View parameter, the signature an XML onClick attribute needs; it opens the
    // reset page in an external app.
    fun onForgetPasswordClicked(view: View) {
        try {
            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("http://203.0.113.10/ehealth/public/password/reset")
            )
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        } catch (e: Exception) {
            // Reached when no app can open the link or the start fails, so the user gets a toast
            // instead of a crash.
            e.printStackTrace()
            showToast(this,"Link is not working")
        }
    }
}
