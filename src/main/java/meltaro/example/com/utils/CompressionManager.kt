/*
 * Gathers the helpers around file compression. Its two suspend entry points switch to
 * Dispatchers.IO and hand the work to compressFileInternal or to the top-level compressFiles. Two
 * metadata helpers copy a last-modified time onto an output file and record the outcome through
 * logToFile. The only shared state is the log file, which every logToFile call reopens and appends
 * to. The summary and size-formatting helpers only read the values they are given.
 */
package meltaro.example.com.utils

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object CompressionManager {

    /**
     * Name of the log file that logToFile creates in its fixed directory.
     */
    private const val LOG_FILE_NAME = "compression_log.txt"

    /**
     * 数据类，用于存储压缩结果
     */
    data class CompressionResult(
        val originalFile: File,
        val compressedFile: File,
        val originalSize: Long,
        val compressedSize: Long,
        val compressionRatio: Double,
        val success: Boolean,
        val errorMessage: String? = null,
        val compressionInfo: String? = null
    )

    /**
     * 保留源文件的修改时间
     */
    private fun preserveFileMetadata(sourceFile: File, targetFile: File) {
        /**
         * Any Exception raised here is caught and written to the log, so a caller never sees this
         * method throw.
         */
        try {
            // 保留源文件的修改时间
            val sourceLastModified = sourceFile.lastModified()
            // The source size and path are read only so they can appear in the log lines below.
            val sourceFileSize = sourceFile.length()
            val sourceFilePath = sourceFile.absolutePath

            // 设置目标文件的时间戳（使用原始文件的修改时间）
            val success = targetFile.setLastModified(sourceLastModified)

            // 获取目标文件信息
            val targetFilePath = targetFile.absolutePath
            val targetFileSize = targetFile.length()
            // The time is read back instead of assumed, so the log shows the value the file system
            // actually stored.
            val targetLastModified = targetFile.lastModified()
            val timeDifference = kotlin.math.abs(targetLastModified - sourceLastModified)

            // 记录元数据保留的详细信息到文件
            logToFile("=== 元数据保留详情 ===")
            logToFile("源文件: $sourceFilePath")
            logToFile("源文件大小: $sourceFileSize bytes")
            logToFile("源文件最后修改时间: ${java.util.Date(sourceLastModified)} (${sourceLastModified})")
            logToFile("目标文件: $targetFilePath")
            logToFile("目标文件大小: $targetFileSize bytes")
            logToFile("时间戳设置结果: ${if (success) "成功" else "失败"}")
            logToFile("设置后的目标文件修改时间: ${java.util.Date(targetLastModified)} (${targetLastModified})")
            logToFile("时间差异: ${timeDifference}ms")
            // This check is separate from the setLastModified flag. It passes when the stored time
            // is within 1000 ms of the source time. For example, a source time of 1700000000123
            // stored as 1700000000000 differs by 123 ms and passes. The result is only logged and
            // never returned.
            logToFile("元数据保留验证: ${if (timeDifference <= 1000) "成功" else "失败"}")
            logToFile("=== 元数据保留完成 ===")
        } catch (e: Exception) {
            // 记录错误到文件
            logToFile("保留元数据失败: ${e.message}")
            logToFile("错误堆栈: ${e.stackTraceToString()}")
        }
    }

    /**
     * 保留原始时间戳信息
     */
    internal fun preserveFileMetadataWithOriginalInfo(originalSourceLastModified: Long, originalFilePath: String, targetFile: File) {
        // Works like preserveFileMetadata, but never reads a source File. The caller passes in the
        // timestamp and path, which may have been captured earlier.
        try {
            // 设置目标文件的时间戳（使用原始文件的修改时间）
            val success = targetFile.setLastModified(originalSourceLastModified)

            // 获取目标文件信息
            val targetFilePath = targetFile.absolutePath
            val targetFileSize = targetFile.length()
            val targetLastModified = targetFile.lastModified()
            // The difference is taken against the timestamp passed in, not against a file on disk.
            val timeDifference = kotlin.math.abs(targetLastModified - originalSourceLastModified)

            // 记录元数据保留的详细信息到文件
            logToFile("=== 最终元数据应用详情 ===")
            logToFile("使用原始信息 - 源文件: $originalFilePath")
            logToFile("使用原始信息 - 源文件最后修改时间: ${java.util.Date(originalSourceLastModified)} (${originalSourceLastModified})")
            logToFile("目标文件: $targetFilePath")
            logToFile("目标文件大小: $targetFileSize bytes")
            logToFile("时间戳设置结果: ${if (success) "成功" else "失败"}")
            logToFile("设置后的目标文件修改时间: ${java.util.Date(targetLastModified)} (${targetLastModified})")
            logToFile("时间差异: ${timeDifference}ms")
            logToFile("元数据保留验证: ${if (timeDifference <= 1000) "成功" else "失败"}")
            logToFile("=== 最终元数据应用完成 ===")
        } catch (e: Exception) {
            // 记录错误到文件
            logToFile("最终保留元数据失败: ${e.message}")
            logToFile("错误堆栈: ${e.stackTraceToString()}")
        }
    }

    /**
     * 记录日志到文件
     */
    internal fun logToFile(message: String) {
        // Failures only reach Logcat, so logging can never break a compression call.
        try {
            // 使用固定路径: /storage/emulated/0/Android/data/meltaro.example.com/files
            val logFile = File("/storage/emulated/0/Android/data/meltaro.example.com/files", LOG_FILE_NAME)
            // 确保目录存在
            logFile.parentFile?.let { parentDir ->
                if (!parentDir.exists()) {
                    // The result of mkdirs is ignored. If the directory still cannot be created,
                    // the FileWriter below throws and the catch handles it.
                    parentDir.mkdirs()
                }
            }

            // A new formatter is made on each call because SimpleDateFormat is not thread-safe,
            // and this method can run on several IO threads.
            val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(Date())
            val logEntry = "[$timestamp] $message\n"

            // Append mode keeps earlier entries. use closes the writer even when write throws.
            FileWriter(logFile, true).use { writer ->
                writer.write(logEntry)
            }
        } catch (e: Exception) {
            // 如果写入文件失败，至少在Logcat中记录错误
            Log.e("CompressionManager", "写入日志文件失败: ${e.message}")
        }
    }

    /**
     * 压缩单个文件
     */
    suspend fun compressFile(
        context: Context,
        file: File,
        imageQuality: Int = 80,
        videoQuality: Int = 80,
        maxImageLength: Int = 0,
        maxVideoLength: Int = 0,
        replaceOriginal: Boolean = false,
        outputDirectory: File? = null,
        keepFolderStructure: Boolean = true,
        preserveMetadata: Boolean = false,  // 元数据保留参数
        baseDirectory: File? = null,  // 基础目录
        videoCodec: String = "H.264",  // 视频编码器参数
        hardwareAcceleration: Boolean = true,  // 硬件加速参数
        onProgressUpdate: (Float, String) -> Unit = { _, _ -> }
    ): CompressionResult = withContext(Dispatchers.IO) {
        // Arguments are passed by position in compressFileInternal's own order, which differs from
        // this function's parameter order. Change both together.
        compressFileInternal(
            file,
            replaceOriginal,
            context,
            imageQuality,
            maxImageLength,
            preserveMetadata,
            outputDirectory,
            keepFolderStructure,
            baseDirectory,
            maxVideoLength,
            videoQuality,
            videoCodec,
            hardwareAcceleration,
            onProgressUpdate
        )
    }

    /**
     * 压缩多个文件
     */
    suspend fun compressFiles(
        context: Context,
        files: List<File>,
        imageQuality: Int = 80,
        videoQuality: Int = 80,
        maxImageLength: Int = 0,
        maxVideoLength: Int = 0,
        replaceOriginal: Boolean = false,
        outputDirectory: File? = null,
        keepFolderStructure: Boolean = true,
        preserveMetadata: Boolean = false,  // 元数据保留参数
        baseDirectories: List<File> = emptyList(),  // 基础目录列表
        hardwareAcceleration: Boolean = true,  // 硬件加速参数
        onProgressUpdate: (Int, Int, String) -> Unit = { _, _, _ -> }
    ): List<CompressionResult> = withContext(Dispatchers.IO) {
        // Positional arguments follow the top-level compressFiles's order, not this signature's. Runs on the
        // IO dispatcher, so it may be called from the main thread.
        meltaro.example.com.utils.compressFiles(
            context,
            replaceOriginal,
            files,
            onProgressUpdate,
            baseDirectories,
            imageQuality,
            videoQuality,
            maxImageLength,
            maxVideoLength,
            outputDirectory,
            keepFolderStructure,
            preserveMetadata,
            hardwareAcceleration
        )
    }

    /**
     * 计算文件总大小
     */
    fun calculateTotalSize(files: List<File>): Long {
        // File.length returns 0 for a file that does not exist, so such entries add nothing to the
        // total.
        return files.sumOf { it.length() }
    }

    /**
     * 获取压缩统计信息
     */
    fun getCompressionSummary(results: List<CompressionResult>): Map<String, Any> {
        val totalFiles = results.size
        val successCount = results.count { it.success }
        // Every result counts as either a success or a failure, so failures are the total minus
        // the successes.
        val failCount = totalFiles - successCount
        val totalOriginalSize = results.sumOf { it.originalSize }
        val totalCompressedSize = results.sumOf { it.compressedSize }
        // This is the percentage saved across all files. For example, 1000 original bytes and 250
        // compressed bytes give (1 - 0.25) * 100 = 75.0. The result is negative when the outputs
        // are larger than the inputs. A total original size of zero returns 0.0 so that no
        // division happens.
        val totalCompressionRatio = if (totalOriginalSize > 0) {
            (1.0 - totalCompressedSize.toDouble() / totalOriginalSize) * 100
        } else 0.0

        // The values are a boxed Int, Long or Double, so callers must cast them to read them.
        return mapOf(
            "totalFiles" to totalFiles,
            "successful" to successCount,
            "failed" to failCount,
            "totalOriginalSize" to totalOriginalSize,
            "totalCompressedSize" to totalCompressedSize,
            "totalCompressionRatio" to totalCompressionRatio
        )
    }

    /**
     * 格式化文件大小
     */
    internal fun formatFileSize(size: Long): String {
        // Zero and negative sizes both give "0 B".
        if (size <= 0) return "0 B"
        val units = arrayOf("B", "KB", "MB", "GB", "TB")
        var unitIndex = 0
        var sizeInUnit = size.toDouble()

        // The loop divides by 1024 until the value drops below 1024 or the unit reaches TB. For
        // example, 1536 becomes 1.5 KB. Values of 1024 TB or more stay in TB.
        while (sizeInUnit >= 1024 && unitIndex < units.size - 1) {
            sizeInUnit /= 1024
            unitIndex++
        }

        // String.format uses the default locale, so the decimal separator can be a comma. For
        // example, 1536 becomes "1.50 KB" or "1,50 KB".
        return String.format("%.2f %s", sizeInUnit, units[unitIndex])
    }
}
