// Stand-in for the image cropper library's CropImageActivity. No layout and no cropping: it asks
// the system picker for an image (ACTION_GET_CONTENT, image/*), copies the picked content into a
// file in cacheDir and returns Uri.fromFile(file) to the caller (read with
// CropImage.getActivityResult), or CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE with the error.
package com.theartofdev.edmodo.cropper

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.MimeTypeMap
import java.io.File
import java.io.IOException

class CropImageActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After a re-creation the picker is already open; its result still arrives here.
        if (savedInstanceState != null) return
        val pick = Intent(Intent.ACTION_GET_CONTENT)
            .setType("image/*")
            .addCategory(Intent.CATEGORY_OPENABLE)
        try {
            startActivityForResult(pick, PICK_IMAGE_REQUEST_CODE)
        } catch (e: ActivityNotFoundException) {
            finishWithError(e)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != PICK_IMAGE_REQUEST_CODE) return
        val picked = data?.data
        if (resultCode != RESULT_OK || picked == null) {
            setResult(RESULT_CANCELED)
            finish()
            return
        }
        try {
            val file = copyToCache(picked)
            setResult(RESULT_OK, Intent().putExtra(CropImage.EXTRA_RESULT_URI, Uri.fromFile(file)))
            finish()
        } catch (e: IOException) {
            finishWithError(e)
        } catch (e: SecurityException) {
            finishWithError(e)
        }
    }

    private fun copyToCache(source: Uri): File {
        val extension = contentResolver.getType(source)
            ?.let { MimeTypeMap.getSingleton().getExtensionFromMimeType(it) }
            ?: "jpg"
        val file = File(cacheDir, "picked_image_${System.currentTimeMillis()}.$extension")
        val input = contentResolver.openInputStream(source)
            ?: throw IOException("Cannot open $source")
        try {
            input.use { inp -> file.outputStream().use { out -> inp.copyTo(out) } }
        } catch (e: IOException) {
            file.delete()
            throw e
        }
        return file
    }

    private fun finishWithError(error: Exception) {
        setResult(
            CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE,
            Intent().putExtra(CropImage.EXTRA_RESULT_ERROR, error)
        )
        finish()
    }

    private companion object {
        const val PICK_IMAGE_REQUEST_CODE = 1
    }
}
