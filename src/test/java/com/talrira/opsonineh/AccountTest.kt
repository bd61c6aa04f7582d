/*
 * Robolectric tests that start the app's activities, type into their fields and click their
 * buttons. Each test then checks the views, the values saved in prefs and, through Backend.post
 * logins, what the server holds for the same account. Tests that need a session begin with
 * loggedIn(); the others start from LoginActivity. Replies arrive asynchronously, so tests call
 * waitFor on a visible result before asserting. The log-out tests seed one local prescription with
 * DBInsert so that clearing can be checked with localRows. drawer and main-looper idling drive
 * navigation without real drawing.
 */
package com.talrira.opsonineh

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.core.view.GravityCompat
import com.google.android.material.navigation.NavigationView
import com.talrira.opsonineh.activities.LoginActivity
import com.talrira.opsonineh.activities.PrescribedDateActivity
import com.talrira.opsonineh.activities.ProfileActivity
import com.talrira.opsonineh.activities.RegistrationActivity
import com.talrira.opsonineh.backgroundFlow.DataDownloadService
import com.talrira.opsonineh.base.PrescriptionBase
import com.talrira.opsonineh.database.queries.DBInsert
import com.talrira.opsonineh.networkflow.api.apiService
import com.talrira.opsonineh.utils.getCurrentDate
import com.talrira.opsonineh.utils.getCurrentMonth
import com.talrira.opsonineh.utils.getCurrentYear
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageActivity
import kotlinx.android.synthetic.main.activity_login.*
import kotlinx.android.synthetic.main.activity_prescribed_date.*
import kotlinx.android.synthetic.main.activity_profile.*
import kotlinx.android.synthetic.main.activity_registration.*
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import java.util.Base64

/** Start, log in, forgot password, register, profile, log out, exit. */
class AccountTest : AppTest() {

    /**
     * Decoded once and reused both as the uploaded photo body and as the content of the picked
     * image file.
     */
    private val png = Base64.getDecoder().decode(
        "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==")

