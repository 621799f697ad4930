package meltaro.example.com

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.DocumentsContract
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Drives MainActivity as a user does; the system pickers are answered through Robolectric. */
class AppScreen(private val compose: ComposeTestRule) {
    val scenario: ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    fun click(text: String, substring: Boolean = false) {
        compose.onNodeWithText(text, substring = substring).performScrollTo().performClick()
    }

    /** Clicks a node that is not in the scrolling screen (a dialog's or a menu's). */
    fun tap(text: String) {
        compose.onNodeWithText(text).performClick()
    }

    /** Removes a listed folder or file with its button, bringing its list into view first. */
    fun remove(name: String) {
        val button = hasContentDescription("移除 $name")
        compose.onNode(hasScrollToIndexAction() and hasAnyDescendant(button)).performScrollTo()
        compose.onNode(button).performScrollTo().performClick()
    }

    fun shows(text: String, substring: Boolean = false): Boolean =
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

    /** Scans the chosen folders and waits until the scan has ended. */
    fun scan() {
        click("扫描文件")
        compose.waitUntil(10_000) { shows("扫描文件") }
    }

    fun waitFor(text: String, seconds: Long = 60) {
        compose.waitUntil(seconds * 1000) { shows(text, substring = true) }
    }

    /** The system picker opened last answers with this result; returns the intent that opened it. */
    fun answerPicker(data: Intent?, resultCode: Int = Activity.RESULT_OK): Intent {
        lateinit var intent: Intent
        scenario.onActivity { activity ->
            val started = shadowOf(activity).nextStartedActivityForResult
            intent = started.intent
            shadowOf(activity).receiveResult(intent, resultCode, data)
        }
        compose.waitForIdle()
        return intent
    }

    /** Picks a folder of the shared storage (e.g. "primary:Pictures") in the system folder picker. */
    fun pickFolder(button: String, documentId: String) {
        click(button)
        answerPicker(Intent().setData(DocumentsContract.buildTreeDocumentUri(STORAGE_DOCUMENTS, documentId)))
    }

    companion object {
        private const val STORAGE_DOCUMENTS = "com.android.externalstorage.documents"

        /** The phone's storage documents provider, which Robolectric lacks: every document is a folder. */
        fun registerStorageDocuments() {
            Robolectric.setupContentProvider(FolderDocuments::class.java, STORAGE_DOCUMENTS)
        }
    }

    class FolderDocuments : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
            MatrixCursor(arrayOf(DocumentsContract.Document.COLUMN_MIME_TYPE)).apply {
                addRow(arrayOf(DocumentsContract.Document.MIME_TYPE_DIR))
            }
        override fun getType(uri: Uri) = DocumentsContract.Document.MIME_TYPE_DIR
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }
}
