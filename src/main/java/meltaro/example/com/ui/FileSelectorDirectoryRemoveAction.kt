/*
 * A no-argument callback that reports the selected directories, minus one directory, to an update
 * handler.
 */
package meltaro.example.com.ui

import java.io.File

/**
 * 文件选择器的目录移除动作。
 */
class FileSelectorDirectoryRemoveAction(
    private val onDirectoriesUpdated: (List<File>) -> Unit,
    private val selectedDirectories: List<File>,
    private val directory: File
) : () -> Unit {

    override fun invoke() {
        // List minus builds a new list without the first element equal to directory;
        // selectedDirectories itself is not changed.
        onDirectoriesUpdated(selectedDirectories - directory)
    }
}
