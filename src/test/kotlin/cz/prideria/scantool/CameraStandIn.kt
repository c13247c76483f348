package cz.prideria.scantool

import android.graphics.Bitmap
import androidx.camera.core.ImageAnalysis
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
 * "androidx.camera.view") let a test show PreviewView a picture and hand a screen's analyzer frames.
 */
@Implements(PreviewView::class)
class ShadowPreviewView : ShadowViewGroup() {
    @Implementation fun getBitmap(): Bitmap? = CameraStandIn.preview
}

@Implements(CameraController::class)
class ShadowCameraController {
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

    /** Hands the analyzer a frame whose toBitmap() is [picture], taken at [rotation] degrees. */
    fun frame(picture: Bitmap, rotation: Int = 0) {
        val info = proxy<ImageInfo> { name -> if (name == "getRotationDegrees") rotation else 0L }
        analyzer!!.analyze(proxy<ImageProxy> { name ->
            when (name) {
                "toBitmap" -> picture
                "getImageInfo" -> info
                "getWidth" -> picture.width
                "getHeight" -> picture.height
                else -> null
            }
        })
    }

    private inline fun <reified T> proxy(crossinline answer: (String) -> Any?): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ -> answer(method.name) } as T
}
