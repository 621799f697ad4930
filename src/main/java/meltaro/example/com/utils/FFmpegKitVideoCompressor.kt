/*
 * Compresses video files with the FFmpegKit library and holds the probing and housekeeping helpers
 * that compression relies on. A content URI is first copied to a temporary cache file. That file
 * is passed through compressVideo onto the IO dispatcher and handed to compressVideoFile. If that
 * throws, the untouched source is copied to an output path instead, and the temporary file is
 * deleted either way. getVideoInfo runs ffmpeg against the file and scrapes width, height and
 * duration from its log text, falling back to defaults and a size-based estimate. Diagnostics go
 * both to Logcat and to CompressionLog through the shared writeCompressionLog helper.
 */
package meltaro.example.com.utils

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.util.Log
import com.arthenica.ffmpegkit.FFmpegKit
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The constructor context is used only by getVideoInfo for its log writes. The other methods that
 * need a context take their own parameter, which shadows this property inside them.
 */
class FFmpegKitVideoCompressor(private val context: Context) {

    // 视频信息数据类
    internal data class VideoInfo(
        val width: Int,
        val height: Int,
        val duration: Long
    )

    /**
     * 压缩视频主函数
     * @param inputFile 输入视频文件
     * @param crfValue CRF值
     * @param outputFile 输出文件
     * @param context 上下文，用于写入日志
     * @param maxLength 最大边长限制
     * @param videoCodec 视频编码格式
     * @param useHardwareAcceleration 是否使用硬件加速
     * @param onProgressUpdate 进度更新回调
     * @return 压缩后的文件
     */
    suspend fun compressVideo(
        inputFile: File,
        crfValue: Int = 23, // 默认CRF值
        outputFile: File? = null,
        context: Context,
        maxLength: Int = 1920,
        videoCodec: String = "H.264",
        useHardwareAcceleration: Boolean = true,
        onProgressUpdate: (Float) -> Unit = {}
    ): File = withContext(Dispatchers.IO) {
        // Only switches to the IO dispatcher and forwards the arguments. The forwarding order
        // differs from this signature: context comes second, and crfValue and videoCodec come near
        // the end.
        return@withContext this@FFmpegKitVideoCompressor.compressVideoFile(inputFile, context, outputFile, maxLength, useHardwareAcceleration, crfValue, videoCodec, onProgressUpdate)
    }

    // 执行FFmpeg命令并显示进度
    internal suspend fun executeFFmpegCommand(
        command: Array<String>,
        duration: Long,
        onProgressUpdate: (Float) -> Unit,
        context: Context,
        logPrefix: String
    ): Unit = withContext(Dispatchers.IO) {
        // Follows the same pattern as compressVideo: it moves onto the IO dispatcher and delegates
        // with the arguments reordered, so the FFmpeg work does not run on the caller's
        // dispatcher.
        runFFmpegCommand(logPrefix, duration, context, command, onProgressUpdate)
    }

