/*
 * Runs the compression utilities on real media: JPEGs drawn by TestMedia and MP4s made by the
 * machine's ffmpeg. Single-file calls are checked for output location, folder structure,
 * modification time, resizing and failure on unknown types. Batch runs are checked for progress
 * indices, summaries and cleanup of temporary files; the Uri entry points and cancelling a running
 * video encode are covered last.
 */
package meltaro.example.com.utils

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import meltaro.example.com.EmulatedDevice
import meltaro.example.com.TestMedia
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CompressionManagerTest {
    @get:Rule
    val temp = TemporaryFolder()

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() = EmulatedDevice.setUp()

    @Test
    fun compressesImageIntoOutputFolderKeepingStructureAndTime() = runBlocking {
        val base = temp.newFolder("photos")
        val original = TestMedia.jpeg(File(base, "trip/beach.jpg"))
        original.setLastModified(1_600_000_000_000)
        val output = temp.newFolder("out")

        val result = CompressionManager.compressFile(
            context, original, imageQuality = 60, maxImageLength = 800, outputDirectory = output,
            keepFolderStructure = true, preserveMetadata = true, baseDirectory = base
        )

        val compressed = File(output, "trip/beach.jpg")
        // The error message is passed as the assertion message, so a failed run shows its reason.
        assertTrue(result.errorMessage, result.success)
        assertEquals(compressed, result.compressedFile)
        assertTrue(compressed.length() < original.length())
        // The default 1200x900 image with its long side limited to 800 scales by 2/3, giving
        // 800x600.
        assertEquals(800 to 600, TestMedia.imageSize(compressed))
        assertEquals(1_600_000_000_000, compressed.lastModified())
    }

    @Test
    fun imageRules() = runBlocking {
        // Without an output folder the result goes to the app's default one, flat.
        val original = TestMedia.jpeg(File(temp.root, "a.jpg"))
        val result = CompressionManager.compressFile(context, original, imageQuality = 60)
        // Without a base directory the file goes straight into compressed, with no subfolder.
        assertEquals(File(context.getExternalFilesDir(null), "compressed/a.jpg"), result.compressedFile)

        // A result that is not smaller keeps the original bytes.
        val small = TestMedia.jpeg(File(temp.root, "small.jpg"), 64, 48, quality = 10)
        val kept = CompressionManager.compressFile(context, small, imageQuality = 100, outputDirectory = temp.newFolder("o"))
        // A 64x48 image saved at quality 10 does not get smaller when re-encoded at 100, so the
        // output holds the original bytes.
        assertArrayEquals(small.readBytes(), kept.compressedFile.readBytes())

        // Replace mode overwrites the original in place.
        val replaced = TestMedia.jpeg(File(temp.root, "r.jpg"))
        val size = replaced.length()
        val inPlace = CompressionManager.compressFile(context, replaced, imageQuality = 50, replaceOriginal = true)
        assertEquals(replaced, inPlace.compressedFile)
        assertTrue(replaced.length() < size)

        val text = temp.newFile("notes.txt").apply { writeText("hello") }
        val failed = CompressionManager.compressFile(context, text)
        assertFalse(failed.success)
        // Called with defaults only, a text file fails with this message and no exception.
        assertEquals("不支持的文件类型", failed.errorMessage)
    }

    @Test
    fun compressesVideoThroughSoftwareFallback() = runBlocking {
        // A 3 s 1280x720 MPEG-4 at 8 Mbit/s, large enough that re-encoding shrinks it.
        val original = TestMedia.mp4(File(temp.root, "clip.mp4"))
        val progress = mutableListOf<Float>()

        val result = CompressionManager.compressFile(
            context, original, videoQuality = 28, maxVideoLength = 640, outputDirectory = temp.newFolder("out"),
            onProgressUpdate = { p, _ -> progress += p }
        )

        assertTrue(result.errorMessage, result.success)
        assertTrue(result.compressedSize < result.originalSize)
        // The long side 1280 limited to 640 halves the frame, giving 640x360.
        assertEquals(640 to 360, TestMedia.videoSize(result.compressedFile))
        // Progress from ffmpeg's time= lines, then the final 1.
        assertTrue(progress.size > 1)
        assertEquals(1f, progress.last())
    }

    @Test
    fun compressFilesBatchCleansTempFiles() = runBlocking {
        val base = temp.newFolder("batch")
        val files = listOf("1.jpg", "2.jpg", "sub/3.png").map { TestMedia.jpeg(File(base, it)) }
        // A leftover temporary file in the cache before the batch; the count of zero afterwards
        // requires the batch to remove it as well.
        File(context.cacheDir, "temp_image_left_over.jpg").writeText("stale")
        val progress = mutableListOf<Int>()

        val results = CompressionManager.compressFiles(
            context, files, imageQuality = 60, outputDirectory = temp.newFolder("out"),
            baseDirectories = listOf(base), onProgressUpdate = { index, _, _ -> progress += index }
        )

        assertEquals(3, results.size)
        assertTrue(results.all { it.success })
        // Indices are one-based, 1 to 3; distinct allows one file to report several times.
        assertEquals(listOf(1, 2, 3), progress.distinct())
        assertEquals(0, CacheCleaner.getTempFilesCount(context))
        assertEquals(CompressionManager.calculateTotalSize(files), results.sumOf { it.originalSize })
        val summary = CompressionManager.getCompressionSummary(results)
        assertEquals(3, summary["successful"])
        // The summary map holds the count of successful files and a positive overall ratio.
        assertTrue(summary["totalCompressionRatio"] as Double > 0.0)
    }

    @Test
    fun compressesFromUris() = runBlocking {
        val image = TestMedia.jpeg(File(temp.root, "u.jpg"))
        val fromImage = ImageCompressor.compressImageFromUri(context, Uri.fromFile(image), quality = 60, maxLength = 600)
        // 1200x900 with a 600 limit gives 600x450.
        assertEquals(600 to 450, TestMedia.imageSize(fromImage))

        val video = TestMedia.mp4(File(temp.root, "u.mp4"), 640, 360, 1)
        val target = File(temp.root, "out/u.mp4")
        val fromVideo = FFmpegKitVideoCompressor(context).compressVideoFromUri(
            context, Uri.fromFile(video), crfValue = 30, outputFile = target, maxLength = 320, useHardwareAcceleration = false
        )
        // 640x360 with a 320 limit gives 320x180.
        assertEquals(320 to 180, TestMedia.videoSize(fromVideo))

        // Cancelling ends the running ffmpeg, and the call fails.
        val long = TestMedia.mp4(File(temp.root, "long.mp4"), 1280, 720, 30)
        // Completed at the first progress report; later complete calls return false and change
        // nothing.
        val started = CompletableDeferred<Unit>()
        val compressor = FFmpegKitVideoCompressor(context)
        // The encode runs on the IO dispatcher so this coroutine can wait for it to start and then
        // cancel it.
        val run = async(Dispatchers.IO) {
            runCatching {
                compressor.compressVideo(long, outputFile = File(temp.root, "long-out.mp4"), context = context,
                    useHardwareAcceleration = false, onProgressUpdate = { started.complete(Unit) })
            }
        }
        started.await()
        compressor.cancelCompression()
        // runCatching turns the thrown failure into a failed Result.
        assertTrue(run.await().isFailure)

        // A file that is no video falls back to a copy of the original.
        val broken = File(temp.root, "broken.mp4").apply { writeText("not a video at all") }
        val copy = FFmpegKitVideoCompressor(context).compressVideoFromUri(context, Uri.fromFile(broken), outputFile = File(temp.root, "copy.mp4"))
        // The original's text comes back unchanged in the output file.
        assertEquals("not a video at all", copy.readText())
        // The temporary copies of the Uris' videos are gone, on success and on failure alike.
        assertEquals(emptyList<String>(), context.cacheDir.list()!!.filter { it.startsWith("temp_video_") })
    }
}
