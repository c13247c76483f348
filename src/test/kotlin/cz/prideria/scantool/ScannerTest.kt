/*
 * Tests the barcode scanner screen by feeding the analyzer camera frames that hold codes drawn
 * with ZXing, then checks history, the vibration, the format filter and the scan window. The last
 * test drives ScannerEngine directly with made-up timestamps to pin down when a code is committed,
 * when a repeat is allowed and which code is preferred.
 */
package cz.prideria.scantool

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.os.VibratorManager
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import cz.prideria.scantool.camera.ScannerCode
import cz.prideria.scantool.camera.ScannerEngine
import cz.prideria.scantool.data.settings.AppSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp", shadows = [ShadowPreviewView::class, ShadowCameraController::class], instrumentedPackages = ["androidx.camera.view"])
class ScannerTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /** A 600x800 camera frame holding [value] as a [format] code whose top-left corner is at ([x], [y]). */
    private fun frame(value: String, format: BarcodeFormat = BarcodeFormat.QR_CODE, x: Int = 200, y: Int = 300): Bitmap {
        // A QR code is drawn 200×200 and a linear code 260×120. At the default (200, 300), the QR
        // code spans x 200–400 in the 600 px width, so it is centred horizontally.
        val size = if (format == BarcodeFormat.QR_CODE) 200 to 200 else 260 to 120
        val matrix = MultiFormatWriter().encode(value, format, size.first, size.second)
        return Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.WHITE)
            // Only dark modules are painted, so the code must fit inside the frame: at (320, 660)
            // the EAN ends at x 580 and y 780, just inside 600×800.
            for (i in 0 until matrix.width) for (j in 0 until matrix.height) if (matrix[i, j]) setPixel(x + i, y + j, Color.BLACK)
        }
    }

    private fun open(settings: AppSettings) {
        clearHistory()
        useSettings(settings)
        grantCamera()
        rule.open("Scanner")
        // Waits until the screen has registered its analyzer, because frame() needs it.
        rule.eventually { CameraStandIn.analyzer != null }
    }

    /** Shows [picture] to the camera until [done]. */
    private fun hold(picture: Bitmap, done: () -> Boolean) = rule.eventually { CameraStandIn.frame(picture); Thread.sleep(20); done() }

    /** Shows [picture] for a while, long enough to be read many times over. */
    private fun hold(picture: Bitmap) = repeat(20) { CameraStandIn.frame(picture); Thread.sleep(40); rule.waitForIdle() }

    private fun scans() = history().map { it.value to it.format }

    @Test fun aScanIsShownAndSavedOnceWithVibrationAndANewCodeIsSavedToo() {
        open(AppSettings(autoOpenDetail = false))
        hold(frame("HELLO-1")) { history().isNotEmpty() }
        rule.waitForText("Scanned")
        rule.onNodeWithText("QR_CODE").assertExists()
        val vibrator = app.getSystemService(VibratorManager::class.java)!!.defaultVibrator
        // A successful scan vibrates for 80 ms.
        assertEquals(80L, shadowOf(vibrator).milliseconds)
        // Showing the same code again must not add a second row.
        hold(frame("HELLO-1"))
        assertEquals(listOf("HELLO-1" to "QR_CODE"), scans())
        hold(frame("HELLO-2")) { history().size == 2 }
        // The values are sorted before comparing, so the test does not depend on row order.
        assertEquals(listOf("HELLO-1", "HELLO-2"), history().map { it.value }.sorted())
    }

    @Test fun withoutContinuousScanningTheNextCodeWaitsForScanNext() {
        open(AppSettings(autoOpenDetail = false, continuousScanning = false))
        hold(frame("FIRST")) { history().isNotEmpty() }
        // With continuous scanning off, a second code is ignored until Scan next is pressed.
        hold(frame("SECOND"))
        assertEquals(listOf("FIRST"), history().map { it.value })
        rule.onNodeWithText("Scan next").performClick()
        hold(frame("SECOND")) { history().size == 2 }
    }

    @Test fun codesOutsideTheWindowOrOfFormatsNotEnabledAreIgnored() {
        open(AppSettings(autoOpenDetail = false, enabledFormats = setOf("EAN_13")))
        // The QR code is ignored because only EAN_13 is enabled.
        hold(frame("QR-IN-THE-MIDDLE"))
        // An EAN near the bottom right lies outside the scan window and is ignored; the centred
        // one is saved.
        hold(frame("5901234123457", BarcodeFormat.EAN_13, x = 320, y = 660))
        rule.onNodeWithText("Waiting for a code…").assertExists()
        assertEquals(emptyList<Pair<String, String>>(), scans())
        hold(frame("5901234123457", BarcodeFormat.EAN_13)) { history().isNotEmpty() }
        assertEquals(listOf("5901234123457" to "EAN_13"), scans())
    }

    @Test fun scannerEngineRules() {
        val engine = ScannerEngine()
        val a = ScannerCode("A", 1, Rect(0, 0, 10, 10))
        val b = ScannerCode("B", 1, Rect(0, 0, 20, 20))
        fun frame(vararg codes: ScannerCode, now: Long, paused: Boolean = false) = engine.processFrame(codes.toList(), null, paused, now)

        // A first sighting is committed at once.
        assertEquals(a, frame(a, now = 0).automaticCommit)
        engine.markCommitted("A", 0)
        repeat(3) { frame(now = 10) }
        // After the commit, three empty frames are not enough to let A be committed again, even 5
        // s later.
        assertNull(frame(a, now = 5_000).automaticCommit)
        repeat(4) { frame(now = 5_000) }
        // Four more empty frames are enough, and A is committed again.
        assertEquals(a, frame(a, now = 5_000).automaticCommit)

        engine.markCommitted("A", 5_000)
        engine.rearm()
        // After rearm, A on its own is not committed again, but B seen beside it is.
        assertNull(frame(a, now = 5_100).automaticCommit)
        assertEquals(b, frame(a, b, now = 5_100).automaticCommit)
        assertEquals(b, frame(a, b, now = 5_100).preferredCode)
        // With no selection B is preferred; passing "A" makes A the preferred code.
        assertEquals(a, engine.processFrame(listOf(a, b), "A", false, 5_100).preferredCode)

        engine.reset()
        // reset forgets what was committed, so A commits at once.
        assertEquals(a, frame(a, now = 5_200).automaticCommit)
        engine.reset()
        assertNull(frame(a, now = 0, paused = true).automaticCommit)
        // A code seen while paused is not committed when the pause ends with it still in view.
        assertNull(frame(a, now = 0).automaticCommit)
        // A whitespace-only value is dropped from the codes.
        assertTrue(frame(ScannerCode(" ", 1, Rect()), now = 0).codes.isEmpty())
    }
}
