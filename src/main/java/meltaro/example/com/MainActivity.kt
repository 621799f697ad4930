/*
 * Sets up an activity that asks for storage or media permissions and then shows a Compose screen
 * where the user picks directories, adjusts image and video compression settings and starts a
 * batch run. MainScreen holds every setting and all run progress as remembered state, passes
 * values down to FileSelector, CompressionSettings and CompressionProgress, and takes changes back
 * through callbacks. A run begins when the start button resets the progress fields, sets
 * isCompressing and launches runCompression; while isCompressing stays true, a LaunchedEffect also
 * calls mainScreenCompressionEffect, whose callbacks feed progress, the current file and results
 * back into that state. On first composition the screen asks mainScreenRestoreState for a saved
 * run and, when one is reported, shows a dialog whose confirm action copies the saved settings
 * back into the same state. Storage access is read once at start and then polled every two seconds
 * to show or hide a warning card.
 */
package meltaro.example.com

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import meltaro.example.com.utils.StatePersistence
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.rememberCoroutineScope
import meltaro.example.com.ui.CompressionSettings
import meltaro.example.com.ui.CompressionProgress
import meltaro.example.com.ui.FileSelector
import meltaro.example.com.utils.CompressionManager
import meltaro.example.com.utils.CompressionState
import meltaro.example.com.utils.PermissionHelper
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Entry activity: asks for permissions when checkPermissions reports them missing, then sets
 * MainScreen as content inside MyTheme.
 */
class MainActivity : ComponentActivity() {
    companion object {
        /**
         * Request code sent with the permission request so the result can be matched to this
         * request.
         */
        private const val REQUEST_PERMISSIONS = 1001
        /**
         * All four are requested on every Android version, although checkPermissions tests only a
         * subset: the two media permissions from Android 13, READ_EXTERNAL_STORAGE below it.
         */
        private val REQUIRED_PERMISSIONS = arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_VIDEO
        )
    }

    /**
     * setContent runs whatever the permission answer is, so MainScreen is shown at once and has to
     * cope with storage access being absent; it shows its own warning card for that case.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content is drawn behind the system bars; the Scaffold's innerPadding keeps the column
        // clear of them.
        enableEdgeToEdge()
        
        // 检查是否有未完成的任务
        StatePersistence(this).hasUnfinishedTask()
        
        // 请求必要的权限
        if (!checkPermissions()) {
            // The request is asynchronous; the screen below is built without waiting for the user
            // to answer.
            requestPermissions()
        }
        
        setContent {
            MyTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    MainScreen()
                }
            }
        }
    }
    
    private fun checkPermissions(): Boolean {
        // From Android 13 the media permissions must be granted, as the legacy storage ones are
        // never granted there; older versions only check READ_EXTERNAL_STORAGE.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // all short-circuits on the first denied permission, so images granted and video
            // denied gives false.
            return arrayOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO).all {
                ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
            }
        } else {
            return ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        }
    }
    
    /**
     * Always asks for the full REQUIRED_PERMISSIONS list, including entries that checkPermissions
     * did not test.
     */
    private fun requestPermissions() {
        ActivityCompat.requestPermissions(
            this,
            REQUIRED_PERMISSIONS,
            REQUEST_PERMISSIONS
        )
    }
}

/**
 * Child composables and helper functions receive values plus setter lambdas, so every change flows
 * back into the remembered variables declared here.
 */
