package meltaro.example.com.ui

import java.io.File

/**
 * Returns null for every directory, whatever is passed in.
 */
internal object DirectoryItemsKeyNull : Function1<File, Void?> {
    override fun invoke(directory: File): Void? = null
}
