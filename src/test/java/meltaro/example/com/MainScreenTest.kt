package meltaro.example.com

import android.Manifest
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() = EmulatedDevice.setUp(allFilesAccess = false)

    @Test
    fun startsAsksForAccessAndDropsTheCardOnceGranted() {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        scenario.onActivity { activity ->
            val asked = shadowOf(activity).lastRequestedPermission
            assertTrue(asked.requestedPermissions.contains(Manifest.permission.READ_MEDIA_IMAGES))
        }
        compose.onNodeWithText("媒体压缩").assertIsDisplayed()
        compose.onNodeWithText("添加文件夹").assertIsDisplayed()
        compose.onNodeWithText("需要所有文件访问权限").assertIsDisplayed()

        compose.onNodeWithText("前往设置授予权限").performClick()
        scenario.onActivity { activity ->
            val settings = shadowOf(activity).nextStartedActivity
            assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.action)
            assertEquals(Uri.parse("package:meltaro.example.com"), settings.data)
        }
        EmulatedDevice.setAllFilesAccess(true)
        compose.mainClock.advanceTimeBy(1100)
        compose.onNodeWithText("需要所有文件访问权限").assertDoesNotExist()
    }
}
