/*
 * Removes one file from the shared selection state and passes the new list on; minus drops only
 * the first equal entry.
 */
package meltaro.example.com.ui

import androidx.compose.runtime.MutableState
import java.io.File

class FileRemoveAction(
    private val file: File,
    private val onFilesSelected: (List<File>) -> Unit,
    private val selectedFiles: MutableState<List<File>>
) : Function0<Unit> {
    override fun invoke() {
        selectedFiles.value = selectedFiles.value - file
        onFilesSelected(selectedFiles.value)
    }
}
