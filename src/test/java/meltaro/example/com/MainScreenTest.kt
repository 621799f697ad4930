/*
 * Drives MainActivity's Compose screen end to end under Robolectric, on an emulated phone whose
 * shared storage and all-files-access app-op are prepared before each test. Tests start with
 * access withheld and grant it only when they need to scan, so both the permission card and the
 * folder flow can be checked. Settings are changed through the real controls, a run is started
 * from the button, and the outcome is read back from the screen, from the files written and from
 * the JSON the app stores in its compression_state preferences. Saved runs are written directly
 * through StatePersistence to test resuming and restarting.
 */
package meltaro.example.com

import android.Manifest
import android.net.Uri
import android.provider.Settings
import android.content.Context
import android.os.Environment
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import meltaro.example.com.utils.CompressionResult
import meltaro.example.com.utils.CompressionState
import meltaro.example.com.utils.StatePersistence
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * The empty rule launches no activity, so setup can run before each test builds its own screen
     * through AppScreen or ActivityScenario.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so the path is looked up after setUp has added the emulated storage volume, not
     * when the test object is constructed.
     */
    private val pictures get() = File(Environment.getExternalStorageDirectory(), "Pictures")

    @Before
    fun setUp() {
        EmulatedDevice.setUp(allFilesAccess = false)
        AppScreen.registerStorageDocuments()
    }

    /**
     * Access is granted before the screen exists, then Pictures is picked by its document id and
     * scanned, so the start button carries the count of files found.
     */
    private fun screenWithScannedPictures(): AppScreen {
        EmulatedDevice.setAllFilesAccess(true)
        val screen = AppScreen(compose)
        screen.pickFolder("添加文件夹", "primary:Pictures")
        screen.scan()
        return screen
    }

    /**
     * Switches are addressed by their position among all toggleable nodes in screen order, so
     * adding a switch above another shifts the index every caller passes.
     */
    private fun toggle(index: Int) = compose.onAllNodes(isToggleable())[index].performScrollTo().performClick()

    /**
     * Sliders are found through the SetProgress action they expose, and the value is set directly,
     * not dragged; index 0 is the image quality slider and index 1 the video one, as the labels
     * checked after each call show.
     */
    private fun slide(index: Int, value: Float) = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[index]
        .performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(value) }

    @Test
    fun startsAsksForAccessAndDropsTheCardOnceGranted() {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        scenario.onActivity { activity ->
            val asked = shadowOf(activity).lastRequestedPermission
            // On launch the activity must request READ_MEDIA_IMAGES.
            assertTrue(asked.requestedPermissions.contains(Manifest.permission.READ_MEDIA_IMAGES))
        }
        compose.onNodeWithText("媒体压缩").assertIsDisplayed()
        compose.onNodeWithText("添加文件夹").assertIsDisplayed()
        compose.onNodeWithText("需要所有文件访问权限").assertIsDisplayed()

        // The settings button must open the all-files-access page for this package, checked
        // through the next started intent.
        compose.onNodeWithText("前往设置授予权限").performClick()
        scenario.onActivity { activity ->
            val settings = shadowOf(activity).nextStartedActivity
            assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.action)
            assertEquals(Uri.parse("package:meltaro.example.com"), settings.data)
        }
        EmulatedDevice.setAllFilesAccess(true)
        // The grant happens outside the UI, so the card is only expected to be gone after the
        // paused test clock has been moved on.
        compose.mainClock.advanceTimeBy(1100)
        compose.onNodeWithText("需要所有文件访问权限").assertDoesNotExist()
    }

    @Test
    fun everySettingReachesTheRun() {
        // A 1600x1200 photo inside a subfolder, so both the resize and the flat output layout can
        // be checked.
        val photo = TestMedia.jpeg(File(pictures, "trip/a.jpg"), 1600, 1200)
        val output = File(Environment.getExternalStorageDirectory(), "Compressed").apply { mkdirs() }
        val saved = mutableListOf<JSONObject>()
        // Each string written to compression_state is parsed as JSON and kept; the first entry is
        // checked below as the state the run started with.
        val listener = android.content.SharedPreferences.OnSharedPreferenceChangeListener { prefs, key ->
            prefs.getString(key, null)?.let { saved += JSONObject(it) }
        }
        context.getSharedPreferences("compression_state", Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(listener)
        val screen = screenWithScannedPictures()

        slide(0, 37f)
        assertTrue(screen.shows("图片质量: 37%"))
        // Slider position 20 must show and be saved as CRF 31.
        screen.click("H.265")
        slide(1, 20f)
        assertTrue(screen.shows("CRF值: 31"))
        toggle(0) // hardware encoding off
        // There are two 设置 buttons: the first opens the image size dialog, the second the video
        // one.
        compose.onAllNodesWithText("设置")[0].performScrollTo().performClick()
        screen.tap("720p (1280px)")
        screen.tap("确定")
        compose.onAllNodesWithText("设置")[1].performScrollTo().performClick()
        compose.onNodeWithText("自定义边长").performTextReplacement("500")
        screen.tap("确定")
        assertTrue(screen.shows("500px"))
        compose.onAllNodesWithText("设置")[1].performScrollTo().performClick()
        compose.onNodeWithText("自定义边长").performTextClearance()
        screen.tap("确定")
        // Clearing the custom field sets video size back to 原始, saved as maxVideoLength 0, while
        // the image size chosen earlier stays at 1280px.
        assertTrue(screen.shows("1280px") && screen.shows("原始"))
        // A picked folder with no real path behind it is not taken.
        screen.pickFolder("选择输出目录", "home")
        // The rejected pick leaves no output line at all.
        assertFalse(screen.shows("输出到:", substring = true))
        screen.pickFolder("选择输出目录", "primary:Compressed")
        assertTrue(screen.shows("输出到: ${output.absolutePath}"))
        toggle(2) // keep folder structure off
        toggle(3) // keep metadata off

        screen.click("开始压缩 (1 个文件)")
        screen.waitFor("共 1 个文件")

        // The first saved state carries every setting chosen above.
        val run = saved.first()
        assertEquals(37, run.getInt("imageQuality"))
        assertEquals(31, run.getInt("videoQuality"))
        assertEquals("H.265", run.getString("videoCodec"))
        assertFalse(run.getBoolean("hardwareAcceleration"))
        assertEquals(1280, run.getInt("maxImageLength"))
        assertEquals(0, run.getInt("maxVideoLength"))
        assertEquals(output.absolutePath, run.getString("outputDirectory"))
        assertFalse(run.getBoolean("keepFolderStructure"))
        assertFalse(run.getBoolean("preserveMetadata"))
        // The long side 1600 is cut to 1280, a factor of 0.8, so 1200 becomes 960; with folder
        // structure off the file lands at Compressed/a.jpg, not Compressed/trip/a.jpg.
        assertEquals(1280 to 960, TestMedia.imageSize(File(output, "a.jpg")))
        // Output mode leaves the original in place.
        assertTrue(photo.exists())
    }

    @Test
    fun compressesFromTheScreenThenReplaces() {
        val photo = TestMedia.jpeg(File(pictures, "trip/a.jpg"), 1600, 1200)
        // A fixed modification time, to check that it carries over to the compressed copy and to
        // the replaced file.
        photo.setLastModified(1_600_000_000_000)
        val screen = screenWithScannedPictures()

        screen.click("开始压缩 (1 个文件)")
        screen.waitFor("共 1 个文件，成功 1")
        assertTrue(screen.shows("a.jpg: ", substring = true))
        // With no output folder chosen, the result goes under compressed in the app's external
        // files folder, keeping trip/ relative to the picked Pictures folder.
        val compressed = File(context.getExternalFilesDir(null), "compressed/trip/a.jpg")
        // The range 1 until the original length means the result is non-empty and strictly
        // smaller.
        assertTrue(compressed.length() in 1 until photo.length())
        assertEquals(1_600_000_000_000, compressed.lastModified())

        val before = photo.length()
        toggle(1) // replace mode
        screen.click("开始压缩 (1 个文件)")
        screen.waitFor("共 1 个文件，成功 1")
        // Replace mode overwrites the original itself and still keeps its modification time.
        assertTrue(photo.length() < before)
        assertEquals(1_600_000_000_000, photo.lastModified())
    }

    /**
     * Saves a state as if the first of three files were done: currentIndex 1, totalFiles 3, and
     * one result of 2000 B to 1000 B at 50%; the Out folder is not created here.
     */
    private fun saveRunAfterFirstOfThree(): List<File> {
        val files = (1..3).map { TestMedia.jpeg(File(pictures, "p$it.jpg")) }
        StatePersistence(context).saveState(
            CompressionState(
                selectedDirectories = listOf(pictures.absolutePath),
                filesToCompress = files.map { it.absolutePath },
                imageQuality = 60, videoQuality = 24, maxImageLength = 0, maxVideoLength = 0,
                replaceOriginal = false, outputDirectory = File(pictures.parentFile, "Out").absolutePath,
                keepFolderStructure = true, preserveMetadata = true, videoCodec = "H.264",
                hardwareAcceleration = true, currentIndex = 1, totalFiles = 3,
                compressionResults = listOf(CompressionResult(files[0].absolutePath, "/done/p1.jpg", 2000, 1000, 50.0, true))
            )
        )
        return files
    }

    @Test
    fun resumesASavedRun() {
        saveRunAfterFirstOfThree()
        // The output folder is created before the screen starts, so the resumed run has a place to
        // write to.
        File(pictures.parentFile, "Out").mkdirs()
        val screen = AppScreen(compose)
        assertTrue(screen.shows("发现未完成的压缩任务"))
        assertTrue(screen.shows("1 / 3", substring = true))

        screen.tap("继续")
        screen.waitFor("共 3 个文件，成功 3")
        // Settings come back from the saved state, here videoQuality 24.
        assertTrue(screen.shows("CRF值: 24"))
        // The stored result is shown as saved: 2000 B / 1024 gives 1.95 KB, and 1000 B stays in
        // bytes because it is below 1024.
        assertTrue(screen.shows("p1.jpg: 1.95 KB → 1000.00 B (50.0%)"))
        // p1 is not compressed again; only p2 and p3 are written to Out.
        assertFalse(File(pictures.parentFile, "Out/p1.jpg").exists())
        assertTrue(File(pictures.parentFile, "Out/p2.jpg").exists() && File(pictures.parentFile, "Out/p3.jpg").exists())
        // A finished run leaves no unfinished task behind.
        assertFalse(StatePersistence(context).hasUnfinishedTask())
    }

    @Test
    fun restartClearsTheSavedRun() {
        saveRunAfterFirstOfThree()
        val screen = AppScreen(compose)
        screen.tap("重新开始")
        assertFalse(screen.shows("发现未完成的压缩任务"))
        // Closing the activity and building a new screen shows that the cleared run was stored,
        // not merely hidden.
        screen.scenario.close()

        AppScreen(compose)
        assertFalse(compose.onAllNodesWithText("发现未完成的压缩任务").fetchSemanticsNodes().isNotEmpty())
    }
}
