/*
 * Tests the history screen and the history data path from end to end in MainActivity. Each UI test
 * seeds rows straight into historyDao, opens the History tab and then checks both what the screen
 * shows and what history() reads back from the database. The other tests call HistoryRepository,
 * HistoryViewModel.importCsv and the ScanToolDatabase singleton directly. The expected lists are
 * always newest scannedAt first.
 */
package cz.prideria.scantool

import android.content.ClipboardManager
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import cz.prideria.scantool.data.history.HistoryRepository
import cz.prideria.scantool.data.history.HistoryViewModel
import cz.prideria.scantool.data.history.ScanHistoryEntity
import cz.prideria.scantool.data.history.ScanToolDatabase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class HistoryTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Waits for the last item's value so the list has loaded before a test asserts anything; it
     * needs at least one item, because items.last() throws on an empty array.
     */
    private fun openWith(vararg items: ScanHistoryEntity) {
        // runBlocking makes sure the rows are written before the screen opens and queries them.
        runBlocking { historyDao.clear(); items.forEach { historyDao.insert(it) } }
        rule.open("History")
        rule.waitForText(items.last().value)
    }

    @Test fun listSearchCopyDeleteAndClearAll() {
        openWith(ScanHistoryEntity(value = "5901234123457", format = "EAN_13", scannedAt = 1_000), ScanHistoryEntity(value = "HELLO", format = "QR_CODE", scannedAt = 2_000))
        // HELLO (scannedAt 2000) must sit above the EAN row (1000), so the list is ordered newest
        // first.
        assertTrue(rule.onNodeWithText("HELLO").getBoundsInRoot().top < rule.onNodeWithText("5901234123457").getBoundsInRoot().top)

        // The search box is the only node with a set-text action here; "1234" matches inside
        // 5901234123457 but not HELLO.
        rule.onNode(hasSetTextAction()).performTextReplacement("1234")
        rule.eventually { !rule.has("HELLO") }
        // Only the EAN row remains after the filter, so the first Copy button copies its value to
        // the clipboard.
        rule.onAllNodesWithContentDescription("Copy").onFirst().performClick()
        val clipboard = app.getSystemService(ClipboardManager::class.java)!!
        assertEquals("5901234123457", clipboard.primaryClip!!.getItemAt(0).text)
        rule.onNode(hasSetTextAction()).performTextReplacement("nothing like it")
        rule.waitForText("No results")
        // An empty query restores the full list.
        rule.onNode(hasSetTextAction()).performTextReplacement("")
        rule.waitForText("HELLO")

        // HELLO is newest and so on top, so the first Delete removes it.
        rule.onAllNodesWithContentDescription("Delete").onFirst().performClick()
        rule.eventually { !rule.has("HELLO") }
        assertEquals(listOf("5901234123457"), history().map { it.value })

        // Clear history asks for confirmation: Cancel must keep the rows, and Delete must empty
        // both the screen and the table.
        rule.onNodeWithContentDescription("Clear history").performClick()
        rule.onNodeWithText("Cancel").performClick()
        rule.onNodeWithText("5901234123457").assertExists()
        rule.onNodeWithContentDescription("Clear history").performClick()
        rule.onNodeWithText("Delete").performClick()
        rule.waitForText("No scans yet")
        assertEquals(emptyList<ScanHistoryEntity>(), history())
    }

    @Test fun ocrEntryDetailEditSaveAndDelete() {
        openWith(ScanHistoryEntity(value = "old text", format = "OCR"))
        rule.onNodeWithText("old text").performClick()
        // More than one node can carry the Edit description, so the test takes the last one,
        // inside the opened detail.
        rule.onAllNodesWithContentDescription("Edit").onLast().performClick()
        // The last settable text field is the detail editor, not the search box.
        rule.onAllNodes(hasSetTextAction()).onLast().performTextReplacement("new text")
        rule.onNodeWithText("Save changes").performClick()
        rule.onNodeWithText("Close").performClick()
        rule.waitForText("new text")
        assertEquals(listOf("new text"), history().map { it.value })

        rule.onNodeWithText("new text").performClick()
        rule.onAllNodesWithContentDescription("Delete").onLast().performClick()
        // Deleting from the detail asks for confirmation titled "Delete text"; the last "Delete"
        // node is its confirm button.
        rule.onNodeWithText("Delete text").assertExists()
        rule.onAllNodesWithText("Delete").onLast().performClick()
        rule.waitForText("No scans yet")
    }

    /**
     * With limit 2 but no autoTrim, four adds keep all four rows; the fifth add with autoTrim
     * leaves only the two newest, v5 and v4. Thread.sleep(3) spaces the timestamps so newest-first
     * order is strict.
     */
    @Test fun addTrimsOnlyWithAutoTrimAndImportSkipsHeaderAndShortRows() {
        clearHistory()
        val repository = HistoryRepository(historyDao)
        runBlocking {
            (1..4).forEach { repository.add("v$it", "QR_CODE", limit = 2); Thread.sleep(3) }
            assertEquals(4, history().size)
            repository.add("v5", "QR_CODE", limit = 2, autoTrim = true)
        }
        assertEquals(listOf("v5", "v4"), history().map { it.value })

        clearHistory()
        val viewModel = ViewModelProvider(rule.activity)[HistoryViewModel::class.java]
        // The CSV has a header row, a quoted row, a row "2,short" with too few columns, a plain
        // row and a quoted value containing a comma. Three rows are expected: the header and the
        // short row are skipped, and the comma stays inside the value.
        viewModel.importCsv("id,value,format,scannedAt\n1,\"A-1\",\"QR_CODE\",1000\n2,short\n3,B-2,EAN_13,2000\n4,\"WIFI:S:home,T:WPA\",QR_CODE,3000\n")
        // importCsv returns before its rows are stored, so the test polls.
        rule.eventually { history().size == 3 }
        assertEquals(listOf("WIFI:S:home,T:WPA" to "QR_CODE", "B-2" to "EAN_13", "A-1" to "QR_CODE"), history().map { it.value to it.format })
    }

    @Test fun aVersionOneHistoryDatabaseOpensEmpty() {
        // The private static instance field is read with a null receiver so the cached database
        // can be closed and dropped.
        val instance = ScanToolDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (instance.get(null) as ScanToolDatabase?)?.close()
        // With the cache cleared, the next access has to open scantool.db afresh.
        instance.set(null, null)
        app.deleteDatabase("scantool.db")
        // Writes a bare SQLite file whose user version is 1; opening it must give an empty history
        // rather than an error.
        app.openOrCreateDatabase("scantool.db", 0, null).apply { version = 1; close() }
        assertEquals(emptyList<ScanHistoryEntity>(), history())
    }
}
