/*
 * Shows and edits the signed-in user's profile. onCreate fills the fields from PrefManager and
 * wires the buttons. The update button runs validateFields, then updateProfile, which sends the
 * form through WebService; on success it writes the values back to PrefManager and moves on to
 * PrescribedDateActivity. Tapping the picture opens a crop screen, and its result comes back in
 * onActivityResult, which passes the cropped file to uploadImage for a multipart upload. Each
 * network call shows a progress view in place of its button or image, and every callback branch
 * restores them.
 */
package com.talrira.opsonineh.activities

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.talrira.opsonineh.R
import com.talrira.opsonineh.networkflow.api.WebService
import com.talrira.opsonineh.networkflow.api.apiService
import com.talrira.opsonineh.networkflow.models.bodymodels.UpdateProfileBodyModel
import com.talrira.opsonineh.networkflow.models.responses.ResponseUpdateProfile
import com.talrira.opsonineh.utils.PrefManager
import com.talrira.opsonineh.utils.isConnect
import com.talrira.opsonineh.utils.printLog
import com.talrira.opsonineh.utils.showToast
import com.soumik.android.validator.Validator
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import kotlinx.android.synthetic.main.activity_profile.*
import java.io.File
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ProfileActivity : AppCompatActivity() {

    private val tag = "Profile"
    /**
     * URI of the last cropped image. It is set only in onActivityResult and handed to uploadImage
     * together with imagePath.
     */
    private var imageUri: Uri? = null
    private var imagePath: String? = null

    private lateinit var prefManager: PrefManager
    /**
     * One body object reused for every update. updateProfile fills all its fields before sending,
     * and the success callback reads them back with !!. Those reads rely on each field having just
     * been assigned a String.
     */
    private lateinit var updateProfileBodyModel: UpdateProfileBodyModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // statusBarColor exists only from API 21 (Lollipop), so older devices keep their default
        // colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = Color.WHITE
        }
        setContentView(R.layout.activity_profile)

        prefManager = PrefManager(this)

        updateProfileBodyModel = UpdateProfileBodyModel()

        iv_back_profile.setOnClickListener {
            onBackPressed()
            finish()
        }

        rl_profile_pic.setOnClickListener {

            // Picking an image starts an upload straight away in onActivityResult, so the picker
            // is only opened while a network is available.
            if (isConnect(this)) {

                launchImagePicker()

            } else {
                showToast(this, "You must connect to network to change profile pic")
            }
        }

        // Each field is filled only when its stored value is non-empty; otherwise the layout's own
        // text or hint stays.
        if (prefManager.name != "") {
            tv_u_name.setText(prefManager.name)
        }
        if (prefManager.email != "") {
            tv_u_email.setText(prefManager.email)
        }
        if (prefManager.userPhone != "") {
            tv_u_phone.setText(prefManager.userPhone)
        }
        if (prefManager.details != "") {
            tv_u_details.setText(prefManager.details)
        }
        if (prefManager.institution != "") {
            tv_u_institute.setText(prefManager.institution)
        }
        if (prefManager.designation != "") {
            tv_u_designation.setText(prefManager.designation)
        }
        if (prefManager.bmdcNo != "") {
            et_u_bmdc_pro.setText(prefManager.bmdcNo)
        }
        // A stored local image URI takes priority over the server photo link. Glide loads the link
        // only when no local URI has been saved.
        if (prefManager.profileImageUri == "") {
            if (prefManager.profilePhotoLink != "") {
                Glide.with(this).load(prefManager.profilePhotoLink).into(iv_user_pic)
            }
        } else {
            iv_user_pic.setImageURI(Uri.parse(prefManager.profileImageUri))
        }

        btn_update.setOnClickListener {
            // Validation, and with it the update request, runs only when a connection is reported.
            if (isConnect(this)) validateFields()
            else showToast(this, "Please connect to internet")
        }

    }

    private fun launchImagePicker() {
        CropImage.activity()
            .setGuidelines(CropImageView.Guidelines.ON)
            .setCropShape(CropImageView.CropShape.OVAL)
            .start(this)
    }

    /**
     * Validator checks only these five fields; the BMDC number and details may be left empty. A
     * phone of 10 characters such as "0171234567" fails the length check below. That check sets an
     * error on the field and sends nothing.
     */
    private fun validateFields() {
        if (Validator.validateInputFields(
                tv_u_name,
                tv_u_phone,
                tv_u_email,
                tv_u_institute,
                tv_u_designation
            )
        ) {

            if (tv_u_phone.text.toString().length < 11) {
                tv_u_phone.let {
                    it.error = "Phone number must contain at least 11 digits"
                }
            } else {
                // capitalize changes only the first character, e.g. "dhaka medical" becomes "Dhaka
                // medical".
                val name = tv_u_name.text.toString().capitalize()
                val bmdcNo = et_u_bmdc_pro.text.toString()
                val email = tv_u_email.text.toString()
                val phone = tv_u_phone.text.toString()
                val designation = tv_u_designation.text.toString().capitalize()
                val institute = tv_u_institute.text.toString().capitalize()
                val details = tv_u_details.text.toString().capitalize()

                updateProfile(name, bmdcNo, email, phone, designation, institute, details)
            }

        }
    }

    private fun updateProfile(
        name: String, bmdcNo: String, email: String,
        phone: String, designation: String, institute: String, details: String
    ) {

        // The spinner replaces the button, so it cannot be tapped again while a request is
        // pending.
        progress_circular.visibility = View.VISIBLE
        btn_update.visibility = View.GONE

        // This is a case-sensitive substring test. "Alex" becomes "Dr. Alex", while any name
        // already containing "Dr", such as "Dr. Alex", is sent unchanged.
        updateProfileBodyModel.name = if (name.contains("Dr")) name else "Dr. $name"
        updateProfileBodyModel.bmdc = bmdcNo
        updateProfileBodyModel.email = email
        updateProfileBodyModel.phone = phone
        updateProfileBodyModel.designation = designation
        updateProfileBodyModel.organization = institute
        updateProfileBodyModel.details = details

        // A null error means a response arrived. Whether the update was accepted is then decided
        // by the response's success field alone.
        WebService.callUpdateProfile(updateProfileBodyModel) { responseProfile, error ->
            if (error == null) {

                progress_circular.visibility = View.GONE
                btn_update.visibility = View.VISIBLE

                // success is compared as the string "true", not as a boolean.
                if (responseProfile?.success == "true") {

                    // Values are copied from the body model rather than from the arguments, so the
                    // stored name includes any added "Dr." prefix.
                    prefManager.apply {

                        this.name = updateProfileBodyModel.name!!
                        this.email = updateProfileBodyModel.email!!
                        userPhone = updateProfileBodyModel.phone!!
                        this.designation = updateProfileBodyModel.designation!!
                        institution = updateProfileBodyModel.organization!!
                        this.details = updateProfileBodyModel.details!!
                        this.bmdcNo = updateProfileBodyModel.bmdc!!
                    }

                    showToast(this, "Profile updated successfully")

                    val intent = Intent(this, PrescribedDateActivity::class.java)
                    startActivity(intent)
                    // Finishing removes this screen from the back stack, so Back from the next
                    // screen does not return here.
                    finish()

                } else {
                    showToast(this, "Error in Updating profile..")
                }

            } else {
                showToast(this, "Profile Update Failed.. Error: $error")
                progress_circular.visibility = View.GONE
                btn_update.visibility = View.VISIBLE
            }
        }
    }

    /**
     * The back key runs onBackPressed and finish. The event is then still passed to
     * super.onKeyDown.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed()
            finish()
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the crop screen's request code is handled here. A cancelled crop matches neither
        // resultCode branch and is ignored without a message.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(data)
            if (resultCode == Activity.RESULT_OK) {

                val uri = result.uri
                imageUri = uri
                // The URI's path is later used directly as a filesystem path by uploadImage, so it
                // must point at a local file.
                imagePath = uri!!.path

                // The picture stays hidden behind the progress view until one of the upload
                // callbacks restores it.
                iv_user_pic.visibility = View.GONE
                progress.visibility = View.VISIBLE

                uploadImage(imageUri, imagePath)

                printLog(tag, "Uri: $imageUri...Path: $imagePath")

            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                printLog(tag, "Error: ${result.error}")
                showToast(this, "Error: ${result.error}")
            }
        } else printLog(tag, "Request Code: $requestCode")
    }

    private fun uploadImage(uri: Uri?, path: String?) {
        val file = File(path!!)
        printLog(tag, "File: $file")

        // create RequestBody instance from file
        val requestFile = RequestBody.create(MediaType.parse("image/*"), file)

        // MultipartBody.Part is used to send also the actual file name
        val body =
            MultipartBody.Part.createFormData("photo", file.name, requestFile)

        // The auth token from PrefManager is sent in the form "Bearer <token>".
        apiService.uploadProfilePic("Bearer ${prefManager.authToken}", body)
                .enqueue(object : Callback<ResponseUpdateProfile> {
                    override fun onFailure(
                            call: Call<ResponseUpdateProfile>,
                            t: Throwable
                    ) {
                        printLog(tag, "onFailure: Photo Upload Error: ${t.localizedMessage}")

                        showToast(this@ProfileActivity, t.localizedMessage ?: t.toString())

                        progress.visibility = View.GONE
                        iv_user_pic.visibility = View.VISIBLE
                    }

                    override fun onResponse(
                            call: Call<ResponseUpdateProfile>,
                            response: Response<ResponseUpdateProfile>
                    ) {
                        printLog(tag, "onResponse: Photo Upload Response Body: ${response.body()}")
                        printLog(tag, "onResponse: Photo Upload Response Code: ${response.code()}")

                        progress.visibility = View.GONE
                        iv_user_pic.visibility = View.VISIBLE

                        // The picture and stored URI change only on a 200 whose success is "true".
                        // A 200 with any other success value leaves the old picture without a
                        // message. Codes 401, 404 and 500 get fixed messages, and any other code
                        // shows the error body's text.
                        when (response.code()) {
                            200 -> {
                                if (response.body()?.success == "true") {
                                    printLog(tag, "Image Uploaded on server")
                                    iv_user_pic.setImageURI(uri)
                                    // Saving the URI makes later launches of onCreate show this
                                    // local image instead of the server link.
                                    prefManager.profileImageUri = uri.toString()
                                }
                            }
                            401 -> showToast(
                                    this@ProfileActivity,
                                    "${response.code()}: Unauthorized Token"
                            )
                            404 -> showToast(
                                    this@ProfileActivity,
                                    "${response.code()}: Url Not Found"
                            )
                            500 -> showToast(
                                    this@ProfileActivity,
                                    "${response.code()}: Internal Server Error"
                            )
                            else -> showToast(
                                    this@ProfileActivity,
                                    "${response.code()}: ${response.errorBody()?.string()}"
                            )
                        }
                    }
                })
    }


}
