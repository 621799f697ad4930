/*
 * Maps a list index to the content type given for the file there.
 */
package meltaro.example.com.ui

import java.io.File

internal class FileItemsContentType(
    private val contentType: Function1<File, Any?>,
    private val items: List<File>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
