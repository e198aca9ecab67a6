/*
 * Checks under Robolectric that MainActivity opens on the onboarding screen, with the header title
 * and the scan action shown, and that every generated resource id maps back to a resource of the
 * matching type, name and package.
 */
package com.meltavel.onboarding.android

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()

    private fun str(id: Int) = composeRule.activity.getString(id)

    @Test
    fun startsOnTheOnboardingScreen() {
        composeRule.onNodeWithText(str(R.string.header_title)).assertIsDisplayed()
        composeRule.onNodeWithText(str(R.string.action_scan)).assertIsDisplayed()
    }

    @Test
    fun everyCommittedIdNamesItsOwnResource() {
        val res = composeRule.activity.resources
        // Each nested class of R is one resource type, and each of its static fields holds an id;
        // a field whose resource type, entry name (dots read as underscores) or package differs
        // fails with the field's name as the message.
        for (type in R::class.java.declaredClasses) {
            for (field in type.declaredFields) {
                val id = field.getInt(null)
                assertEquals(field.name, type.simpleName, res.getResourceTypeName(id))
                assertEquals(field.name, res.getResourceEntryName(id).replace('.', '_'))
                assertEquals(field.name, "com.meltavel.onboarding.android", res.getResourcePackageName(id))
            }
        }
        assertEquals("Bridge is online on FarmNet", res.getString(R.string.banner_bridge_online_on, "FarmNet"))
    }
}
