package meltaro.example.com.ui

import java.io.File

/**
 * Returns null for every file, whatever is passed in.
 */
internal object FileItemsKeyNull : Function1<File, Void?> {
    override fun invoke(directory: File): Void? = null
}
