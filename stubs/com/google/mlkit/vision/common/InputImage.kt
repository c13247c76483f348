// Stand-in for ML Kit's InputImage (ML Kit's detectors are native Android libraries that do not load on the JVM
// that hosts the app here): an upright bitmap for the stand-in detectors beside it.
package com.google.mlkit.vision.common

import android.graphics.Bitmap
import android.graphics.Matrix

class InputImage private constructor(val bitmap: Bitmap) {
    companion object {
        /** Turns [bitmap] by [rotationDegrees] so that what the detectors see, and the boxes they give, are upright. */
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage = InputImage(
            if (rotationDegrees % 360 == 0) bitmap
            else Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, Matrix().apply { postRotate(rotationDegrees.toFloat()) }, true)
        )
    }
}
