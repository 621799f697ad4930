/*
 * Renders the file at a list index as a FileItem, with a remembered FileRemoveAction that shares
 * the selectedFiles state.
 */
package meltaro.example.com.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.io.File

internal class FileItemContent(
    private val items: List<File>,
    private val onFilesSelected: (List<File>) -> Unit,
    private val selectedFiles: MutableState<List<File>>
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        val file = items[index]
        // Rebuilt only when the file or callback changes; the action reads selectedFiles when
        // invoked, so it sees the current selection.
        val onRemove = remember(file, onFilesSelected) {
            FileRemoveAction(file, onFilesSelected, selectedFiles)
        }
        FileItem(file, onRemove)
    }
}
