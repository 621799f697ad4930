package meltaro.example.com.ui

import java.io.File

/**
 * Content type of every directory item: null, whatever is passed in.
 */
internal object DirectoryItemsNullContentType : Function1<File, Void?> {
    override fun invoke(directory: File): Void? = null
}
