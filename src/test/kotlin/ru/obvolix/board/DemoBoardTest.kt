package ru.obvolix.board

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.assertIsDisplayed
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class DemoBoardTest {
    @get:Rule
    val rule = createAndroidComposeRule<BoardActivity>()

    @Test
    fun demoShowsPlan() {
        rule.onNodeWithText("Демо").performClick()
        rule.onNodeWithText("Соколова · 2").assertIsDisplayed()
    }
}