    /**
     * Takes the launcher activity from the package manager instead of naming it, so the start
     * tests check the activity the app actually launches. The cast holds because a launch intent
     * names an Activity class.
     */
    private fun launch(): Activity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        return start(Class.forName(intent.component!!.className) as Class<Activity>, intent)
    }

    /**
     * Fires a drawer menu item as if it were tapped, then runs queued main-looper work so that any
     * activity it starts is recorded before the caller checks.
     */
    private fun drawer(dash: PrescribedDateActivity, item: Int) {
        dash.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(item, 0)
        shadowOf(Looper.getMainLooper()).idle()
    }

    // ---- 1 start ----

    @Test
    fun startShowsTheLoginScreenInsideTheApplication() {
        // The Application must be PrescriptionBase and must already have set its shared context,
        // because top-level AppUtils values read it when they first load.
        assertTrue(app is PrescriptionBase)
        assertEquals(app, PrescriptionBase.context)
        val login = launch() as LoginActivity
        // With no stored login, the login screen stays open and its button shows.
        assertEquals(View.VISIBLE, login.btn_login.visibility)
        assertFalse(login.isFinishing)
        assertEquals(baseUrl, prefs.baseUrl)
    }

    @Test
    fun aStoredLoginGoesStraightToTheDashboard() {
        loggedIn()
        val login = launch()
        // With a stored login, the launch activity finishes itself at once and hands over to the
        // dashboard.
        assertTrue(login.isFinishing)
        next(login, PrescribedDateActivity::class.java)
    }

    // ---- 2 log in ----

    @Test
    fun logInStoresTheAccountAndOpensTheDashboard() {
        // A photo is uploaded for the new account first, so the login reply carries a non-empty
        // photo link that the app must store.
        val account = Backend.newAccount()
        val photo = MultipartBody.Part.createFormData("photo", "me.png",
            RequestBody.create(MediaType.parse("image/png"), png))
        val link = apiService.uploadProfilePic("Bearer ${account["api_token"].asString}", photo).execute()
        assertEquals(200, link.code())

        val login = start(LoginActivity::class.java)
        login.et_email.setText(account["email"].asString)
        login.et_password.setText("secret12")
        login.btn_login.performClick()
        // The click only starts the request, so the checks wait until the reply has marked the
        // user as logged in.
        waitFor("login") { prefs.isLoggedIn }
        assertTrue(prefs.loggedInNow) // the dashboard then starts the first download
        next(login, PrescribedDateActivity::class.java)
        // A second backend login supplies the reference id and photo link to compare with what the
        // app saved.
        val stored = Backend.post("login", mapOf("email" to account["email"].asString, "password" to "secret12"))
        assertTrue(prefs.authToken.isNotEmpty())
        assertEquals(stored["id"].asString, prefs.userID)
        assertEquals("Dr. Rahim", prefs.name)
        assertEquals(account["email"].asString, prefs.email)
        assertEquals("MBBS", prefs.details)
        assertEquals("01711000000", prefs.userPhone)
        assertEquals("Medical Officer", prefs.designation)
        assertEquals("City Clinic", prefs.institution)
        assertEquals("A-1234", prefs.bmdcNo)
        assertTrue(stored["photo"].asString.isNotEmpty())
        assertEquals(stored["photo"].asString, prefs.profilePhotoLink)
        // The session token the app got works on the backend.
        assertEquals("true", Backend.post("profile", mapOf<String, Any?>(), prefs.authToken)["success"].asString)
    }

    @Test
    fun aWrongPasswordToastsTheServersMessageAndShowsTheButtonAgain() {
        val account = Backend.newAccount()
        val login = start(LoginActivity::class.java)
        login.et_email.setText(account["email"].asString)
        login.et_password.setText("wrong-password")
        login.btn_login.performClick()
        // The button hides while the request is in flight and must come back once the failure
        // toast has shown.
        assertEquals(View.GONE, login.btn_login.visibility)
        waitFor("login reply") { ShadowToast.getTextOfLatestToast() != null }
        // The toast shows the server's message unchanged.
        assertEquals("These credentials do not match our records.", ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, login.btn_login.visibility)
        assertEquals(View.GONE, login.progress_login.visibility)
        assertFalse(prefs.isLoggedIn)
        // No activity starts, so a failed login leaves the user on this screen.
        assertNull(shadowOf(login).nextStartedActivity)
    }

    @Test
    fun anEmptyEmailIsMarkedAndNothingIsSent() {
        val login = start(LoginActivity::class.java)
        login.et_password.setText("secret12")
        login.btn_login.performClick()
        // Validation runs before any request: the empty field gets an error and the button never
        // hides.
        assertNotNull(login.et_email.error)
        assertEquals(View.VISIBLE, login.btn_login.visibility)
        assertEquals(View.GONE, login.progress_login.visibility)
    }

    // ---- 3 forgot password ----

    @Test
    fun forgotPasswordOpensTheResetPage() {
        val login = start(LoginActivity::class.java)
        val link = ArrayList<View>()
        // The link is found by its visible text, so changing that text breaks this lookup, and
        // single() fails if more than one view matches.
        login.window.decorView.findViewsWithText(link, "Forgot password?", View.FIND_VIEWS_WITH_TEXT)
        link.single().performClick()
        val intent = shadowOf(login).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("http://203.0.113.10/ehealth/public/password/reset", intent.dataString)
    }

    // ---- 4 register ----

    private fun openRegistration(): RegistrationActivity {
        val login = start(LoginActivity::class.java)
        login.ll_toSignUp.performClick()
        // Going to sign up finishes the login screen instead of stacking the new screen over it.
        assertTrue(login.isFinishing)
        return next(login, RegistrationActivity::class.java)
    }

    /**
     * Fills every registration field with valid values. Each default can be overridden to make
     * exactly one field fail.
     */
    private fun RegistrationActivity.fill(email: String, phone: String = "01811000000",
                                          password: String = "secret12", confirm: String = password) {
        et_name_registration.setText("karim")
        et_u_bmdc.setText("B-77")
        et_details.setText("MBBS, FCPS")
        et_u_phone.setText(phone)
        et_email_registration.setText(email)
        et_u_institute.setText("dhaka medical")
        et_u_designation.setText("consultant")
        et_password_registration.setText(password)
        et_password_confirm.setText(confirm)
    }

    @Test
    fun registerStoresTheProfileAndShowsTheApprovalDialog() {
        val reg = openRegistration()
        val email = "new${System.nanoTime()}@example.com"
        reg.fill(email)
        reg.btn_sign_up.performClick()
        // Success shows as the approval dialog, so the test waits for that dialog before reading
        // prefs.
        waitFor("registration") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        // Registration stores the name capitalized with a title prefix and capitalizes designation
        // and institution, while details, phone and bmdc are kept as typed. The backend login
        // below confirms the server holds the same name.
        assertEquals("Dr. Karim", prefs.name)
        assertEquals(email, prefs.email)
        assertEquals("01811000000", prefs.userPhone)
        assertEquals("Consultant", prefs.designation)
        assertEquals("Dhaka medical", prefs.institution)
        assertEquals("MBBS, FCPS", prefs.details)
        assertEquals("B-77", prefs.bmdcNo)
        assertTrue(prefs.authToken.isNotEmpty())
        val login = Backend.post("login", mapOf("email" to email, "password" to "secret12"))
        assertEquals(login["id"].asString, prefs.userID)
        assertEquals("Dr. Karim", login["name"].asString)

        // Confirming the dialog dismisses it and empties all nine form fields.
        dialog.findViewById<Button>(R.id.btn_ok_app).performClick()
        assertFalse(dialog.isShowing)
        listOf(reg.et_name_registration, reg.et_email_registration, reg.et_u_phone, reg.et_password_registration,
            reg.et_password_confirm, reg.et_u_bmdc, reg.et_details, reg.et_u_institute, reg.et_u_designation)
            .forEach { assertEquals("", it.text.toString()) }
    }

    @Test
    fun aShortPhoneABadEmailOrPasswordsThatDifferMarkTheirFieldAndSendNothing() {
        val reg = openRegistration()
        // Clicks sign up and checks that the field was refused locally, then clears its error so
        // the next case starts clean.
        fun refused(field: EditText) {
            reg.btn_sign_up.performClick()
            assertNotNull(field.error)
            assertEquals(View.VISIBLE, reg.btn_sign_up.visibility)
            assertEquals(View.GONE, reg.progress_registration.visibility)
            field.error = null
        }
        // This phone has ten digits, against eleven in the valid default. fill resets every field,
        // so each case carries only one bad input.
        reg.fill("a@example.com", phone = "0181100000")
        refused(reg.et_u_phone)
        reg.fill("not-an-email")
        refused(reg.et_email_registration)
        reg.fill("a@example.com", confirm = "secret13")
        refused(reg.et_password_confirm)
    }

    @Test
    fun anEmailAlreadyTakenMarksTheEmailField() {
        val account = Backend.newAccount()
        val reg = openRegistration()
        reg.fill(account["email"].asString)
        reg.btn_sign_up.performClick()
        // The server's field error lands on the email field and a fixed toast explains it. No
        // approval dialog appears, because registration did not succeed.
        waitFor("registration error") { reg.et_email_registration.error != null }
        assertEquals("The email has already been taken", reg.et_email_registration.error.toString())
        assertEquals("Your email is already taken, Please try with different email", ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, reg.btn_sign_up.visibility)
        assertNull(ShadowDialog.getLatestDialog())
    }

    // ---- 14 profile ----

    private fun openProfile(): Pair<PrescribedDateActivity, ProfileActivity> {
        loggedIn()
        // Known profile values are put in prefs before the dashboard starts, so the profile
        // screen's fields can be checked against them.
        prefs.userPhone = "01711000000"
        prefs.designation = "Medical Officer"
        prefs.institution = "City Clinic"
        prefs.details = "MBBS"
        prefs.bmdcNo = "A-1234"
        val dash = start(PrescribedDateActivity::class.java)
        drawer(dash, R.id.profile_nav)
        // The drawer's profile item starts ProfileActivity from the dashboard. Both are returned.
        return dash to next(dash, ProfileActivity::class.java)
    }

    @Test
    fun profileShowsTheStoredProfileAndUpdateSendsIt() {
        val (_, profile) = openProfile()
        assertEquals(prefs.name, profile.tv_u_name.text.toString())
        assertEquals(prefs.email, profile.tv_u_email.text.toString())
        assertEquals("01711000000", profile.tv_u_phone.text.toString())
        assertEquals("MBBS", profile.tv_u_details.text.toString())
        assertEquals("City Clinic", profile.tv_u_institute.text.toString())
        assertEquals("Medical Officer", profile.tv_u_designation.text.toString())
        assertEquals("A-1234", profile.et_u_bmdc_pro.text.toString())

        // Edits are capitalized and prefixed the same way as at registration. A successful update
        // finishes the profile screen and returns to the dashboard.
        profile.tv_u_name.setText("karim uddin")
        profile.tv_u_phone.setText("01999000000")
        profile.tv_u_designation.setText("consultant")
        profile.btn_update.performClick()
        waitFor("profile update") { profile.isFinishing }
        next(profile, PrescribedDateActivity::class.java)
        assertEquals("Dr. Karim uddin", prefs.name)
        assertEquals("01999000000", prefs.userPhone)
        assertEquals("Consultant", prefs.designation)
        // A fresh backend login shows that the server kept the edited values, not just the local
        // prefs.
        val server = Backend.post("login", mapOf("email" to prefs.email, "password" to "secret12"))
        assertEquals("Dr. Karim uddin", server["name"].asString)
        assertEquals("01999000000", server["phone"].asString)
        assertEquals("Consultant", server["designation"].asString)
    }

    @Test
    fun aShortPhoneIsRefusedOnTheProfile() {
        val (_, profile) = openProfile()
        // Seven digits fails locally: the error shows, the screen stays open and the stored phone
        // is unchanged.
        profile.tv_u_phone.setText("0199900")
        profile.btn_update.performClick()
        assertNotNull(profile.tv_u_phone.error)
        assertEquals(View.VISIBLE, profile.btn_update.visibility)
        assertFalse(profile.isFinishing)
        assertEquals("01711000000", prefs.userPhone)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the picture is decoded from its file
    fun aPickedPhotoIsUploadedShownAndKept() {
        val (_, profile) = openProfile()
        // Tapping the picture opens the crop screen for a result, using the crop library's request
        // code.
        profile.rl_profile_pic.performClick()
        val pick = shadowOf(profile).nextStartedActivityForResult
        assertEquals(CropImageActivity::class.java.name, pick.intent.component?.className)
        assertEquals(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, pick.requestCode)

        // The crop result is imitated by writing the photo bytes to a cache file and returning its
        // uri, as the crop screen would.
        val file = File(profile.cacheDir, "picked_image_1.png").apply { writeBytes(png) }
        val before = profile.iv_user_pic.drawable
        shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK,
            Intent().putExtra(CropImage.EXTRA_RESULT_URI, Uri.fromFile(file)))
        // Progress shows during the upload. Once the uri is saved, it hides and the picture view
        // holds a new drawable object.
        assertEquals(View.VISIBLE, profile.progress.visibility)
        waitFor("photo upload") { prefs.profileImageUri != "" }
        assertEquals(Uri.fromFile(file).toString(), prefs.profileImageUri)
        assertEquals(View.VISIBLE, profile.iv_user_pic.visibility)
        assertEquals(View.GONE, profile.progress.visibility)
        assertTrue(before !== profile.iv_user_pic.drawable)
        val server = Backend.post("login", mapOf("email" to prefs.email, "password" to "secret12"))
        assertTrue(server["photo"].asString.isNotEmpty())
    }

    // ---- 15 log out ----

    private fun dashboardWithAPrescription(): PrescribedDateActivity {
        loggedIn()
        // Seeds one prescription for today, owned by the logged-in user, so the log-out tests can
        // check whether local rows are wiped.
        DBInsert(app).apply { open() }.run {
            insertPrescription(1, "Karim", "01711000001", "40", "1", "fever", "", getCurrentDate(),
                prefs.userID, "", 1, "70", getCurrentMonth() + " " + getCurrentYear())
            close()
        }
        return start(PrescribedDateActivity::class.java)
    }

    @Test
    fun logOutWaitsForTheSyncThenClearsEverythingAndOpensLogin() {
        val dash = dashboardWithAPrescription()
        prefs.isSyncCompleted = true
        // Log out first clears the sync flag and starts the download service. No login screen
        // opens until that service has run.
        drawer(dash, R.id.log_out_nav)
        assertFalse(prefs.isSyncCompleted)
        waitFor("sync restarted") { shadowOf(app as Application).peekNextStartedService() != null }
        assertEquals(DataDownloadService::class.java.name,
            shadowOf(app as Application).peekNextStartedService().component?.className)
        assertNull(shadowOf(dash).peekNextStartedActivity())
        // Running the started service lets the sync finish. Log out only continues after that,
        // which is why this wait allows 30.
        runStartedService()
        waitFor("log out", 30) { shadowOf(dash).peekNextStartedActivity() != null }
        next(dash, LoginActivity::class.java)
        assertTrue(dash.isFinishing)
        // Once log out completes, the session prefs are emptied and the local prescriptions are
        // deleted.
        assertFalse(prefs.isLoggedIn)
        assertEquals("", prefs.authToken)
        assertEquals("", prefs.userID)
        assertEquals(0, localRows("select * from prescriptions").size)
    }

    @Test
    fun logOutOfflineToastsAndKeepsEverything() {
        val dash = dashboardWithAPrescription()
        prefs.isSyncCompleted = true
        offline()
        // When offline, log out is refused with a toast before anything changes: no dialog opens,
        // and the flags, the token and the seeded row all remain.
        drawer(dash, R.id.log_out_nav)
        assertEquals("Internet connection needed to log out", ShadowToast.getTextOfLatestToast())
        assertNull(ShadowDialog.getLatestDialog())
        assertTrue(prefs.isSyncCompleted)
        assertTrue(prefs.isLoggedIn)
        assertTrue(prefs.authToken.isNotEmpty())
        assertEquals(1, localRows("select * from prescriptions").size)
    }

    // ---- 16 exit ----

    @Test
    fun backClosesTheDrawerFirstThenAsksAndYesEndsTheApp() {
        loggedIn()
        val dash = start(PrescribedDateActivity::class.java)
        // The drawer slides as it is drawn; Robolectric doesn't draw, so its scroll is run here.
        fun settle() {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            dash.layout_drawer.computeScroll()
            shadowOf(Looper.getMainLooper()).idle()
        }
        // The menu icon opens the drawer, and settle lets its slide finish before the check.
        dash.iv_menu.performClick()
        settle()
        assertTrue(dash.layout_drawer.isDrawerOpen(GravityCompat.START))
        // The first back press only closes the open drawer, without asking or finishing.
        dash.onBackPressed()
        settle()
        assertFalse(dash.layout_drawer.isDrawerOpen(GravityCompat.START))
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertFalse(dash.isFinishing)

        // With the drawer closed, back shows the confirm dialog, and its positive button finishes
        // the dashboard.
        dash.onBackPressed()
        val popup = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(popup.isShowing)
        popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(dash.isFinishing)
    }
}
