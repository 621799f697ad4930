/*
 * Exercises how files get into the screen's list: adding and removing folders, scanning them with
 * type and time filters, and adding single files through pickers and the camera. Every test runs
 * with all-files access granted and the Pictures folder present on the emulated storage. Picker
 * and camera requests are answered by the test, and the date and time dialogs are driven through
 * Robolectric shadows.
 */
package meltaro.example.com.ui

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import meltaro.example.com.AppScreen
import meltaro.example.com.EmulatedDevice
import meltaro.example.com.TestMedia
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class FileSelectorTest {
    // Coroutines of the screen resume on the main thread, as on a phone, so a scan publishes its
    // results there and not from a worker thread.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val compose = createEmptyComposeRule(Dispatchers.Main)

    private val pictures get() = File(Environment.getExternalStorageDirectory(), "Pictures")

    @Before
    fun setUp() {
        EmulatedDevice.setUp(allFilesAccess = true)
        AppScreen.registerStorageDocuments()
        pictures.mkdirs() // the folder picker offers only folders that exist
    }

    @Test
    fun addsAndRemovesAFolder() {
        val screen = AppScreen(compose)
        screen.pickFolder("添加文件夹", "primary:Pictures")
        // The picked folder is listed by its absolute path and vanishes once removed by name.
        assertTrue(screen.shows(pictures.absolutePath))

        screen.remove("Pictures")
        assertFalse(screen.shows(pictures.absolutePath))
    }

    @Test
    fun scansByTypeAndTime() {
        // Small 40x30 images keep the scans quick.
        TestMedia.jpeg(File(pictures, "new.jpg"), 40, 30)
        TestMedia.jpeg(File(pictures, "trip/old.jpg"), 40, 30).setLastModified(1_500_000_000_000)
        // clip.mp4 holds only text yet is counted below, so the scan selects it without decoding
        // its contents.
        File(pictures, "clip.mp4").writeText("video")
        File(pictures, "notes.txt").writeText("text")
        // Created now so the folder picker can offer it at the end of the test.
        File(Environment.getExternalStorageDirectory(), "Empty").mkdirs()
        val screen = AppScreen(compose)
        screen.pickFolder("添加文件夹", "primary:Pictures")

        screen.scan()
        // The count 3 covers new.jpg, trip/old.jpg from the subfolder and clip.mp4; notes.txt is
        // left out.
        assertTrue(screen.shows("开始压缩 (3 个文件)"))
        assertFalse(screen.shows("notes.txt"))

        screen.click("仅视频")
        screen.scan()
        assertTrue(screen.shows("clip.mp4") && !screen.shows("new.jpg"))

        // Images from 2020 on: the old one drops out.
        screen.click("仅图片")
        // The start time is set through two dialogs in turn: a date dialog, then a time dialog
        // opened once the date is confirmed.
        screen.click("选择开始时间")
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            updateDate(2020, 0, 1)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // Idling the looper lets the time dialog open, so it is the latest dialog fetched next.
        ShadowLooper.idleMainLooper()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply {
            updateTime(8, 30)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        assertTrue(screen.shows("2020-01-01 08:30"))
        assertTrue(screen.shows("开始时间: 2020-01-01"))
        screen.scan()
        assertTrue(screen.shows("new.jpg") && !screen.shows("old.jpg") && !screen.shows("clip.mp4"))
        assertTrue(screen.shows("开始压缩 (1 个文件)"))

        // Clearing the filter brings old.jpg back on the next scan; removing it from the list
        // leaves one file.
        screen.click("清除")
        screen.scan()
        screen.remove("old.jpg")
        assertTrue(screen.shows("开始压缩 (1 个文件)") && screen.shows("new.jpg"))

        // A folder with nothing to compress gives an empty list.
        screen.remove("Pictures")
        screen.pickFolder("添加文件夹", "primary:Empty")
        screen.scan()
        assertFalse(screen.shows("开始压缩", substring = true))
    }

    @Test
    fun addsPickedAndCapturedFiles() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val photo = TestMedia.jpeg(File(context.cacheDir, "photo.jpg"), 40, 30)
        val video = File(context.cacheDir, "movie.mp4").apply { writeText("video") }
        val screen = AppScreen(compose)

        // Returns the intent the screen launched, so each entry's action can be checked.
        fun pick(entry: String, data: Intent?): Intent {
            screen.click("添加文件")
            screen.tap(entry)
            return screen.answerPicker(data)
        }
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick("选择文件", Intent().setData(Uri.fromFile(photo))).action)
        screen.waitFor("photo.jpg")
        assertEquals(Intent.ACTION_GET_CONTENT, pick("从相册选择视频", Intent().setData(Uri.fromFile(video))).action)
        // A null answer is a cancelled pick and adds nothing, so the count stays at two.
        assertEquals(Intent.ACTION_GET_CONTENT, pick("从相册选择图片", null).action)
        screen.waitFor("开始压缩 (2 个文件)")

        // The camera writes to the Uri it was handed.
        for ((entry, action) in listOf("拍照" to MediaStore.ACTION_IMAGE_CAPTURE, "录像" to MediaStore.ACTION_VIDEO_CAPTURE)) {
            screen.click("添加文件")
            screen.tap(entry)
            // The request must carry a FileProvider Uri for a file under camera in the app's
            // external files folder; the test writes a JPEG there in place of the camera.
            screen.scenario.onActivity { activity ->
                val request = org.robolectric.Shadows.shadowOf(activity).peekNextStartedActivityForResult().intent
                assertEquals(action, request.action)
                val target = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
                val file = File(File(context.getExternalFilesDir(null), "camera"), target.lastPathSegment!!)
                assertEquals(target, FileProvider.getUriForFile(context, "meltaro.example.com.fileprovider", file))
                photo.copyTo(file)
            }
            // The camera's answer carries no data; the file behind the handed Uri is what gets
            // added.
            screen.answerPicker(null)
        }
        // Four files: the two picked ones plus the photo and the video written for the camera.
        assertTrue(screen.shows("开始压缩 (4 个文件)"))
    }
}