    // 获取视频信息
    internal fun getVideoInfo(videoPath: String): VideoInfo {
        // This is not a suspend function, and FFmpegKit.executeWithArguments runs synchronously,
        // so the call blocks the calling thread. Any exception below is caught and yields
        // VideoInfo(1920, 1080, 0), with a zero duration, whereas the success path estimates a
        // positive duration when parsing finds none.
        try {
            // 使用ffmpeg获取视频信息而不是ffprobe
            val ffmpegSession = FFmpegKit.executeWithArguments(arrayOf("-i", videoPath))
            
            // 获取所有日志
            val output = ffmpegSession.allLogsAsString
            Log.d("FFmpegKitVideoCompressor", "FFmpeg输出: $output")
            writeCompressionLog(context, "FFmpeg输出: $output")
            
            // 解析ffmpeg的输出
            // ffmpeg在无输出参数时会在输出中包含视频信息
            var duration = 0.0
            // The Video-line parsing below only accepts positive values, so width and height stay
            // positive after the loop. The second probing pass is therefore entered in practice
            // only when no duration was found.
            var width = 1920
            var height = 1080
            
            // 解析输出行
            val lines = output.split("\n")
            
            // Every line is scanned, so if several Duration or Video lines appear, the last
            // matching one wins.
            for (line in lines) {
                if (line.contains("Duration:")) {
                    // A value such as N/A does not fit the digit pattern, so duration stays 0 and
                    // the fallbacks below take over.
                    val durationPattern = Regex("Duration: ([0-9:.]+)")
                    val durationMatch = durationPattern.find(line)
                    if (durationMatch != null) {
                        val timeStr = durationMatch.groupValues[1]
                        val parts = timeStr.split(":")
                        // Expects hours:minutes:seconds. For example, 00:01:30.50 gives 0*3600 +
                        // 1*60 + 30.5 = 90.5 seconds, later truncated to 90 by toLong.
                        if (parts.size == 3) {
                            val hours = parts[0].toDoubleOrNull() ?: 0.0
                            val minutes = parts[1].toDoubleOrNull() ?: 0.0
                            val seconds = parts[2].toDoubleOrNull() ?: 0.0
                            duration = hours * 3600 + minutes * 60 + seconds
                        }
                    }
                }
                
                // 查找视频流信息行，可能包含完整的分辨率字符串
                if (line.contains("Video:")) {
                    Log.d("FFmpegKitVideoCompressor", "解析Video行: $line")
                    writeCompressionLog(context, "解析Video行: $line")
                    
                    // 尝试提取8K等超高分辨率
                    val resolutionPattern = Regex("(\\d+x\\d+)(?!.*\\d+x\\d+)")  // 匹配行中最后一个“宽x高”
                    val resolutionMatch = resolutionPattern.find(line)
                    if (resolutionMatch != null) {
                        val resolutionStr = resolutionMatch.groupValues[1]
                        val resolutionParts = resolutionStr.split("x")
                        
                        if (resolutionParts.size == 2) {
                            val parsedWidth = resolutionParts[0].toIntOrNull()
                            val parsedHeight = resolutionParts[1].toIntOrNull()
                            
                            // Zero values, or digit runs too long for Int, are ignored, which
                            // keeps the previous width and height.
                            if (parsedWidth != null && parsedHeight != null && parsedWidth > 0 && parsedHeight > 0) {
                                width = parsedWidth
                                height = parsedHeight
                                Log.d("FFmpegKitVideoCompressor", "成功解析分辨率: ${width}x${height}")
                                writeCompressionLog(context, "成功解析分辨率: ${width}x${height}")
                            }
                        }
                    }
                }
            }
            
            // 如果通过ffmpeg无法获取确切的视频信息，回退到ffprobe
            if (width <= 0 || height <= 0 || duration <= 0.0) {
                // Runs with the ffprobe-style option set and scrapes the JSON text with regexes
                // rather than a parser. It therefore depends on the exact "key": value spacing
                // written in the patterns.
                try {
                    // 尝试使用ffprobe获取更精确的信息
                    val probeSession = FFmpegKit.executeWithArguments(
                        arrayOf("-v", "quiet", "-print_format", "json", "-show_format", "-show_streams", videoPath)
                    )
                    val probeOutput = probeSession.output
                    
                    Log.d("FFmpegKitVideoCompressor", "ffprobe输出: $probeOutput")
                    writeCompressionLog(context,"ffprobe输出: $probeOutput")
                    
                    // 在JSON中查找duration字段
                    val durationRegex = Regex("\"duration\": \"([0-9.]+)\"")
                    val durationMatch = durationRegex.find(probeOutput)
                    if (durationMatch != null) {
                        duration = durationMatch.groupValues[1].toDoubleOrNull() ?: 0.0
                    }
                    
                    // 在JSON中查找width和height字段
                    val widthRegex = Regex("\"width\": ([0-9]+)")
                    // DOT_MATCHES_ALL lets the lazy .*? span newlines, pairing the first width and
                    // height that follow a video codec_type entry, so an audio stream listed
                    // earlier is skipped. If this fails, the looser patterns take the first width
                    // and height anywhere in the text.
                    val videoStreamPattern = Regex("\"codec_type\": \"video\".*?\"width\": ([0-9]+).*?\"height\": ([0-9]+)", RegexOption.DOT_MATCHES_ALL)
                    val videoStreamMatch = videoStreamPattern.find(probeOutput)
                    
                    if (videoStreamMatch != null) {
                        width = videoStreamMatch.groupValues[1].toIntOrNull() ?: 1920
                        height = videoStreamMatch.groupValues[2].toIntOrNull() ?: 1080
                        Log.d("FFmpegKitVideoCompressor", "ffprobe解析分辨率: ${width}x${height}")
                        writeCompressionLog(context,"ffprobe解析分辨率: ${width}x${height}")
                    } else {
                        // 如果上面的模式没有匹配到，尝试更宽松的模式
                        val widthMatch = widthRegex.find(probeOutput)
                        val heightPattern = Regex("\"height\": ([0-9]+)")
                        val heightMatch = heightPattern.find(probeOutput)
                        
                        if (widthMatch != null && heightMatch != null) {
                            width = widthMatch.groupValues[1].toIntOrNull() ?: 1920
                            height = heightMatch.groupValues[1].toIntOrNull() ?: 1080
                            Log.d("FFmpegKitVideoCompressor", "ffprobe后备解析分辨率: ${width}x${height}")
                            writeCompressionLog(context,"ffprobe后备解析分辨率: ${width}x${height}")
                        }
                    }
                } catch (e: Exception) {
                    Log.w("FFmpegKitVideoCompressor", "ffprobe获取信息失败", e)
                    writeCompressionLog(context,"ffprobe获取信息失败: ${e.message}")
                    // 如果ffprobe也失败了，保持默认值
                }
            }
            
            // 如果时长仍为0，使用文件大小进行估算
            if (duration <= 0.0) {
                val file = File(videoPath)
                // 按整MB数估算，每MB约1.5秒，至少1秒
                duration = (file.length() / (1024 * 1024) * 1.5).coerceAtLeast(1.0) 
                Log.w("FFmpegKitVideoCompressor", "使用文件大小估算时长: ${duration}秒")
                writeCompressionLog(context, "使用文件大小估算时长: ${duration}秒")
            }
            
            // 最终检查，确保分辨率不为0
            if (width <= 0 || height <= 0) {
                Log.w("FFmpegKitVideoCompressor", "使用默认分辨率: 1920x1080")
                writeCompressionLog(context, "使用默认分辨率: 1920x1080")
                width = 1920
                height = 1080
            }
            
            Log.d("FFmpegKitVideoCompressor", "最终视频信息: ${width}x${height}, ${duration}秒")
            writeCompressionLog(context, "最终视频信息: ${width}x${height}, ${duration}秒")

            return VideoInfo(width, height, duration.toLong())
        } catch (e: Exception) {
            Log.e("FFmpegKitVideoCompressor", "获取视频信息失败", e)
            writeCompressionLog(context, "获取视频信息失败: ${e.message}")
            writeCompressionLog(context, "错误堆栈: ${e.stackTraceToString()}")
            // 返回默认值
            return VideoInfo(1920, 1080, 0)
        }
    }

