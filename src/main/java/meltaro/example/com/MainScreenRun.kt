package meltaro.example.com

import android.content.Context
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import meltaro.example.com.utils.CompressionManager
import meltaro.example.com.utils.CompressionResult
import meltaro.example.com.utils.CompressionState
import meltaro.example.com.utils.StatePersistence
import java.io.File

@OptIn(ExperimentalMaterial3Api::class)
val mainScreenTopBar: @Composable () -> Unit = {
    TopAppBar(
        title = { Text(stringResource(R.string.app_name)) },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = MaterialTheme.colorScheme.primaryContainer
        )
    )
}

/**
 * 保存一次新任务的初始状态（从第 0 个文件开始）
 */
fun runCompression(
    persistence: StatePersistence,
    selectedDirectories: List<File>,
    filesToCompress: List<File>,
    imageQuality: Int,
    videoQuality: Int,
    maxImageLength: Int,
    maxVideoLength: Int,
    replaceOriginal: Boolean,
    outputDirectory: File?,
    keepFolderStructure: Boolean,
    preserveMetadata: Boolean,
    codec: String,
    hardwareAcceleration: Boolean
) {
    persistence.saveState(
        compressionState(
            selectedDirectories, filesToCompress, imageQuality, videoQuality, maxImageLength, maxVideoLength,
            replaceOriginal, outputDirectory, keepFolderStructure, preserveMetadata, codec, hardwareAcceleration,
            currentIndex = 0, results = emptyList()
        )
    )
}

/**
 * 逐个压缩文件。若保存的状态属于同一批文件，则从保存的位置继续，并保留之前的结果；
 * 每个文件完成后保存状态，全部完成后清除状态。
 */
suspend fun mainScreenCompressionEffect(
    context: Context,
    persistence: StatePersistence,
    selectedDirectories: List<File>,
    filesToCompress: List<File>,
    imageQuality: Int,
    videoQuality: Int,
    maxImageLength: Int,
    maxVideoLength: Int,
    replaceOriginal: Boolean,
    outputDirectory: File?,
    keepFolderStructure: Boolean,
    preserveMetadata: Boolean,
    codec: String,
    hardwareAcceleration: Boolean,
    onIsCompressingChange: (Boolean) -> Unit,
    onProgressChange: (Float) -> Unit,
    onCompressionResultsChange: (List<CompressionManager.CompressionResult>) -> Unit,
    onCurrentFileChange: (String) -> Unit,
    onCurrentFileIndexChange: (Int) -> Unit
) {
    val savedState = persistence.loadState()?.takeIf { state ->
        state.filesToCompress == filesToCompress.map { it.absolutePath }
    }
    val results = savedState?.compressionResults?.map { it.toManagerResult() }.orEmpty().toMutableList()
    val total = filesToCompress.size
    onCompressionResultsChange(results.toList())

    for (index in (savedState?.currentIndex ?: 0) until total) {
        val file = filesToCompress[index]
        onCurrentFileChange(file.name)
        onCurrentFileIndexChange(index)
        onProgressChange(index.toFloat() / total)

        results += CompressionManager.compressFile(
            context = context,
            file = file,
            imageQuality = imageQuality,
            videoQuality = videoQuality,
            maxImageLength = maxImageLength,
            maxVideoLength = maxVideoLength,
            replaceOriginal = replaceOriginal,
            outputDirectory = outputDirectory,
            keepFolderStructure = keepFolderStructure,
            preserveMetadata = preserveMetadata,
            baseDirectory = selectedDirectories.find { file.absolutePath.startsWith(it.absolutePath + File.separator) },
            videoCodec = codec,
            hardwareAcceleration = hardwareAcceleration,
            onProgressUpdate = { fileProgress, _ -> onProgressChange((index + fileProgress) / total) }
        )
        onCompressionResultsChange(results.toList())
        persistence.saveState(
            compressionState(
                selectedDirectories, filesToCompress, imageQuality, videoQuality, maxImageLength, maxVideoLength,
                replaceOriginal, outputDirectory, keepFolderStructure, preserveMetadata, codec, hardwareAcceleration,
                currentIndex = index + 1, results = results
            )
        )
    }

    onProgressChange(1f)
    persistence.clearState()
    onIsCompressingChange(false)
}

