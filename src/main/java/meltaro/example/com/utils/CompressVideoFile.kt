/*
 * Compresses a video with FFmpeg and returns the file at the output path, which holds either the
 * re-encoded result or a copy of the original. The input is first checked with isVideoFileValid.
 * Its width, height and duration come from getVideoInfo. The frame is scaled to fit maxLength and
 * given even sides, and crfValue is turned into a bitrate. A MediaCodec encoder is tried first
 * when requested and supported, and a libx264/libx265 pass runs if that pass did not succeed.
 * After encoding, an output that is missing, empty, or not smaller than the input is replaced by a
 * copy of the original. Every step is reported both to Logcat and through writeCompressionLog with
 * the same context.
 */
package meltaro.example.com.utils

import android.content.Context
import android.os.Environment
import android.util.Log
import java.io.File
import java.util.Date
import kotlinx.coroutines.CancellationException
import kotlin.math.pow
import meltaro.example.com.utils.FFmpegKitVideoCompressor.Companion.formatFileSize
import meltaro.example.com.utils.FFmpegKitVideoCompressor.Companion.getOptimalThreadCount
import meltaro.example.com.utils.FFmpegKitVideoCompressor.Companion.isHardwareAccelerationSupported
import meltaro.example.com.utils.FFmpegKitVideoCompressor.Companion.writeCompressionLog

/**
 * File-private Logcat tag used by every Log call in this file, so it cannot clash with other
 * top-level TAG constants.
 */
private const val TAG = "FFmpegKitVideoCompressor"

