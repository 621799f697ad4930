/*
 * Renders the directory at a list index as a DirectoryItem, with a remembered
 * FileSelectorDirectoryRemoveAction as its remove callback.
 */
package meltaro.example.com.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import java.io.File

internal class DirectoryItemContent(
    private val items: List<File>,
    private val onDirectoriesUpdated: (List<File>) -> Unit,
    private val selectedDirectories: List<File>
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        val directory = items[index]
        DirectoryItem(
            directory = directory,
            onRemove = remember(onDirectoriesUpdated, selectedDirectories, directory) {
                FileSelectorDirectoryRemoveAction(
                    onDirectoriesUpdated,
                    selectedDirectories,
                    directory
                )
            }
        )
    }
}
