/*
 * Compresses a batch of files one by one through CompressionManager.compressFile and returns one
 * CompressionResult per input file, in input order. Leftover temp files are cleared before the
 * batch and again after it. When originals are to be replaced, a single unwritable file fails the
 * whole batch before any compression. A failure on one file becomes a failed result, but
 * cancellation propagates. The totals are only logged.
 */
package meltaro.example.com.utils

import android.content.Context
import android.util.Log
import meltaro.example.com.utils.CompressionManager.CompressionResult
import java.io.File
import kotlinx.coroutines.CancellationException

suspend fun compressFiles(
    context: Context,
    replaceOriginal: Boolean,
    files: List<File>,
    onProgressUpdate: (Int, Int, String) -> Unit,
    baseDirectories: List<File>,
    imageQuality: Int,
    videoQuality: Int,
    maxImageLength: Int,
    maxVideoLength: Int,
    outputDirectory: File?,
    keepFolderStructure: Boolean,
    preserveMetadata: Boolean,
    hardwareAcceleration: Boolean): List<CompressionResult> {
    // 压缩前先清理残留的临时文件
    val initialCacheSize = CacheCleaner.getCacheSize(context)
    val initialTempFiles = CacheCleaner.getTempFilesCount(context)
    // The first cleanup runs only when at least one temp file is counted.
    if (initialTempFiles > 0) {
        CacheCleaner.cleanAllTempFiles(context)
        Log.d("CompressionManager", "压缩前清理缓存: $initialCacheSize bytes, $initialTempFiles 个文件")
    }

    // 如果选择覆盖原文件，先检查写权限
    if (replaceOriginal) {
        val readOnlyFiles = files.filter { !it.canWrite() }
        if (readOnlyFiles.isNotEmpty()) {
            // Every file gets a failed result, not just the unwritable ones, and no file is
            // compressed. Writable files in the batch get the generic message.
            return files.map { file: File ->
                CompressionResult(
                    originalFile = file,
                    compressedFile = file,
                    originalSize = file.length(),
                    compressedSize = file.length(),
                    compressionRatio = 0.0,
                    success = false,
                    errorMessage = if (!file.canWrite()) {
                        // canWrite is also false for a missing file, so exists tells the two cases
                        // apart.
                        if (!file.exists()) "文件不存在: ${file.name}" else "没有权限修改: ${file.name}"
                    } else "权限检查失败"
                )
            }
        }
    }

    return files.mapIndexed { index, file ->
        try {
            // Reports the 1-based position before compression starts.
            onProgressUpdate(index + 1, files.size, file.name)

            // 查找基础目录
            val baseDir = baseDirectories.find { baseDir ->
                file.absolutePath.startsWith(baseDir.absolutePath + File.separator)
            }

            var fileProgress = 0f
            // The base directory is the first one whose path plus a separator prefixes the file,
            // so /a/photos does not match /a/photos2/x.jpg; with no match it is null. For overall
            // progress, index 2 and progress 0.5 give 2.5, truncated to 2, then raised to the
            // floor index + 1 = 3.
            CompressionManager.compressFile(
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
                baseDirectory = baseDir,
                hardwareAcceleration = hardwareAcceleration,
                onProgressUpdate = { progress, message ->
                    fileProgress = progress
                    // 更新整体进度
                    val overallProgress = (index + progress).toInt()
                    onProgressUpdate(maxOf(overallProgress, index + 1), files.size, message)
                }
            )
        } catch (e: CancellationException) {
            // CancellationException is itself an Exception, so this catch must come first or a
            // cancelled job would be recorded as a failed file.
            throw e
        } catch (e: Exception) {
            // Failed results report equal sizes, so they add nothing to the saved total.
            CompressionResult(
                originalFile = file,
                compressedFile = file,
                originalSize = file.length(),
                compressedSize = file.length(),
                compressionRatio = 0.0,
                success = false,
                errorMessage = e.message
            )
        }
    }.also {
        // 压缩完成后清理所有临时文件
        CacheCleaner.cleanAllTempFiles(context)
        
        // 读取清理后的缓存状态
        val cacheSize = CacheCleaner.getCacheSize(context)
        // This cleanup and logging run only when every file is processed; a rethrown cancellation
        // skips them.
        val tempFiles = CacheCleaner.getTempFilesCount(context)
        
        // 统计信息
        val totalOriginalSize = it.sumOf { result -> result.originalSize }
        val totalCompressedSize = it.sumOf { result -> result.compressedSize }
        // Saved can be negative when outputs grow.
        val saved = totalOriginalSize - totalCompressedSize
        // Guards against an empty list or zero-length files; 1000 original and 600 compressed
        // bytes give 40.00%.
        val savedPercentage = if (totalOriginalSize > 0) {
            (saved.toDouble() / totalOriginalSize.toDouble()) * 100
        } else 0.0
        
        val successCount = it.count { result -> result.success }
        
        Log.d("CompressionManager", "压缩完成统计:")
        Log.d("CompressionManager", "总文件数: ${files.size}, 成功: $successCount")
        Log.d("CompressionManager", "原始大小: ${CompressionManager.formatFileSize(totalOriginalSize)}")
        Log.d("CompressionManager", "压缩后大小: ${CompressionManager.formatFileSize(totalCompressedSize)}")
        Log.d("CompressionManager", "节省空间: ${CompressionManager.formatFileSize(saved)} (${"%.2f".format(savedPercentage)}%)")
        Log.d("CompressionManager", "最终缓存清理: $cacheSize bytes, $tempFiles 个临时文件")
    }
}
