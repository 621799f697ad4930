/*
 * Runs one FFmpeg command through FFmpegKit asynchronously and blocks the calling thread until it
 * finishes, fails or runs past ten minutes. The log callback picks out encoder lines carrying
 * "time=" and "speed=", converts that time to seconds and divides it by the given duration to
 * report progress from 0 to 1. The complete callback stores success or an error message in local
 * variables and releases a latch. After the wait, the function throws on timeout or failure and
 * otherwise reports 1f. Each step is written both to logcat and to
 * FFmpegKitVideoCompressor.writeCompressionLog.
 */
package meltaro.example.com.utils

import android.content.Context
import android.util.Log
import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.FFmpegSessionCompleteCallback
import com.arthenica.ffmpegkit.LogCallback
import com.arthenica.ffmpegkit.ReturnCode
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

private const val TAG = "FFmpegKitVideoCompressor"

/**
 * 执行FFmpeg命令的内部工具方法
 */
internal fun runFFmpegCommand(
    mode: String,
    duration: Long,
    context: Context,
    command: Array<String>,
    onProgressUpdate: (Float) -> Unit
) {
    // Only the complete callback counts this latch down. The success and errorMessage values
    // written on the callback side are read here only after await returns.
    val latch = CountDownLatch(1)
    var success = false
    var errorMessage: String? = null
    // Remembers the last fraction sent, so repeated log lines with the same time do not report
    // progress again.
    var lastProgress = 0f
    
    Log.d(TAG, "开始执行FFmpeg命令 ($mode)...")
    Log.d(TAG, "视频总时长: ${duration}秒")
    FFmpegKitVideoCompressor.writeCompressionLog(context, "开始执行FFmpeg命令 ($mode)...")
    FFmpegKitVideoCompressor.writeCompressionLog(context, "视频总时长: ${duration}秒")
    
    try {
        // 创建统一的回调实现
        val completeCallback = FFmpegSessionCompleteCallback { session ->
            val returnCode = session.returnCode
            val output = session.output
            val failStackTrace = session.failStackTrace
            
            Log.d(TAG, "FFmpeg返回码: $returnCode ($mode)")
            Log.d(TAG, "FFmpeg输出: $output ($mode)")
            if (failStackTrace != null) {
                Log.e(TAG, "FFmpeg错误: $failStackTrace ($mode)")
            }
            
            FFmpegKitVideoCompressor.writeCompressionLog(context, "FFmpeg返回码: $returnCode ($mode)")
            FFmpegKitVideoCompressor.writeCompressionLog(context, "FFmpeg输出: $output ($mode)")
            if (failStackTrace != null) {
                FFmpegKitVideoCompressor.writeCompressionLog(context, "FFmpeg错误: $failStackTrace ($mode)")
            }
            
            if (ReturnCode.isSuccess(returnCode)) {
                success = true
                Log.d(TAG, "FFmpeg执行成功 ($mode)")
                FFmpegKitVideoCompressor.writeCompressionLog(context, "FFmpeg执行成功 ($mode)")
            } else {
                // Any return code that is not success ends up here, with the fail stack trace or a
                // fallback text in the message.
                errorMessage = "FFmpeg执行失败: ${failStackTrace ?: "未知错误"} ($mode)"
                Log.e(TAG, errorMessage!!)
                FFmpegKitVideoCompressor.writeCompressionLog(context, errorMessage!!)
            }
            // The countdown runs on both branches, so the wait also ends when the command fails.
            latch.countDown()
        }
        
        val logCallback = LogCallback { log ->
            val message = log.message
            Log.v(TAG, "FFmpeg: $message ($mode)")
            FFmpegKitVideoCompressor.writeCompressionLog(context, "FFmpeg日志: $message ($mode)")
            
            // 特别记录编码进度信息
            if (message.contains("time=") && message.contains("speed=")) {
                Log.d(TAG, "编码进度日志: $message")
                FFmpegKitVideoCompressor.writeCompressionLog(context, "编码进度日志: $message")
            }
            
            // 尝试从日志中解析进度
            try {
                if (message.contains("time=") && message.contains("speed=")) {
                    // 格式如: time=00:00:06.00 bitrate= 408.3kbits/s speed=1.43x
                    // 使用更宽松的正则表达式，允许time=后面有空格
                    val regex = "time=\\s*([0-9:.]+)".toRegex()
                    val matchResult = regex.find(message)
                    // A positive duration is required before dividing; with a duration of 0, no
                    // progress is reported until the final 1f.
                    if (matchResult != null && duration > 0) {
                        val timeStr = matchResult.groupValues[1].trim()
                        
                        // 将时间格式转换为秒
                        val timeInSeconds = if (timeStr.contains(":")) {
                            // 处理时分秒格式 (hh:mm:ss.ms)
                            val parts = timeStr.split(":")
                            if (parts.size >= 3) {
                                val hours = parts[0].toLongOrNull() ?: 0
                                val minutes = parts[1].toLongOrNull() ?: 0
                                val seconds = parts[2].toDoubleOrNull() ?: 0.0
                                hours * 3600 + minutes * 60 + seconds
                            } else {
                                timeStr.toDoubleOrNull() ?: 0.0
                            }
                        } else {
                            // 直接解析为秒
                            timeStr.toDoubleOrNull() ?: 0.0
                        }
                        
                        if (timeInSeconds > 0) {
                            // The clamp caps overshoot at 1, for example 200 seconds out of 181.
                            val progress = (timeInSeconds.toFloat() / duration).coerceIn(0f, 1f)
                            
                            // 只有当进度发生变化时才更新
                            if (progress != lastProgress) {
                                lastProgress = progress
                                onProgressUpdate(progress)
                                FFmpegKitVideoCompressor.writeCompressionLog(context, "进度: ${(progress * 100).toInt()}% (时间: $timeStr, 秒数: ${timeInSeconds.toInt()})")
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "解析进度错误 ($mode)", e)
                FFmpegKitVideoCompressor.writeCompressionLog(context, "解析进度错误: ${e.message} ($mode)")
            }
        }
        
        // 执行FFmpeg命令
        FFmpegKit.executeAsync(
            command.joinToString(" "),
            completeCallback,
            logCallback,
            null // 不使用StatisticsCallback，改用LogCallback解析进度
        )
        
        // 等待执行完成，最多10分钟
        FFmpegKitVideoCompressor.writeCompressionLog(context, "等待FFmpeg执行完成，超时时间: 600000ms")
        // Returns false if the latch is not released within 600000 ms, which is ten minutes.
        val completed = latch.await(600000L, TimeUnit.MILLISECONDS)
        
        if (!completed) {
            // 超时，取消任务
            FFmpegKit.cancel()
            val timeoutMsg = "视频压缩超时 ($mode)"
            Log.e(TAG, timeoutMsg)
            FFmpegKitVideoCompressor.writeCompressionLog(context, timeoutMsg)
            throw Exception(timeoutMsg)
        }
        
        if (!success) {
            throw Exception(errorMessage ?: "FFmpeg执行失败 ($mode)")
        }
        
        // 确保进度为100%
        onProgressUpdate(1f)
        FFmpegKitVideoCompressor.writeCompressionLog(context, "进度更新完成: 100%")
    } catch (e: Exception) {
        // The timeout and failure exceptions thrown above also pass through this block, so they
        // are logged here as well before being rethrown unchanged.
        FFmpegKitVideoCompressor.writeCompressionLog(context, "执行FFmpeg命令异常 ($mode): ${e.message}")
        FFmpegKitVideoCompressor.writeCompressionLog(context, "异常堆栈 ($mode): ${e.stackTraceToString()}")
        throw e
    }
}