@Composable
fun MainScreen() {
    // State
    var selectedDirectories by remember { mutableStateOf(emptyList<File>()) }
    // Filled by FileSelector's onFilesSelected; whether it is empty decides if the settings, the
    // start button and the compression effect are composed at all.
    var filesToCompress by remember { mutableStateOf(emptyList<File>()) }
    // Defaults for a new run are image quality 75, video quality 30 and both maximum lengths 0;
    // confirming the resume dialog can overwrite each of them.
    var imageQuality by remember { mutableStateOf(75) }
    var videoQuality by remember { mutableStateOf(30) }
    var maxImageLength by remember { mutableStateOf(0) }
    var maxVideoLength by remember { mutableStateOf(0) }
    var replaceOriginal by remember { mutableStateOf(false) }
    // Null until a directory is picked in CompressionSettings; passed as it is to runCompression
    // and to the effect.
    var outputDirectory by remember { mutableStateOf<File?>(null) }
    var keepFolderStructure by remember { mutableStateOf(true) }
    var preserveMetadata by remember { mutableStateOf(true) }
    var hardwareAcceleration by remember { mutableStateOf(true) }
    
    // isCompressing gates both the start button and the compression LaunchedEffect; the fields
    // after it are reset on each start and updated through the effect's callbacks.
    var isCompressing by remember { mutableStateOf(false) }
    var currentFile by remember { mutableStateOf("") }
    var progress by remember { mutableStateOf(0f) }
    var compressionResults by remember { mutableStateOf(emptyList<CompressionManager.CompressionResult>()) }
    var currentFileIndex by remember { mutableStateOf(0) }
    // Starts false, so the warning card shows on the first frame until the first check below
    // completes.
    var hasStoragePermission by remember { mutableStateOf(false) }
    var showResumeDialog by remember { mutableStateOf(false) }
    // Set only through mainScreenRestoreState's callback; the resume dialog needs it non-null as
    // well as showResumeDialog true.
    var savedState by remember { mutableStateOf<CompressionState?>(null) }
    
    // Coroutines launched from this scope, including the run started by the button, are cancelled
    // when MainScreen leaves composition.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Remembered so a single StatePersistence instance serves the run, the dialog and the restore
    // step across recompositions.
    val persistence = remember { StatePersistence(context) }
    // Check permission on first composition
    LaunchedEffect(Unit) {
        // Initial read, so the card reflects the real access state without waiting for the first
        // 2-second poll.
        hasStoragePermission = PermissionHelper.hasAllFilesAccess(context)
    }
    
    // Refresh every few seconds
    LaunchedEffect(Unit) {
        // Loops for as long as MainScreen stays composed, so access granted in system settings is
        // noticed within about 2 seconds after returning; leaving composition cancels the loop.
        while(true) {
            delay(2000) // Check every 2 seconds
            hasStoragePermission = PermissionHelper.hasAllFilesAccess(context)
        }
    }
    
    // The topBar slot takes the mainScreenTopBar value directly rather than an inline lambda.
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = mainScreenTopBar
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Storage permission warning
            if (!hasStoragePermission) {
                // Composed only while hasStoragePermission is false; it disappears on the next
                // recomposition after the poll or the callback sets it true.
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.errorContainer
                    )
                ) {
                    // The callback lets the card's content update hasStoragePermission directly
                    // instead of waiting for the next poll.
                    mainScreenPermissionContent(
                        context = context,
                        scope = scope,
                        onStoragePermissionChange = { hasStoragePermission = it }
                    )
                }
            }
            
            // File selection
            FileSelector(
                selectedDirectories = selectedDirectories,
                onDirectoriesSelected = { selectedDirectories = it },
                onFilesSelected = { filesToCompress = it }
            )
            
            // Settings
            var codec by remember { mutableStateOf("H.264") }
            
            // codec is remembered inside this Column with H.264 as its default; with an empty
            // selection only the selector, the progress section and the dialog logic are composed.
            if (filesToCompress.isNotEmpty()) {
                CompressionSettings(
                    imageQuality = imageQuality,
                    onImageQualityChange = { imageQuality = it },
                    videoQuality = videoQuality,
                    onVideoQualityChange = { videoQuality = it },
                    videoCodec = codec,
                    onVideoCodecChange = { codec = it },
                    maxImageLength = maxImageLength,
                    onMaxImageLengthChange = { maxImageLength = it },
                    maxVideoLength = maxVideoLength,
                    onMaxVideoLengthChange = { maxVideoLength = it },
                    replaceOriginal = replaceOriginal,
                    onReplaceOriginalChange = { replaceOriginal = it },
                    outputDirectory = outputDirectory,
                    onOutputDirectorySelected = { outputDirectory = it },
                    keepFolderStructure = keepFolderStructure,
                    onKeepFolderStructureChange = { keepFolderStructure = it },
                    preserveMetadata = preserveMetadata,
                    onPreserveMetadataChange = { preserveMetadata = it },
                    hardwareAcceleration = hardwareAcceleration,
                    onHardwareAccelerationChange = { hardwareAcceleration = it }
                )
                
                // Start Button
                // Disabled while a run is in progress, so a second run cannot start on top of the
                // first.
                Button(
                    onClick = { 
                        if (filesToCompress.isNotEmpty()) {
                            // Progress fields are cleared before launching so CompressionProgress
                            // does not keep showing the previous run's results.
                            isCompressing = true
                            progress = 0f
                            compressionResults = emptyList()
                            currentFile = ""
                            currentFileIndex = 0

                            // runCompression receives the settings as they are when the coroutine
                            // reads them; edits made afterwards do not reach it.
                            scope.launch {
                                runCompression(
                                    persistence = persistence,
                                    selectedDirectories = selectedDirectories,
                                    filesToCompress = filesToCompress,
                                    imageQuality = imageQuality,
                                    videoQuality = videoQuality,
                                    maxImageLength = maxImageLength,
                                    maxVideoLength = maxVideoLength,
                                    replaceOriginal = replaceOriginal,
                                    outputDirectory = outputDirectory,
                                    keepFolderStructure = keepFolderStructure,
                                    preserveMetadata = preserveMetadata,
                                    codec = codec,
                                    hardwareAcceleration = hardwareAcceleration
                                )
                            }
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    enabled = !isCompressing && filesToCompress.isNotEmpty()
                ) {
                    mainScreenButtonContent(filesToCompress = filesToCompress)
                }
                
                // Composed only while isCompressing is true and files exist; once either turns
                // false the LaunchedEffect below leaves composition and its coroutine is
                // cancelled.
                if (isCompressing) {
                    if (filesToCompress.isNotEmpty()) {
                        // Keyed on filesToCompress: a new file list during a run cancels the
                        // running effect and starts it again with that list, while other setting
                        // changes do not restart it.
                        LaunchedEffect(filesToCompress) {
                            // Its callbacks carry progress, the current file, the index and the
                            // results into the state read by CompressionProgress; setting
                            // isCompressing to false through them removes this effect from
                            // composition.
                            mainScreenCompressionEffect(
                                context = context,
                                persistence = persistence,
                                selectedDirectories = selectedDirectories,
                                filesToCompress = filesToCompress,
                                imageQuality = imageQuality,
                                videoQuality = videoQuality,
                                maxImageLength = maxImageLength,
                                maxVideoLength = maxVideoLength,
                                replaceOriginal = replaceOriginal,
                                outputDirectory = outputDirectory,
                                keepFolderStructure = keepFolderStructure,
                                preserveMetadata = preserveMetadata,
                                codec = codec,
                                hardwareAcceleration = hardwareAcceleration,
                                onIsCompressingChange = { isCompressing = it },
                                onProgressChange = { progress = it },
                                onCompressionResultsChange = { compressionResults = it },
                                onCurrentFileChange = { currentFile = it },
                                onCurrentFileIndexChange = { currentFileIndex = it }
                            )
                        }
                    }
                }
            }
            
            // Progress and results section
            CompressionProgress(
                isCompressing = isCompressing,
                currentFile = currentFile,
                progress = progress,
                compressionResults = compressionResults,
                totalFiles = filesToCompress.size,
                currentFileIndex = currentFileIndex
            )
            
            // Gives the end of the scrollable column some space below the progress section.
            Spacer(modifier = Modifier.height(16.dp))
            
            // Resume compression dialog
            if (showResumeDialog && savedState != null) {
                // confirmButton, dismissButton and text receive whatever the helper calls return,
                // so each helper builds its slot's content; confirm restores every saved setting
                // and can set isCompressing, which with a non-empty file list composes the
                // compression effect above.
                AlertDialog(
                    onDismissRequest = { showResumeDialog = false },
                    confirmButton = mainScreenResumeConfirm(
                        savedState = savedState,
                        onSelectedDirectoriesChange = { selectedDirectories = it },
                        onFilesToCompressChange = { filesToCompress = it },
                        onImageQualityChange = { imageQuality = it },
                        onVideoQualityChange = { videoQuality = it },
                        onMaxImageLengthChange = { maxImageLength = it },
                        onMaxVideoLengthChange = { maxVideoLength = it },
                        onReplaceOriginalChange = { replaceOriginal = it },
                        onOutputDirectoryChange = { outputDirectory = it },
                        onKeepFolderStructureChange = { keepFolderStructure = it },
                        onPreserveMetadataChange = { preserveMetadata = it },
                        onCodecChange = { codec = it },
                        onHardwareAccelerationChange = { hardwareAcceleration = it },
                        onCurrentFileIndexChange = { currentFileIndex = it },
                        onCompressionResultsChange = { compressionResults = it },
                        onShowResumeDialogChange = { showResumeDialog = it },
                        onIsCompressingChange = { isCompressing = it }
                    ),
                    dismissButton = mainScreenResumeDismiss(
                        persistence = persistence,
                        onShowResumeDialogChange = { showResumeDialog = it }
                    ),
                    title = mainScreenResumeTitle,
                    text = mainScreenResumeText(
                        persistence = persistence,
                        savedState = savedState
                    )
                )
            }
            
            // Check for saved state and restore it
            LaunchedEffect(Unit) {
                // Runs once when this Column first enters composition; it reports any saved state
                // through the two callbacks, which together make the resume dialog appear.
                mainScreenRestoreState(
                    persistence = persistence,
                    onSavedStateChange = { savedState = it },
                    onShowResumeDialogChange = { showResumeDialog = it }
                )
            }
        }
    }
}