// 视频文件压缩
suspend fun FFmpegKitVideoCompressor.compressVideoFile(
    inputFile: File,
    context: Context,
    outputFile: File?,
    maxLength: Int,
    useHardwareAcceleration: Boolean,
    crfValue: Int,
    videoCodec: String,
    onProgressUpdate: (Float) -> Unit
): File {
    // maxLength <= 0 turns off scaling. videoCodec must be exactly "H.265" to pick HEVC, and any
    // other string picks H.264. onProgressUpdate is passed unchanged to executeFFmpegCommand for
    // whichever pass runs.
    Log.d(TAG, "开始压缩视频: ${inputFile.absolutePath}")
    Log.d(TAG, "文件大小: ${inputFile.length()} bytes")
    Log.d(TAG, "硬件加速支持: ${isHardwareAccelerationSupported()}")
    Log.d(TAG, "输入文件存在: ${inputFile.exists()}")
    Log.d(TAG, "输入文件可读: ${inputFile.canRead()}")

    writeCompressionLog(context, "开始压缩文件: ${inputFile.absolutePath}")
    writeCompressionLog(context, "文件类型: 视频")
    writeCompressionLog(context, "原始大小: ${inputFile.length()} bytes")
    writeCompressionLog(context, "硬件加速支持: ${isHardwareAccelerationSupported()}")

    // 首先验证视频文件完整性
    if (!isVideoFileValid(inputFile)) {
        // Thrown before the output path is chosen or any directory is created, so nothing is
        // written for an invalid input.
        throw Exception("视频文件损坏或格式不支持")
    }

    // A caller-supplied outputFile wins. Otherwise the result goes into the app's external Movies
    // directory with a millisecond timestamp in the name.
    val outputVideoFile = outputFile ?: File(
        context.getExternalFilesDir(Environment.DIRECTORY_MOVIES),
        "compressed_${System.currentTimeMillis()}.mp4"
    )

    // 确保输出目录存在
    outputVideoFile.parentFile?.mkdirs()

    // 获取视频信息
    Log.d(TAG, "开始获取视频信息...")
    writeCompressionLog(context, "开始获取视频信息...")
    // Width and height drive the scaling below. The duration is handed to executeFFmpegCommand
    // together with the progress callback.
    val videoInfo = getVideoInfo(inputFile.absolutePath)
    val originalWidth = videoInfo.width
    val originalHeight = videoInfo.height
    val duration = videoInfo.duration
    Log.d(TAG, "视频信息: ${originalWidth}x$originalHeight, 时长: ${duration}s")
    writeCompressionLog(context, "视频信息: ${originalWidth}x${originalHeight}, 时长: ${duration}s")

    // 计算目标分辨率
    // 记录设置的最大长度
    writeCompressionLog(context, "设置的最大长度: $maxLength")

    // Scaling happens only when maxLength is positive and at least one side exceeds it. The longer
    // side is then shrunk to exactly maxLength, keeping the aspect ratio. For example, 1920x1080
    // with maxLength 1280 gives ratio 0.6667 and 1280x720, and portrait 1080x1920 gives 720x1280.
    val (targetWidth, targetHeight) = if (maxLength > 0 && (originalWidth > maxLength || originalHeight > maxLength)) {
        val ratio = if (originalWidth >= originalHeight) {
            // 横屏视频：以宽度为基准
            if (originalWidth <= maxLength) {
                1.0f // 宽度不超过最大长度，不需要缩放
            } else {
                maxLength.toFloat() / originalWidth.toFloat()
            }
        } else {
            // 竖屏视频：以高度为基准
            if (originalHeight <= maxLength) {
                1.0f // 高度不超过最大长度，不需要缩放
            } else {
                maxLength.toFloat() / originalHeight.toFloat()
            }
        }

        // toInt truncates toward zero, so scaled sides are rounded down rather than to the nearest
        // pixel.
        val newWidth = (originalWidth * ratio).toInt()
        val newHeight = (originalHeight * ratio).toInt()
        newWidth to newHeight
    } else {
        // Used when maxLength <= 0 or when both sides already fit, for example 1280x720 with
        // maxLength 1920.
        originalWidth to originalHeight
    }

    // 确保分辨率是偶数
    val adjustedWidth = if (targetWidth % 2 != 0) targetWidth - 1 else targetWidth
    // An odd side is lowered by one, for example 1919x1079 becomes 1918x1078. Only these adjusted
    // values reach the scale filter of both commands, and a side of 1 would become 0.
    val adjustedHeight = if (targetHeight % 2 != 0) targetHeight - 1 else targetHeight

    // 获取最优线程数
    val optimalThreads = getOptimalThreadCount()

    writeCompressionLog(context, "原始尺寸: ${originalWidth}x${originalHeight}")
    writeCompressionLog(context, "计算的目标尺寸: ${targetWidth}x${targetHeight}")
    writeCompressionLog(context, "最终使用的尺寸: ${adjustedWidth}x${adjustedHeight}")
    writeCompressionLog(context, "线程数: $optimalThreads")

    // The hardware failure is kept so it can be rethrown if software also fails.
    // compressionSuccess decides whether the software pass runs.
    var hardwareAccelerationError: Exception? = null
    var compressionSuccess = false

    // 尝试使用硬件加速
    if (useHardwareAcceleration && isHardwareAccelerationSupported()) {
        try {
            Log.d(TAG, "尝试使用硬件加速...")
            writeCompressionLog(context, "尝试使用硬件加速...")

            // 根据CRF值计算比特率
            val bitrate = (1000 * 10.0.pow((23 - crfValue) / 10.0)).toInt()
            // The bitrate above is 1000 * 10^((23 - crf) / 10) and is used in kbit/s through the k
            // suffix: crf 23 gives 1000, 28 gives 316 and 18 gives 3162. Max, min and buffer are
            // 1.5x, 0.5x and 2x, so 1500/500/2000 at crf 23.
            val maxBitrate = (bitrate * 1.5).toInt()
            val minBitrate = (bitrate * 0.5).toInt()
            val bufferSize = bitrate * 2

            // 根据videoCodec参数选择编解码器
            val videoCodecValue = when (videoCodec) {
                "H.265" -> "hevc_mediacodec"
                else -> "h264_mediacodec"
            }

            // 压缩命令
            val command = arrayOf(
                "-y",
                "-i", inputFile.absolutePath,
                "-c:v", videoCodecValue,
                "-b:v", "${bitrate}k",         // 动态比特率
                "-maxrate", "${maxBitrate}k",
                "-minrate", "${minBitrate}k",  // 最小比特率
                "-bufsize", "${bufferSize}k",   // 动态缓冲区
                "-r", "30",
                "-c:a", "aac",
                "-b:a", "128k",
                "-vf", "scale=${adjustedWidth}:${adjustedHeight}", // 确保偶数宽度高度
                "-movflags", "+faststart",
                outputVideoFile.absolutePath
            )

            // The hardware command forces 30 fps output, re-encodes audio as 128k AAC, overwrites
            // any existing output (-y), and uses +faststart to place the MP4 index at the front.
            // Unlike the software command, it passes no -threads option.
            Log.d(TAG, "硬件加速命令: ${command.joinToString(" ")}")
            writeCompressionLog(context, "硬件加速命令: ${command.joinToString(" ")}")
            // Success is recorded only if executeFFmpegCommand returns without throwing. Any
            // Exception from this block is stored and logged rather than rethrown, and control
            // moves on to the software pass.
            executeFFmpegCommand(command, duration, onProgressUpdate, context, "硬件加速")
            compressionSuccess = true
            Log.d(TAG, "硬件加速压缩成功")
            writeCompressionLog(context, "硬件加速压缩成功")
        } catch (e: Exception) {
            // Kept so that, if the software pass also fails, the caller sees this first error
            // instead of the second one.
            hardwareAccelerationError = e
            Log.w(TAG, "硬件加速失败，回退到软件编解码: ${e.message}")
            writeCompressionLog(context, "硬件加速失败，回退到软件编解码: ${e.message}")
            writeCompressionLog(context, "硬件加速异常堆栈: ${e.stackTraceToString()}")
        }
    }

    // 如果硬件加速失败或未启用，使用软件编解码
    if (!compressionSuccess) {
        try {
            Log.d(TAG, "使用软件编解码...")
            writeCompressionLog(context, "使用软件编解码...")
            // 根据CRF值计算比特率（CRF越小，比特率越高）
            val bitrate = (1000 * 10.0.pow((23 - crfValue) / 10.0)).toInt()
            val maxBitrate = (bitrate * 1.5).toInt()
            val minBitrate = (bitrate * 0.5).toInt()
            val bufferSize = bitrate * 2

            // 根据videoCodec参数选择编解码器
            val videoCodecValue = when (videoCodec) {
                "H.265" -> "libx265"
                else -> "libx264"
            }

            // 软件编解码命令
            val command = arrayOf(
                "-y",
                "-i", inputFile.absolutePath,
                "-c:v", videoCodecValue,
                "-b:v", "${bitrate}k",          // 动态比特率
                "-maxrate", "${maxBitrate}k",    // 最大比特率
                "-minrate", "${minBitrate}k",    // 最小比特率
                "-bufsize", "${bufferSize}k",     // 动态缓冲区大小
                "-r", "30",                      // 限制帧率
                "-qcomp", "0.6",
                "-qmin", "10",
                "-qmax", "51",
                "-preset", "fast",
                "-c:a", "aac",
                "-b:a", "128k",
                "-vf", "scale=${adjustedWidth}:${adjustedHeight}", // 确保偶数宽度高度
                "-movflags", "+faststart",
                "-threads", optimalThreads.toString(), // 使用最优线程数
                outputVideoFile.absolutePath
            )

            // Besides the same bitrate settings, the software command bounds the quantizer to
            // 10–51, sets qcomp 0.6 and preset fast, and passes the thread count from
            // getOptimalThreadCount.
            Log.d(TAG, "软件编解码命令: ${command.joinToString(" ")}")
            writeCompressionLog(context, "软件编解码命令: ${command.joinToString(" ")}")
            // If this returns, compressionSuccess becomes true and the size checks below decide
            // whether the encoded file is kept.
            executeFFmpegCommand(command, duration, onProgressUpdate, context, "软件编解码")
            compressionSuccess = true
            Log.d(TAG, "软件编解码压缩成功")
            writeCompressionLog(context, "软件编解码压缩成功")
        } catch (e: Exception) {
            Log.e(TAG, "软件编解码也失败: ${e.message}")
            writeCompressionLog(context, "软件编解码也失败: ${e.message}")
            writeCompressionLog(context, "软件编解码异常堆栈: ${e.stackTraceToString()}")
            // A cancellation is rethrown as it is. Otherwise, if hardware encoding was tried and
            // failed, that first error is rethrown; the software error is only logged. If hardware
            // was never tried, the software error is thrown.
            if (e is CancellationException) throw e
            throw hardwareAccelerationError ?: e
        }
    }

    // 检查压缩后文件大小
    if (!outputVideoFile.exists() || outputVideoFile.length() == 0L) {
        // An encode can finish without throwing yet leave no usable file. In that case the
        // original is copied over the output path and returned, so the caller still gets a
        // playable file.
        Log.w(TAG, "压缩失败：输出文件为空，准备复制原文件到: ${outputVideoFile.absolutePath}")
        writeCompressionLog(context, "压缩失败：输出文件为空，准备复制原文件到: ${outputVideoFile.absolutePath}")
        // 记录原文件信息
        writeCompressionLog(context, "原文件路径: ${inputFile.absolutePath}")
        writeCompressionLog(context, "原文件大小: ${inputFile.length()} bytes")
        writeCompressionLog(context, "原文件是否存在: ${inputFile.exists()}")
        writeCompressionLog(context, "原文件是否可读: ${inputFile.canRead()}")
        writeCompressionLog(context, "输出目录是否存在: ${outputVideoFile.parentFile?.exists()}")
        writeCompressionLog(context, "输出目录是否可写: ${outputVideoFile.parentFile?.canWrite()}")
        try {
            inputFile.copyTo(outputVideoFile, overwrite = true)
            // Gives the copy the original's modification time, so the fallback output keeps the
            // source's timestamp rather than the copy time.
            outputVideoFile.setLastModified(inputFile.lastModified())
            Log.w(TAG, "压缩失败：输出文件为空，已输出原文件到: ${outputVideoFile.absolutePath}")
            writeCompressionLog(context, "压缩失败：输出文件为空，已成功输出原文件到: ${outputVideoFile.absolutePath}")
            writeCompressionLog(context, "复制后文件大小: ${outputVideoFile.length()} bytes")
            writeCompressionLog(context, "复制后文件是否存在: ${outputVideoFile.exists()}")
            writeCompressionLog(context, "已设置原始文件修改时间: ${Date(inputFile.lastModified())}")
        } catch (e: Exception) {
            Log.e(TAG, "复制原文件失败: ${e.message}")
            writeCompressionLog(context, "复制原文件失败: ${e.message}")
            writeCompressionLog(context, "复制原文件异常堆栈: ${e.stackTraceToString()}")
            // Unlike the later fallback copies, a failed copy here reaches the caller instead of
            // being logged only.
            throw e
        }
        // Reached only when the copy succeeded. This early return also skips the size comparison.
        return outputVideoFile
    }

    // Both sizes are read after the early return above, so the output existed with a non-zero
    // length at that check.
    val originalSize = inputFile.length()
    val compressedSize = outputVideoFile.length()
    // 再次检查压缩后文件是否为空
    if (compressedSize <= 0L) {
        Log.w(TAG, "压缩后文件为空，准备复制原文件到: ${outputVideoFile.absolutePath}")
        writeCompressionLog(context, "压缩后文件为空，准备复制原文件到: ${outputVideoFile.absolutePath}")
        // 记录原文件信息
        writeCompressionLog(context, "原文件路径: ${inputFile.absolutePath}")
        writeCompressionLog(context, "原文件大小: ${inputFile.length()} bytes")
        writeCompressionLog(context, "原文件是否存在: ${inputFile.exists()}")
        writeCompressionLog(context, "原文件是否可读: ${inputFile.canRead()}")
        writeCompressionLog(context, "输出目录是否存在: ${outputVideoFile.parentFile?.exists()}")
        writeCompressionLog(context, "输出目录是否可写: ${outputVideoFile.parentFile?.canWrite()}")
        // A copy failure in this branch is only logged, and the function still returns
        // outputVideoFile.
        try {
            inputFile.copyTo(outputVideoFile, overwrite = true)
            outputVideoFile.setLastModified(inputFile.lastModified())
            Log.w(TAG, "压缩失败：输出文件为空，已输出原文件到: ${outputVideoFile.absolutePath}")
            writeCompressionLog(context, "压缩失败：输出文件为空，已成功输出原文件到: ${outputVideoFile.absolutePath}")
            writeCompressionLog(context, "复制后文件大小: ${outputVideoFile.length()} bytes")
            writeCompressionLog(context, "复制后文件是否存在: ${outputVideoFile.exists()}")
            writeCompressionLog(context, "已设置原始文件修改时间: ${Date(inputFile.lastModified())}")
        } catch (e: Exception) {
            Log.e(TAG, "复制原文件失败: ${e.message}")
            writeCompressionLog(context, "复制原文件失败: ${e.message}")
            writeCompressionLog(context, "复制原文件异常堆栈: ${e.stackTraceToString()}")
        }
    } else if (compressedSize < originalSize) {
        // The percentage of space saved, for example 100 MB shrinking to 40 MB gives (1 - 0.4) *
        // 100 = 60.00%. In this branch the encoded file is kept as the result.
        val compressionRatio = (1 - compressedSize.toFloat() / originalSize) * 100
        val originalFormatted = formatFileSize(originalSize)
        val compressedFormatted = formatFileSize(compressedSize)
        Log.d(TAG, "压缩完成: $originalFormatted -> $compressedFormatted")
        Log.d(TAG, "压缩率: ${"%.2f".format(compressionRatio)}%")
        writeCompressionLog(context, "压缩完成: $originalFormatted -> $compressedFormatted")
        writeCompressionLog(context, "压缩率: ${"%.2f".format(compressionRatio)}%")
    } else {
        // Reached when the encode made the file larger or equal, for example a 10 MB input
        // producing 12 MB. The original then replaces the encoded output so the caller gets the
        // smaller file.
        Log.w(TAG, "文件变大或相同，准备复制原文件到: ${outputVideoFile.absolutePath}")
        writeCompressionLog(context, "文件变大或相同，准备复制原文件到: ${outputVideoFile.absolutePath}")
        // 记录原文件信息
        writeCompressionLog(context, "原文件路径: ${inputFile.absolutePath}")
        writeCompressionLog(context, "原文件大小: ${inputFile.length()} bytes")
        writeCompressionLog(context, "压缩后文件大小: $compressedSize bytes")
        writeCompressionLog(context, "原文件是否存在: ${inputFile.exists()}")
        writeCompressionLog(context, "原文件是否可读: ${inputFile.canRead()}")
        writeCompressionLog(context, "输出目录是否存在: ${outputVideoFile.parentFile?.exists()}")
        writeCompressionLog(context, "输出目录是否可写: ${outputVideoFile.parentFile?.canWrite()}")
        writeCompressionLog(context, "输出目录路径: ${outputVideoFile.parentFile?.absolutePath}")
        writeCompressionLog(context, "最终输出文件路径: ${outputVideoFile.absolutePath}")
        // 额外检查文件路径是否相同
        if (inputFile.absolutePath == outputVideoFile.absolutePath) {
            Log.w(TAG, "输入输出文件相同，跳过复制操作")
            writeCompressionLog(context, "输入输出文件相同，跳过复制操作")
            return outputVideoFile // 直接返回原文件，不需要复制
        }
        try {
            writeCompressionLog(context, "开始复制原文件...")
            // Overwrites the larger encoded output at outputVideoFile with the original's bytes.
            inputFile.copyTo(outputVideoFile, overwrite = true)
            outputVideoFile.setLastModified(inputFile.lastModified())
            Log.w(TAG, "文件变大或相同，已输出原文件到: ${outputVideoFile.absolutePath}")
            writeCompressionLog(context, "文件变大或相同，已成功输出原文件到: ${outputVideoFile.absolutePath}")
            writeCompressionLog(context, "复制后文件大小: ${outputVideoFile.length()} bytes")
            writeCompressionLog(context, "复制后文件是否存在: ${outputVideoFile.exists()}")
            writeCompressionLog(context, "已设置原始文件修改时间: ${Date(inputFile.lastModified())}")
            // 验证复制后的文件
            if (outputVideoFile.exists()) {
                writeCompressionLog(context, "验证：最终输出文件确实存在")
            } else {
                writeCompressionLog(context, "验证失败：最终输出文件不存在")
            }
        } catch (e: Exception) {
            Log.e(TAG, "复制原文件失败: ${e.message}")
            writeCompressionLog(context, "复制原文件失败: ${e.message}")
            writeCompressionLog(context, "复制原文件异常堆栈: ${e.stackTraceToString()}")
            writeCompressionLog(context, "异常发生时的文件状态:")
            writeCompressionLog(context, "原文件是否存在: ${inputFile.exists()}")
            writeCompressionLog(context, "输出目录是否存在: ${outputVideoFile.parentFile?.exists()}")
            writeCompressionLog(context, "输出目录是否可写: ${outputVideoFile.parentFile?.canWrite()}")
        }
    }
    // The path now holds the smaller encoded file, or a copy of the original when compression did
    // not help.
    return outputVideoFile
}
