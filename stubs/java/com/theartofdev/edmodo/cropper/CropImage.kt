// Stand-in for the image cropper library's CropImage entry point, as ProfileActivity uses it:
// CropImage.activity()...start(activity) opens CropImageActivity (which lets the user pick an
// image, without cropping), and getActivityResult(data) reads back the picked file's file:// Uri
// or the error from the result Intent delivered to onActivityResult.
package com.theartofdev.edmodo.cropper

import android.app.Activity
import android.content.Intent
import android.net.Uri

object CropImage {

    const val CROP_IMAGE_ACTIVITY_REQUEST_CODE = 7301
    const val CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 7302

    internal const val EXTRA_RESULT_URI = "com.theartofdev.edmodo.cropper.RESULT_URI"
    internal const val EXTRA_RESULT_ERROR = "com.theartofdev.edmodo.cropper.RESULT_ERROR"

    fun activity(): ActivityBuilder = ActivityBuilder()

    fun getActivityResult(data: Intent?): ActivityResult {
        @Suppress("DEPRECATION")
        val uri = data?.getParcelableExtra<Uri>(EXTRA_RESULT_URI)
        @Suppress("DEPRECATION")
        val error = data?.getSerializableExtra(EXTRA_RESULT_ERROR) as? Exception
        return ActivityResult(uri, error)
    }

    /** The crop options are accepted for the caller's sake; this build picks without cropping. */
    class ActivityBuilder internal constructor() {

        fun setGuidelines(guidelines: CropImageView.Guidelines): ActivityBuilder = this

        fun setCropShape(cropShape: CropImageView.CropShape): ActivityBuilder = this

        fun start(activity: Activity) {
            activity.startActivityForResult(
                Intent(activity, CropImageActivity::class.java),
                CROP_IMAGE_ACTIVITY_REQUEST_CODE
            )
        }
    }

    /** uri: the picked image as a file:// Uri (null unless the pick succeeded); error: why it failed. */
    class ActivityResult(val uri: Uri?, val error: Exception?)
}
