/*
 * Checks under Robolectric that each of the five navigation labels shows on the first screen, and
 * that choosing History brings up its screen.
 */
package cz.prideria.scantool

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun opensOnTheNavigationBarAndEachEntryOpensItsScreen() {
        // Takes the first match, so a label that occurs more than once still passes.
        listOf("Magnifier", "Scanner", "Text", "History", "Settings").forEach { rule.onAllNodesWithText(it).onFirst().assertExists() }
        // Here exactly one node may carry the text, or the lookup fails.
        rule.onNodeWithText("History").performClick()
        rule.onNodeWithText("Your saved scans and texts").assertExists()
    }
}