/** The saved form of a run: paths as strings, next file to compress at currentIndex. */
private fun compressionState(
    selectedDirectories: List<File>,
    filesToCompress: List<File>,
    imageQuality: Int,
    videoQuality: Int,
    maxImageLength: Int,
    maxVideoLength: Int,
    replaceOriginal: Boolean,
    outputDirectory: File?,
    keepFolderStructure: Boolean,
    preserveMetadata: Boolean,
    codec: String,
    hardwareAcceleration: Boolean,
    currentIndex: Int,
    results: List<CompressionManager.CompressionResult>
) = CompressionState(
    selectedDirectories = selectedDirectories.map { it.absolutePath },
    filesToCompress = filesToCompress.map { it.absolutePath },
    imageQuality = imageQuality,
    videoQuality = videoQuality,
    maxImageLength = maxImageLength,
    maxVideoLength = maxVideoLength,
    replaceOriginal = replaceOriginal,
    outputDirectory = outputDirectory?.absolutePath,
    keepFolderStructure = keepFolderStructure,
    preserveMetadata = preserveMetadata,
    videoCodec = codec,
    hardwareAcceleration = hardwareAcceleration,
    currentIndex = currentIndex,
    totalFiles = filesToCompress.size,
    compressionResults = results.map {
        CompressionResult(
            originalFile = it.originalFile.absolutePath,
            compressedFile = it.compressedFile.absolutePath,
            originalSize = it.originalSize,
            compressedSize = it.compressedSize,
            compressionRatio = it.compressionRatio,
            success = it.success,
            errorMessage = it.errorMessage
        )
    }
)

private fun CompressionResult.toManagerResult() = CompressionManager.CompressionResult(
    originalFile = File(originalFile),
    compressedFile = File(compressedFile),
    originalSize = originalSize,
    compressedSize = compressedSize,
    compressionRatio = compressionRatio,
    success = success,
    errorMessage = errorMessage
)

/**
 * 启动时若有未完成的任务，读取它并显示继续对话框
 */
fun mainScreenRestoreState(
    persistence: StatePersistence,
    onSavedStateChange: (CompressionState?) -> Unit,
    onShowResumeDialogChange: (Boolean) -> Unit
) {
    if (persistence.hasUnfinishedTask()) {
        onSavedStateChange(persistence.loadState())
        onShowResumeDialogChange(true)
    }
}

val mainScreenResumeTitle: @Composable () -> Unit = {
    Text("发现未完成的压缩任务")
}

fun mainScreenResumeText(
    persistence: StatePersistence,
    savedState: CompressionState?
): @Composable () -> Unit = {
    val state = savedState ?: persistence.loadState()
    if (state != null) {
        Text("上次的压缩任务已完成 ${state.currentIndex} / ${state.totalFiles} 个文件，是否继续？")
    }
}

/**
 * 继续：恢复保存的目录、文件、全部设置、进度位置和已有结果，然后开始压缩
 */
fun mainScreenResumeConfirm(
    savedState: CompressionState?,
    onSelectedDirectoriesChange: (List<File>) -> Unit,
    onFilesToCompressChange: (List<File>) -> Unit,
    onImageQualityChange: (Int) -> Unit,
    onVideoQualityChange: (Int) -> Unit,
    onMaxImageLengthChange: (Int) -> Unit,
    onMaxVideoLengthChange: (Int) -> Unit,
    onReplaceOriginalChange: (Boolean) -> Unit,
    onOutputDirectoryChange: (File?) -> Unit,
    onKeepFolderStructureChange: (Boolean) -> Unit,
    onPreserveMetadataChange: (Boolean) -> Unit,
    onCodecChange: (String) -> Unit,
    onHardwareAccelerationChange: (Boolean) -> Unit,
    onCurrentFileIndexChange: (Int) -> Unit,
    onCompressionResultsChange: (List<CompressionManager.CompressionResult>) -> Unit,
    onShowResumeDialogChange: (Boolean) -> Unit,
    onIsCompressingChange: (Boolean) -> Unit
): @Composable () -> Unit = {
    Button(onClick = {
        savedState?.let { state ->
            onSelectedDirectoriesChange(state.selectedDirectories.map { File(it) })
            onFilesToCompressChange(state.filesToCompress.map { File(it) })
            onImageQualityChange(state.imageQuality)
            onVideoQualityChange(state.videoQuality)
            onMaxImageLengthChange(state.maxImageLength)
            onMaxVideoLengthChange(state.maxVideoLength)
            onReplaceOriginalChange(state.replaceOriginal)
            onOutputDirectoryChange(state.outputDirectory?.let { File(it) })
            onKeepFolderStructureChange(state.keepFolderStructure)
            onPreserveMetadataChange(state.preserveMetadata)
            onCodecChange(state.videoCodec)
            onHardwareAccelerationChange(state.hardwareAcceleration)
            onCurrentFileIndexChange(state.currentIndex)
            onCompressionResultsChange(state.compressionResults.map { it.toManagerResult() })
            onShowResumeDialogChange(false)
            onIsCompressingChange(true)
        }
    }) {
        Text("继续")
    }
}