    /**
     * 通过URI压缩视频的便捷方法
     */
    suspend fun compressVideoFromUri(
        context: Context,
        uri: Uri,
        crfValue: Int = 23, // 默认CRF值
        outputFile: File? = null,
        maxLength: Int = 1920,
        videoCodec: String = "H.264",
        useHardwareAcceleration: Boolean = true,
        onProgressUpdate: (Float) -> Unit = {}
    ): File = withContext(Dispatchers.IO) {
        // 从URI获取文件
        val inputFile = getFileFromUri(context, uri)
        
        // getFileFromUri sits outside the try, so an unreadable URI throws straight to the caller,
        // with no fallback copy.
        try {
            // 未指定输出文件时使用默认输出路径
            val targetFile = outputFile ?: File(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "compressed_${System.currentTimeMillis()}.mp4")
            // 尝试正常压缩
            return@withContext compressVideo(inputFile, crfValue, targetFile, context, maxLength, videoCodec, useHardwareAcceleration, onProgressUpdate)
        } catch (e: Exception) {
            // 压缩失败，返回原文件
            val fallbackOutputFile = outputFile ?: File(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "compressed/compressed_${System.currentTimeMillis()}_${inputFile.name}")
            
            // 确保目录存在
            fallbackOutputFile.parentFile?.let { parentDir ->
                if (!parentDir.exists()) {
                    parentDir.mkdirs()
                }
            }
            
            // 设置输出文件的修改日期与源文件相同（只在源文件和目标文件不同时进行复制）
            if (inputFile.absolutePath != fallbackOutputFile.absolutePath) {
                // 只有当源文件和目标文件不同时才进行复制
                inputFile.copyTo(fallbackOutputFile, overwrite = true)
                // Without an outputFile, the fallback copy goes to a compressed subfolder named
                // from the current millis plus the temp file's name, such as
                // compressed_<millis>_temp_video_<n>.mp4. That is not the path the first attempt
                // used.
                fallbackOutputFile.setLastModified(inputFile.lastModified())
                writeCompressionLog(context, "已设置原始文件修改时间: ${Date(inputFile.lastModified())}")
            } else {
                // 输入和输出是同一个文件，不需要进行复制操作
                writeCompressionLog(context, "输入输出文件相同，跳过复制操作")
                Log.w("FFmpegKitVideoCompressor", "输入输出文件相同，跳过复制操作")
            }
            
            // The original exception is only logged by message and not rethrown, so callers
            // receive a File whether compression succeeded or not.
            val errorMessage = "视频压缩失败：${e.message}，已输出原文件"
            Log.e("FFmpegKitVideoCompressor", errorMessage)
            writeCompressionLog(context, errorMessage)
            
            // The catch block, including the copy, completes before the finally deletion runs, so
            // the temporary source still exists while it is copied.
            return@withContext fallbackOutputFile
        } finally {
            // 删除从URI复制的临时文件
            inputFile.delete()
        }
    }

