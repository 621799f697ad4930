package meltaro.example.com.ui

import java.io.File

/**
 * Content type of every selected file item: null, whatever is passed in.
 */
internal object SelectedFileItemsNullContentType : Function1<File, Void?> {
    override fun invoke(file: File): Void? = null
}
