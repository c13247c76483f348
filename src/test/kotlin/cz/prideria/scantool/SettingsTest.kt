/*
 * Tests the settings screen and SettingsViewModel against the stored settings. Before each test,
 * the defaults and the system language are stored and the Settings tab is opened. Changes are
 * checked with storedSettings(), and the theme by sampling a pixel from a capture of the root.
 */
package cz.prideria.scantool

import android.graphics.Color
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.ext.junit.runners.AndroidJUnit4
import cz.prideria.scantool.data.settings.AppLanguage
import cz.prideria.scantool.data.settings.AppSettings
import cz.prideria.scantool.data.settings.LanguageManager
import cz.prideria.scantool.data.settings.SettingsViewModel
import cz.prideria.scantool.data.settings.ThemeMode
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Before fun openSettings() {
        useSettings(AppSettings())
        LanguageManager.persist(app, AppLanguage.SYSTEM)
        rule.open("Settings")
    }

    /**
     * Samples the pixel at (2, 300) of the root capture, near the left edge, as the background;
     * luminance runs from 0 (black) to 1 (white).
     */
    private fun backgroundLuminance() = Color.luminance(rule.onRoot().captureToImage().asAndroidBitmap().getPixel(2, 300))

    @Test fun aChangedSwitchSliderAndChoiceAreKeptAndTheThemeFollowsThemeMode() {
        // Matching on toggleable as well as text picks the switch rather than a plain label.
        rule.onNode(isToggleable() and hasText("Vibration")).performScrollTo().performClick()
        rule.onNodeWithContentDescription("Photo quality")
            .performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(70f) }
        rule.onNodeWithText("Dark").performScrollTo().performClick()
        rule.eventually { storedSettings().themeMode == ThemeMode.DARK }
        // Only these three fields may differ from the defaults.
        assertEquals(AppSettings(vibration = false, photoQuality = 70, themeMode = ThemeMode.DARK), storedSettings())
        rule.waitForIdle()
        // The dark theme's background must have luminance within 0.2 of 0.
        assertEquals(0f, backgroundLuminance(), 0.2f)
        rule.onNodeWithText("Light").performScrollTo().performClick()
        rule.eventually { backgroundLuminance() > 0.8f }
    }

    /**
     * The second update must build on the first, not overwrite it, and the stored historyLimit of
     * 10 must survive both.
     */
    @Test fun quickUpdatesBuildOnTheStoredSettingsAndOnEachOther() {
        useSettings(AppSettings(historyLimit = 10))
        val viewModel = SettingsViewModel(app)
        viewModel.update { it.copy(sound = false) }
        viewModel.update { it.copy(vibration = false) }
        rule.eventually { !storedSettings().vibration }
        assertEquals(AppSettings(historyLimit = 10, sound = false, vibration = false), storedSettings())
    }

    @Test fun resetRestoresTheDefaults() {
        useSettings(AppSettings(sound = false, historyLimit = 10, magnifierFilter = cz.prideria.scantool.data.settings.MagnifierFilter.NEGATIVE))
        // Reset must bring back AppSettings() in full, including the non-default filter.
        rule.onNodeWithText("Reset settings").performScrollTo().performClick()
        rule.eventually { storedSettings() == AppSettings() }
    }

    @Test fun choosingALanguageRecreatesTheActivityInIt() {
        rule.onNodeWithText("Deutsch").performScrollTo().performClick()
        // Choosing Deutsch recreates the activity; rule.activity then returns the recreated one
        // with the German locale.
        rule.eventually { rule.activity.resources.configuration.locales[0].language == "de" }
        assertEquals(AppLanguage.GERMAN, storedSettings().language)
    }

    @Test fun importingAPickedCsvFileFillsTheHistory() {
        clearHistory()
        rule.onNodeWithText("Import history").performScrollTo().performClick()
        val csv = File.createTempFile("history", ".csv").apply { writeText("id,value,format,scannedAt\n1,IMPORTED-1,QR_CODE,1000\n") }
        // Import opens a file picker, which the test answers with a one-row CSV.
        answerPicker(rule.activity, csv)
        rule.open("History")
        rule.waitForText("IMPORTED-1")
    }
}
