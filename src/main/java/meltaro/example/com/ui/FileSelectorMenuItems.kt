/*
 * Supplies five dropdown entries for adding media: a document picker for images or videos, gallery
 * pickers for images and for videos, and camera capture for a photo or a video. Each click
 * launches its activity-result launcher and then closes the menu by clearing the shared
 * showFilePickerMenu flag. Camera entries first get a target Uri from createTempImageUri or
 * createTempVideoUri, which are also handed the matching temp Uri state.
 */
package meltaro.example.com.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * 文件选择器“添加文件”菜单的菜单项。
 */
class FileSelectorMenuItems(
    private val fileLauncher: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    private val galleryLauncher: ManagedActivityResultLauncher<String, List<Uri>>,
    private val cameraImageLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    private val context: Context,
    private val cameraVideoLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    private val showFilePickerMenu: MutableState<Boolean>,
    private val tempImageUri: MutableState<Uri?>,
    private val tempVideoUri: MutableState<Uri?>
) {

    @Composable
    fun ColumnScope.Content() {
        // remember keyed on the launcher keeps the same click lambda across recompositions until
        // the launcher changes.
        val onFileClick = remember(fileLauncher) {
            {
                // Passing both MIME patterns lets one picker accept images and videos together.
                fileLauncher.launch(arrayOf("image/*", "video/*"))
                showFilePickerMenu.value = false
            }
        }
        DropdownMenuItem(text = { Text("选择文件") }, onClick = onFileClick)

        val onGalleryImageClick = remember(galleryLauncher) {
            {
                galleryLauncher.launch("image/*")
                showFilePickerMenu.value = false
            }
        }
        DropdownMenuItem(text = { Text("从相册选择图片") }, onClick = onGalleryImageClick)

        // Shares the launcher with the image entry; only the MIME string passed at launch differs.
        val onGalleryVideoClick = remember(galleryLauncher) {
            {
                galleryLauncher.launch("video/*")
                showFilePickerMenu.value = false
            }
        }
        DropdownMenuItem(text = { Text("从相册选择视频") }, onClick = onGalleryVideoClick)

        // Also keyed on context, because the capture Uri is created from it.
        val onCameraImageClick = remember(cameraImageLauncher, context) {
            {
                // createTempImageUri runs on every click, before the camera is launched with its
                // result.
                cameraImageLauncher.launch(createTempImageUri(context, tempImageUri))
                showFilePickerMenu.value = false
            }
        }
        DropdownMenuItem(text = { Text("拍照") }, onClick = onCameraImageClick)

        val onCameraVideoClick = remember(cameraVideoLauncher, context) {
            {
                // Same flow as the photo entry, using the video Uri helper and the tempVideoUri
                // state.
                cameraVideoLauncher.launch(createTempVideoUri(context, tempVideoUri))
                showFilePickerMenu.value = false
            }
        }
        DropdownMenuItem(text = { Text("录像") }, onClick = onCameraVideoClick)
    }
}
