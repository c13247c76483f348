/*
 * Tests the magnifier screen under Robolectric with native graphics, so bitmaps hold real pixels.
 * The ShadowPreviewView and ShadowCameraController shadows, active only because
 * androidx.camera.view is instrumented, let each test supply the preview picture and the captured
 * photo through CameraStandIn before it presses a button. Results are read back through the share
 * chooser intent, through MediaStoreStandIn registered as the media store, and through private
 * CameraCore fields read by reflection. The fixed screen qualifiers keep touch offsets in the same
 * place on every run.
 */
package cz.prideria.scantool

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.ext.junit.runners.AndroidJUnit4
import cz.prideria.scantool.camera.CameraCore
import cz.prideria.scantool.camera.CameraMode
import cz.prideria.scantool.camera.MagnifierEngine
import cz.prideria.scantool.data.settings.AppSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp", shadows = [ShadowPreviewView::class, ShadowCameraController::class], instrumentedPackages = ["androidx.camera.view"])
class MagnifierTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The hint is shown only while an image is frozen; tests wait on it and use it as an anchor
     * for touches.
     */
    private val hint = "Two fingers move and zoom the frozen image"

    private fun drag() = rule.onNodeWithText(hint).performTouchInput {
        swipe(Offset(centerX, bottom + 150), Offset(centerX + 200, bottom + 150))
    }

    /** Shares, and reads back the PNG that the chooser's ACTION_SEND hands out. */
    private fun shared(): Bitmap {
        rule.onNodeWithText("Share").performClick()
        // Share starts an ACTION_CHOOSER whose EXTRA_INTENT is the ACTION_SEND carrying the image
        // as a content Uri in EXTRA_STREAM.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content", uri.scheme)
        // Decoding through the content resolver checks the bytes that were actually shared, not an
        // in-memory bitmap.
        return app.contentResolver.openInputStream(uri)!!.use(BitmapFactory::decodeStream)
    }

    /** Allows the camera, then waits until CameraX has finished starting. */
    private fun startCameraX() {
        grantCamera()
        rule.onNodeWithText("Allow camera").performClick()
        // Polls until the ProcessCameraProvider future has completed, because zoom and torch need
        // a started camera.
        rule.eventually { ProcessCameraProvider.getInstance(app).isDone }
    }

    /**
     * Walks every pixel by index, mapping i to (i % width, i / width) and counting exact colour
     * matches; a 200×300 bitmap has 60,000 pixels.
     */
    private fun Bitmap.count(color: Int) = (0 until width * height).count { getPixel(it % width, it / width) == color }

    @Test fun freezeDrawEraseAndShare() {
        useSettings(AppSettings())
        grantCamera()
        rule.onNodeWithText("Allow camera").performClick()
        // With no preview bitmap, Freeze must show a toast instead of freezing.
        CameraStandIn.preview = null
        rule.onNodeWithText("Freeze").performClick()
        assertEquals("The preview is not ready", ShadowToast.getTextOfLatestToast())

        CameraStandIn.preview = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        rule.onNodeWithText("Freeze").performClick()
        rule.waitForText(hint)
        drag()
        val drawn = shared()
        // The shared image keeps the frozen frame's 200×300 size, not the screen's size.
        assertEquals(200 to 300, drawn.width to drawn.height)
        // More than 40,000 of 60,000 pixels stay blue while more than 100 turn red, so the stroke
        // covers only part of the frame.
        assertTrue(drawn.count(Color.BLUE) > 40_000)
        assertTrue(drawn.count(Color.RED) > 100)

        rule.onNodeWithText("Large eraser").performClick()
        drag()
        // The same path with the large eraser must remove every red pixel.
        assertEquals(0, shared().count(Color.RED))

        // Pressing Freeze again unfreezes, and the hint disappears.
        rule.onNodeWithText("Freeze").performClick()
        rule.eventually { !rule.has(hint) }
    }

    @Test fun zoomAndLightOnceCameraXHasStarted() {
        useSettings(AppSettings(rememberTorch = true, lastTorch = false))
        startCameraX()
        // Each press on the zoom label moves to the next preset, so 0 % leads to 28 % and then 55
        // %.
        rule.onNodeWithText("0 %").performClick()
        rule.onNodeWithText("28 %").performClick()
        rule.waitForText("55 %")
        rule.onNodeWithText("Light").performClick()
        // With rememberTorch on, each Light toggle is written to lastTorch.
        rule.eventually { storedSettings().lastTorch }
        rule.onNodeWithText("Light").performClick()
        rule.eventually { !storedSettings().lastTorch }
    }

    @Test fun photoFailsWithoutPictureAndSavesOneRotatedJpeg() {
        useSettings(AppSettings(photoQuality = 60))
        // Registers MediaStoreStandIn under the media store authority, so the saved photo lands in
        // its images list.
        val store = Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
        startCameraX()
        // With no photo the takePicture shadow reports onError, and nothing may be inserted.
        CameraStandIn.photo = null
        rule.onNodeWithText("Photo").performClick()
        rule.eventually { ShadowToast.getTextOfLatestToast() == "The photo could not be saved" }
        assertTrue(store.images.isEmpty())

        CameraStandIn.photo = Bitmap.createBitmap(400, 220, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        CameraStandIn.photoRotation = 90
        rule.onNodeWithText("Photo").performClick()
        rule.eventually { ShadowToast.getTextOfLatestToast() == "Photo saved" }
        val (type, file) = store.images.single()
        assertEquals("image/jpeg", type)
        val saved = BitmapFactory.decodeFile(file.path)
        // A 400×220 capture at rotation 90 must be saved as a 220×400 JPEG, so the rotation is
        // applied to the pixels.
        assertEquals(220 to 400, saved.width to saved.height)
    }

    @Test fun magnifierEngineRules() {
        val core = CameraCore(app, CameraMode.Magnifier)
        // Reads a private CameraCore field, showing what actually reached the camera core as
        // opposed to what the engine returned.
        fun desired(name: String) = CameraCore::class.java.getDeclaredField(name).apply { isAccessible = true }.get(core)
        val engine = MagnifierEngine(core)
        // Each preset is the next one above the current zoom, and anything past the last one wraps
        // back to 0: 0→0.28, 0.3→0.55, 0.6→0.86, 0.8→0.
        assertEquals(listOf(0.28f, 0.55f, 0.86f, 0f), listOf(0f, 0.3f, 0.6f, 0.8f).map(engine::nextPreset))

        engine.setZoom(0.5f)
        assertEquals(0.5f, desired("desiredZoom"))
        // A second setZoom right after the first returns 0.6 but leaves the core at 0.5; force =
        // true pushes it through.
        assertEquals(0.6f, engine.setZoom(0.6f))
        assertEquals(0.5f, desired("desiredZoom"))
        engine.setZoom(0.6f, force = true)
        assertEquals(0.6f, desired("desiredZoom"))
        ShadowSystemClock.advanceBy(Duration.ofMillis(20))
        // Even 20 ms later, a change of only 0.001 must not reach the core.
        engine.setZoom(0.601f)
        assertEquals(0.6f, desired("desiredZoom"))
        // 1.4 is clamped to 1 and applied.
        assertEquals(1f, engine.setZoom(1.4f))
        assertEquals(1f, desired("desiredZoom"))

        engine.toggleTorch()
        assertEquals(true, desired("desiredTorch"))
        // release must switch the torch off in the core.
        engine.release()
        assertFalse(desired("desiredTorch") as Boolean)
    }
}
