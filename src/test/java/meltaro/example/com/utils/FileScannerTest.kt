/*
 * Tests FileScanner's three sources: a MediaStore query, a fixed list of public folders and a
 * recursive folder walk that must honour cancellation. The MediaStore is replaced by
 * MediaStoreRows, a ContentProvider whose rows the test sets and which records the selection and
 * arguments it receives, so the query's date range can be checked. Size formatting is checked at
 * the byte, KB and MB steps.
 */
package meltaro.example.com.utils

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.Date
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FileScannerTest {
    @get:Rule
    val temp = TemporaryFolder()

    @Test
    fun scansTheMediaStore() = runBlocking {
        val photo = temp.newFile("a.jpg")
        val clip = temp.newFile("v.mp4")
        // Image rows include a path with no file and a repeat; the video rows repeat the photo
        // too.
        MediaStoreRows.images = listOf(photo.path, "/gone/b.jpg", photo.path)
        MediaStoreRows.videos = listOf(clip.path, photo.path)
        // Registered under the MediaStore authority, so the scanner's queries reach
        // MediaStoreRows.
        Robolectric.setupContentProvider(MediaStoreRows::class.java, MediaStore.AUTHORITY)

        // 1_000_500 ms is passed as "1000" and 2_000_000 ms as "2000".
        val found = FileScanner.scanMediaStore(ApplicationProvider.getApplicationContext(), Date(1_000_500), Date(2_000_000))

        // Missing files and repeats are dropped; dates go to the query in seconds, both ends included.
        assertEquals(listOf(photo, clip), found)
        assertEquals("date_modified >= ? AND date_modified <= ?", MediaStoreRows.selection)
        assertEquals(listOf("1000", "2000"), MediaStoreRows.arguments)
    }

    @Test
    fun defaultDirectoriesAndSizes() {
        val expected = listOf(
            Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_MOVIES,
            Environment.DIRECTORY_DOWNLOADS, Environment.DIRECTORY_DCIM
        ).map { Environment.getExternalStoragePublicDirectory(it).apply { mkdirs() } }
        // The folders are created first; the expected order is Pictures, Movies, Downloads, DCIM.
        assertEquals(expected, FileScanner.getDefaultDirectories())

        val file = temp.newFile()
        assertEquals("0 B", FileScanner.getFileSizeString(file))
        file.writeBytes(ByteArray(1536))
        // 1536 / 1024 gives 1.50 KB.
        assertEquals("1.50 KB", FileScanner.getFileSizeString(file))
        file.writeBytes(ByteArray(3 * 1024 * 1024))
        // 3 * 1024 * 1024 bytes gives exactly 3.00 MB.
        assertEquals("3.00 MB", FileScanner.getFileSizeString(file))
    }

    @Test
    fun aCancelledScanStaysCancelled() = runBlocking {
        val root = temp.newFolder("tree")
        File(root, "sub").mkdirs()
        val scan = async(Dispatchers.IO) {
            // Cancelled once the top folder is listed, before its subfolder is scanned.
            FileScanner.scanDirectory(object : File(root.path) {
                // Cancels the Deferred running this scan from inside listFiles, so the scan sees
                // cancellation partway through the walk.
                override fun listFiles() = super.listFiles().also { this@async.cancel() }
            })
        }
        // The scan must end with CancellationException rather than return a partial list.
        assertTrue(runCatching { scan.await() }.exceptionOrNull() is CancellationException)
    }

    /** The media store of the emulated phone: its rows are set by the test. */
    class MediaStoreRows : ContentProvider() {
        /**
         * Static state set by the test before the query and filled in by it; it stays in place
         * between tests in the same JVM.
         */
        companion object {
            var images = emptyList<String>()
            var videos = emptyList<String>()
            var selection: String? = null
            var arguments: List<String>? = null
        }

        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
            // Qualified because the selection parameter shadows the companion property.
            MediaStoreRows.selection = selection
            arguments = args?.toList()
            // One DATA column; rows come from videos when "video" is a path segment of the Uri,
            // otherwise from images.
            return MatrixCursor(arrayOf(MediaStore.MediaColumns.DATA)).apply {
                (if ("video" in uri.pathSegments) videos else images).forEach { addRow(arrayOf(it)) }
            }
        }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }
}
