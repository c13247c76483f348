/*
 * Shared helpers for the Robolectric tests: they reach the app's database and settings through the
 * test application context, block until each suspend call or first flow value returns, and drive
 * Compose screens, the camera permission and activity-result pickers.
 */
package cz.prideria.scantool

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import cz.prideria.scantool.data.history.ScanToolDatabase
import cz.prideria.scantool.data.settings.AppSettings
import cz.prideria.scantool.data.settings.SettingsRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File

val app: Application get() = ApplicationProvider.getApplicationContext()
val historyDao get() = ScanToolDatabase.get(app).historyDao()

/**
 * Takes only the first value the query emits, which is a snapshot of what is stored at that
 * moment.
 */
fun history() = runBlocking { historyDao.observeAll().first() }

fun clearHistory() = runBlocking { historyDao.clear() }

fun useSettings(settings: AppSettings) = runBlocking { SettingsRepository(app).update(settings) }

fun storedSettings() = runBlocking { SettingsRepository(app).settings.first() }

fun grantCamera() = shadowOf(app).grantPermissions(Manifest.permission.CAMERA)

fun ComposeTestRule.has(text: String) = onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

/** Waits for [condition], running what the main thread has queued between checks. */
fun ComposeTestRule.eventually(condition: () -> Boolean) = waitUntil(15_000) { ShadowLooper.idleMainLooper(); condition() }

fun ComposeTestRule.waitForText(text: String) = eventually { has(text) }

/**
 * Requires both the text and a click action, so a plain label with the same text is skipped; if
 * more than one clickable node matches, the click fails.
 */
fun ComposeTestRule.open(destination: String) = onNode(hasText(destination) and hasClickAction()).performClick()

/** Answers the picker that [activity] started last with [file]. */
fun answerPicker(activity: Activity, file: File) {
    val shadow = shadowOf(activity)
    // Takes the pending started-for-result intent from Robolectric's record and answers it with
    // RESULT_OK and the file's URI as data.
    shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
}

/**
 * The temp file is not deleted here.
 */
fun png(picture: Bitmap): File =
    File.createTempFile("picked", ".png").apply { outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) } }