    // 从URI获取文件
    private fun getFileFromUri(context: Context, uri: Uri): File {
        val contentResolver = context.contentResolver
        // A null stream from the resolver becomes an exception, and use closes the stream whether
        // copying succeeds or fails.
        val inputStream = contentResolver.openInputStream(uri) ?: throw Exception("无法打开URI")
        
        return inputStream.use {
            // The file is always named with .mp4 in cacheDir, whatever the source container. The
            // caller owns deleting it, as compressVideoFromUri does in its finally block.
            val tempFile = File.createTempFile("temp_video_", ".mp4", context.cacheDir)
            
            FileOutputStream(tempFile).use { outputStream ->
                inputStream.copyTo(outputStream)
            }
            
            tempFile
        }
    }

    /**
     * 取消当前压缩任务
     */
    fun cancelCompression() {
        // Called with no session id, FFmpegKit.cancel stops every running FFmpegKit session, not
        // only sessions started by this instance.
        FFmpegKit.cancel()
    }



    // 检查视频文件是否有效
    internal fun isVideoFileValid(videoFile: File): Boolean {
        // The gates run in order: an existing non-empty file, then a listed extension, then the
        // first eight bytes. Any I/O exception yields false.
        try {
            // 检查文件是否存在且大小不为0
            if (!videoFile.exists() || videoFile.length() == 0L) {
                return false
            }
            
            // 检查文件扩展名
            val videoExtensions = setOf("mp4", "avi", "mkv", "mov", "wmv", "flv", "3gp", "webm", "m4v", "rmvb")
            val extension = videoFile.extension.lowercase()
            if (!videoExtensions.contains(extension)) {
                return false
            }
            
            // 检查文件头，确认是视频文件
            val buffer = ByteArray(8)
            val inputStream = FileInputStream(videoFile)
            // A single read may return fewer than 8 bytes. Such short reads, like files under 8
            // bytes, are rejected.
            val bytesRead = inputStream.read(buffer)
            inputStream.close()
            
            if (bytesRead < 8) {
                return false
            }
            
            // 检查常见视频文件头
            val header = buffer.joinToString("") { "%02X".format(it) }
            return header.contains("66747970") || // ftyp (mp4)
                   header.startsWith("52494646") || // RIFF (avi)
                   header.startsWith("1A45DFA3") // EBML (mkv)
        } catch (e: Exception) {
            return false
        }
    }

    companion object {


        /**
         * Leaves cores free on larger devices. With 1 or 2 cores all are used; with 3 or 4, one is
         * left free (4 gives 3); with more, two are left free (8 gives 6).
         */
        fun getOptimalThreadCount(): Int {
            val cores = Runtime.getRuntime().availableProcessors()
            return when {
                cores <= 2 -> cores
                cores <= 4 -> cores - 1
                else -> cores - 2
            }
        }
        
        // 获取硬件编码器
        fun getHardwareCodec(): String {
            // Returns a fixed encoder name; nothing here queries the device's available encoders.
            return "h264_mediacodec" // 返回默认硬件编码器
        }
        
        // 根据文件名后缀判断是否为视频文件
        fun isVideoFile(fileName: String): Boolean {
            val videoExtensions = setOf("mp4", "avi", "mkv", "mov", "wmv", "flv", "3gp", "webm", "m4v", "rmvb")
            val lowerCaseName = fileName.lowercase()
            // Matches the suffix after a dot, ignoring case, so clip.MP4 is true while a bare name
            // mp4 is false. Unlike isVideoFileValid, the file is never opened.
            return videoExtensions.any { lowerCaseName.endsWith(".$it") }
        }
        
        // 写入日志文件（静态方法）
        internal fun writeCompressionLog(context: Context, message: String) {
            // Both getVideoInfo and compressVideoFromUri reach CompressionLog.writeLog through
            // this one wrapper, using whichever context they pass.
            CompressionLog.writeLog(context, message)
        }
        
        // 格式化文件大小
        internal fun formatFileSize(size: Long): String {
            val kb = 1024.0
            val mb = kb * 1024
            val gb = mb * 1024
            
            // Uses 1024-based units with two decimals above bytes. For example, 1023 gives "1023
            // B", 1536 gives "1.50 KB" and 1610612736 gives "1.50 GB".
            return when {
                size < kb -> "$size B"
                size < mb -> "%.2f KB".format(size / kb)
                size < gb -> "%.2f MB".format(size / mb)
                else -> "%.2f GB".format(size / gb)
            }
        }
        
        // 检查硬件加速是否可用，始终返回true
        fun isHardwareAccelerationSupported(): Boolean {
            return true
        }
    }
}
