/*
 * Has no layout of its own; it only runs a system picker and returns the image through the
 * Builder's outputAction. The launchers are fields because the Activity Result API needs them
 * registered before the activity starts. A denied camera permission, a cancelled pick or a failed
 * decode closes the screen without calling outputAction.
 */
package com.pelvovik.core.android.activity

import android.Manifest
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Base64
import androidx.activity.result.contract.ActivityResultContracts
import java.io.ByteArrayOutputStream

/**
 * Takes a picture with the system camera, or picks one from the gallery, and hands it on as a
 * base64 JPEG, cut to a centred square when asked. Without a picture the screen just closes.
 */
class PickImageActivity : BuiltActivity() {

    class Builder : BuiltActivity.BuilderFor(PickImageActivity::class.java) {
        var title: String? = null
        var selectFromCameraNotGallery = true
        var cropAsSquareNotRectangle = false
        var outputAction: (String) -> Unit = {}

        fun setOutputString(block: (String) -> Unit) {
            outputAction = block
        }
    }

    private val builder get() = superBuilder as Builder

    /**
     * TakePicturePreview returns a small bitmap, or null when the capture is cancelled.
     */
    private val camera = registerForActivityResult(ActivityResultContracts.TakePicturePreview()) { deliver(it) }

    private val gallery = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        deliver(uri?.let { contentResolver.openInputStream(it)?.use(BitmapFactory::decodeStream) })
    }

    private val cameraPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) camera.launch(null) else finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setAppStatePolicy(AppStatePolicy.ALLOW)
        title = builder.title
        // After a recreation, the picker is already open and its result is redelivered to the
        // registered callback, so launching again would open a second picker.
        if (savedInstanceState != null) return
        if (builder.selectFromCameraNotGallery) {
            cameraPermission.launch(Manifest.permission.CAMERA)
        } else {
            gallery.launch("image/*")
        }
    }

    private fun deliver(bitmap: Bitmap?) {
        finish()
        bitmap ?: return
        val side = minOf(bitmap.width, bitmap.height)
        val image = if (builder.cropAsSquareNotRectangle) {
            // For a 400x300 bitmap, side is 300 and the crop starts at x 50, y 0.
            Bitmap.createBitmap(bitmap, (bitmap.width - side) / 2, (bitmap.height - side) / 2, side, side)
        } else {
            bitmap
        }
        val bytes = ByteArrayOutputStream().also { image.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        builder.outputAction(Base64.encodeToString(bytes, Base64.NO_WRAP))
    }
}
