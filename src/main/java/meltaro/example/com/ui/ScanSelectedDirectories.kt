/*
 * Scans each selected directory with the FileScanner call for the current scan mode and date
 * range. It merges the results without repeating an absolute path, stores them in scannedFiles and
 * passes them to onScanComplete. In every case, isScanning is set back to false at the end.
 */
package meltaro.example.com.ui

import androidx.compose.runtime.MutableState
import java.io.File
import java.util.Date
import kotlinx.coroutines.CancellationException
import meltaro.example.com.utils.FileScanner

suspend fun scanSelectedDirectories(
    selectedDirectories: List<File>,
    onScanComplete: (List<File>) -> Unit,
    startDate: MutableState<Date?>,
    endDate: MutableState<Date?>,
    scanMode: MutableState<ScanMode>,
    scannedFiles: MutableState<List<File>>,
    isScanning: MutableState<Boolean>
) {
    try {
        val allFiles = mutableListOf<File>()
        val uniqueFilePaths = mutableSetOf<String>()

        selectedDirectories.forEach { directory ->
            val files = when (scanMode.value) {
                ScanMode.IMAGES_ONLY -> FileScanner.scanImages(directory, startDate.value, endDate.value)
                ScanMode.VIDEOS_ONLY -> FileScanner.scanVideos(directory, startDate.value, endDate.value)
                ScanMode.BOTH -> FileScanner.scanDirectory(directory, startDate.value, endDate.value)
            }
            // If two directories return files with the same absolute path, only the first one seen
            // is kept, in directory order.
            files.forEach { file ->
                if (!uniqueFilePaths.contains(file.absolutePath)) {
                    allFiles.add(file)
                    uniqueFilePaths.add(file.absolutePath)
                }
            }
        }

        scannedFiles.value = allFiles
        onScanComplete(scannedFiles.value)
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine stops rather than being absorbed by the
        // generic catch below.
        throw e
    } catch (e: Exception) {
        // A failed scan leaves the previous results in place.
    } finally {
        isScanning.value = false
    }
}
