/*
 * Checks, with Robolectric's application context, that StatePersistence keeps a saved
 * CompressionState across instances, loads it back equal, and reports an unfinished task for index
 * 1 of 2 but not for 2 of 2 or after clearing.
 */
package meltaro.example.com.utils

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StatePersistenceTest {
    /**
     * Builds a two-file state that differs only by currentIndex, so each save below changes just
     * the progress.
     */
    private fun state(currentIndex: Int) = CompressionState(
        selectedDirectories = listOf("/storage/emulated/0/DCIM"),
        filesToCompress = listOf("/storage/emulated/0/DCIM/a.jpg", "/storage/emulated/0/DCIM/b.mp4"),
        imageQuality = 70, videoQuality = 28, maxImageLength = 1920, maxVideoLength = 0,
        replaceOriginal = false, outputDirectory = null, keepFolderStructure = true, preserveMetadata = false,
        videoCodec = "H.265", hardwareAcceleration = false, currentIndex = currentIndex, totalFiles = 2,
        compressionResults = listOf(CompressionResult("/a.jpg", "/out/a.jpg", 100, 60, 40.0, true, timestamp = 5))
    )

    @Test
    fun onlyARunShortOfItsLastFileIsUnfinished() {
        val persistence = StatePersistence(ApplicationProvider.getApplicationContext())
        assertFalse(persistence.hasUnfinishedTask())

        persistence.saveState(state(1))
        // A fresh instance sees the task, so the state outlives the object that saved it.
        assertTrue(StatePersistence(ApplicationProvider.getApplicationContext()).hasUnfinishedTask())
        assertEquals(state(1), persistence.loadState())

        // With currentIndex equal to totalFiles (2 of 2), the run counts as done.
        persistence.saveState(state(2))
        assertFalse(persistence.hasUnfinishedTask())

        persistence.saveState(state(0))
        // Clearing drops whatever state was stored, here one starting at index 0.
        persistence.clearState()
        assertFalse(persistence.hasUnfinishedTask())
    }
}
