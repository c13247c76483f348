package cz.prideria.scantool

import android.graphics.Bitmap
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.view.CameraController
import androidx.camera.view.PreviewView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowViewGroup
import java.lang.reflect.Proxy
import java.util.concurrent.Executor

/**
 * The camera stand-in: Robolectric has no camera device, so these shadows (with instrumentedPackages
 * "androidx.camera.view") bind the controller to no camera, let a test show PreviewView a picture, hand
 * a screen's analyzer frames and hand takePicture a photo.
 */
@Implements(PreviewView::class)
class ShadowPreviewView : ShadowViewGroup() {
    @Implementation fun getBitmap(): Bitmap? = CameraStandIn.preview
}

@Implements(CameraController::class)
class ShadowCameraController {
    /** With no camera device, binding attaches nothing. */
    @Implementation fun startCameraAndTrackStates(onFailure: Runnable?) = Unit

    @Implementation fun takePicture(executor: Executor, callback: ImageCapture.OnImageCapturedCallback) {
        val photo = CameraStandIn.photo
        executor.execute {
            if (photo == null) callback.onError(ImageCaptureException(ImageCapture.ERROR_CAMERA_CLOSED, "No camera", null))
            else callback.onCaptureSuccess(CameraStandIn.image(photo, CameraStandIn.photoRotation))
        }
    }

    @Implementation fun setImageAnalysisAnalyzer(executor: Executor, analyzer: ImageAnalysis.Analyzer) {
        CameraStandIn.analyzer = analyzer
    }

    @Implementation fun clearImageAnalysisAnalyzer() {
        CameraStandIn.analyzer = null
    }
}

object CameraStandIn {
    var preview: Bitmap? = null
    var analyzer: ImageAnalysis.Analyzer? = null
    var photo: Bitmap? = null
    var photoRotation = 0

    /** Hands the analyzer a frame whose toBitmap() is [picture], taken at [rotation] degrees. */
    fun frame(picture: Bitmap, rotation: Int = 0) = analyzer!!.analyze(image(picture, rotation))

    fun image(picture: Bitmap, rotation: Int): ImageProxy {
        val info = proxy<ImageInfo> { name -> if (name == "getRotationDegrees") rotation else 0L }
        return proxy { name ->
            when (name) {
                "toBitmap" -> picture
                "getImageInfo" -> info
                "getWidth" -> picture.width
                "getHeight" -> picture.height
                else -> null
            }
        }
    }

    private inline fun <reified T> proxy(crossinline answer: (String) -> Any?): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ -> answer(method.name) } as T
}
