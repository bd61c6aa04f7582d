/*
 * Collects the sign-up form, checks its fields in a fixed order, fills a RegistrationBody and
 * sends it through WebService. A reply whose success is the string "true" stores the account data
 * in PrefManager and shows an approval dialog. Any other reply or a request error sends the same
 * body to a second call that reports why registration failed. While a request runs, the progress
 * bar replaces the sign-up button, and each callback path brings the button back.
 */
package com.talrira.opsonineh.activities

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.talrira.opsonineh.R
import com.talrira.opsonineh.networkflow.api.WebService
import com.talrira.opsonineh.networkflow.models.bodymodels.RegistrationBody
import com.talrira.opsonineh.utils.isValidEmail
import com.talrira.opsonineh.utils.printLog
import com.talrira.opsonineh.utils.showToastLong
import com.talrira.opsonineh.utils.PrefManager
import com.soumik.android.validator.Validator
import kotlinx.android.synthetic.main.activity_registration.*

class RegistrationActivity : AppCompatActivity() {

    // Used as the log tag in the printLog call inside register.
    val tag = RegistrationActivity::class.java.simpleName


    // Created once in onCreate and reused; each valid submission overwrites all nine fields before
    // sending.
    private lateinit var registrationBody: RegistrationBody
    private lateinit var prefManager: PrefManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The status bar colour setter needs API 21, so older devices keep the theme colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = Color.WHITE
        }
        setContentView(R.layout.activity_registration)

        // Both lateinit fields are assigned before any click listener is set, so no click can
        // reach them unassigned.
        prefManager = PrefManager(this)
        registrationBody = RegistrationBody()

        toolbar.setOnClickListener {
            startActivity(Intent(this@RegistrationActivity, LoginActivity::class.java))
            finish()
        }

        btn_sign_up.setOnClickListener {
            validateFields()
        }
    }

    private fun validateFields() {
        // The nine inputs are split over two calls joined with &&, so when the first group fails
        // the second group is never checked and shows no errors.
        if (Validator.validateInputFields(
                et_name_registration,
                et_u_bmdc,
                et_details,
                et_u_phone,
                et_email_registration
            ) &&
            Validator.validateInputFields(
                et_u_institute,
                et_u_designation,
                et_password_registration,
                et_password_confirm
            )
        ) {
            // The checks stop at the first failure, so only one error shows per tap. For example,
            // a 10-character phone with mismatched passwords flags only the phone. The length
            // counts characters, not digits.
            if (et_u_phone.text.toString().length < 11) {
                et_u_phone.error = "Phone number must contain at least 11 digits"
            } else if (!et_email_registration.text.toString().isValidEmail()) {
                et_email_registration.error = "Please provide valid email address"
            } else if (et_password_registration.text.toString() != et_password_confirm.text.toString()) {
                et_password_confirm.error = "Password doesn't matches"
            } else if (et_password_registration.text.toString().length < 6) {
                et_password_registration.error = "Password must contain at least 6 digits"
            } else {
                registrationBody.details = et_details.text.toString()
                registrationBody.email = et_email_registration.text.toString()
                // capitalize only uppercases the first character, so "abc def" becomes "Dr. Abc
                // def".
                registrationBody.name = "Dr. " + et_name_registration.text.toString().capitalize()
                registrationBody.password = et_password_registration.text.toString()
                registrationBody.password_confirmation = et_password_confirm.text.toString()
                registrationBody.phone = et_u_phone.text.toString()
                registrationBody.designation = et_u_designation.text.toString().capitalize()
                registrationBody.organization = et_u_institute.text.toString().capitalize()
                registrationBody.bmdc = et_u_bmdc.text.toString()

                // Hiding the button while the request is in flight stops another tap from sending
                // a second request.
                progress_registration.visibility = View.VISIBLE
                btn_sign_up.visibility = View.GONE
                register(registrationBody)
            }
        }
    }

    private fun register(registrationBody: RegistrationBody) {
        // success is compared as a string, so a null registration or any value other than "true"
        // falls to the else branch and registerError.
        WebService.callRegistration(registrationBody) { registration, error ->
            if (error == null) {
                if (registration?.success == "true") {
                    progress_registration.visibility = View.GONE
                    btn_sign_up.visibility = View.VISIBLE
                    prefManager.details = registration.details
                    // These values were all assigned in validateFields just before register ran,
                    // so the !! calls see non-null strings. The stored name keeps the "Dr. "
                    // prefix.
                    prefManager.name = registrationBody.name!!
                    prefManager.email = registrationBody.email!!
                    prefManager.authToken = registration.apiToken
                    prefManager.userID = registration.id.toString()
                    // These are read from the form, not from the body. The form is only cleared
                    // when the dialog's button is tapped, so the values match what was sent unless
                    // edited in between.
                    prefManager.userPhone = et_u_phone.text.toString()
                    prefManager.institution = et_u_institute.text.toString().capitalize()
                    prefManager.designation = et_u_designation.text.toString().capitalize()
                    prefManager.details = et_details.text.toString()
                    prefManager.bmdcNo = registrationBody.bmdc!!
                    // Nothing navigates away here; the user stays on this screen with the dialog
                    // on top.
                    showApprovalNeededDialog(this)
                } else {
                    progress_registration.visibility = View.GONE
                    btn_sign_up.visibility = View.VISIBLE
                    printLog(tag, "Success is ${registration?.success}")
                    // The button is already visible again, so the second request runs without the
                    // progress bar.
                    registerError(registrationBody)
                }
            } else {
                progress_registration.visibility = View.GONE
                btn_sign_up.visibility = View.VISIBLE
                registerError(registrationBody)
            }
        }
    }

    private fun goHome() {
        startActivity(Intent(this, PrescribedDateActivity::class.java))
        finish()
    }

    private fun registerError(bodyError: RegistrationBody) {
        // A request error is shown directly as a toast. A reply is acted on only when success is
        // "false"; any other value shows nothing.
        WebService.callRegistrationError(bodyError) { registrationError, error ->
            if (error != null) {
                progress_registration.visibility = View.GONE
                btn_sign_up.visibility = View.VISIBLE

                showToastLong(this, error)
            } else {
                if (registrationError?.success == "false") {
                    try {
                        // A null message or email list (a reply refusing other fields) throws
                        // NullPointerException here, and the catch below says the registration
                        // failed, without blaming the email.
                        val emailErr = if (registrationError.message.email[0] == null) "" else "The email has already been taken"
                        printLog(tag, "Email: $emailErr")
                        // An empty emailErr means the first email entry was null, so neither the
                        // field error nor the toast appears.
                        if (emailErr != "") {
                            et_email_registration?.error = emailErr
                            showToastLong(
                                this,
                                "Your email is already taken, " +
                                        "Please try with different email"
                            )
                        }
                    } catch (e: NullPointerException) {
                        e.printStackTrace()
                        showToastLong(
                            this,
                            "Registration failed, " +
                                    "Please check your details and try again"
                        )
                    }
                }
            }
        }
    }

    /**
     * function to show dialog telling that admin approval is needed
     * @param context : Context
     */
    private fun showApprovalNeededDialog(context: Context) {

        // The transparent window background lets the layout draw its own shape. Because the dialog
        // is cancelable, back or an outside tap closes it without clearing the form.
        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(true)
        val window = dialog.window
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setContentView(R.layout.dialog_approval)
        val tv_approval = dialog.findViewById<TextView>(R.id.tv_title_approve)
        val tv_des = dialog.findViewById<TextView>(R.id.tv_sub_title_approve)
        val btn_done: Button = dialog.findViewById(R.id.btn_ok_app)
        tv_approval.text = "Approval Needed"
        tv_des.text =
            "Congratulations!! You are successfully registered. " +
                    "Please wait for admin approval and login to start using the app."
        // Only this button clears the nine inputs; the stored PrefManager values stay as they are.
        btn_done.setOnClickListener {
            et_name_registration.setText("")
            et_email_registration.setText("")
            et_password_registration.setText("")
            et_password_confirm.setText("")
            et_u_phone.setText("")
            et_u_designation.setText("")
            et_u_institute.setText("")
            et_details.setText("")
            et_u_bmdc.setText("")
            dialog.dismiss()
        }
        dialog.show()
    }

    // Every menu item, including the up arrow, returns to LoginActivity. The super result is still
    // returned while the activity finishes.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
        return super.onOptionsItemSelected(item)
    }
}
