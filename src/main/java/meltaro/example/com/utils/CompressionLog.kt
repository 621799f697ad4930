package meltaro.example.com.utils

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 压缩日志：每条消息带时间戳追加到应用外部文件目录下的日志文件
 */
object CompressionLog {

    private const val LOG_FILE_NAME = "compression_log.txt"

    @Synchronized
    fun writeLog(context: Context, message: String) {
        try {
            val logDir = context.getExternalFilesDir(null) ?: context.filesDir
            val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(Date())
            FileWriter(File(logDir, LOG_FILE_NAME), true).use { writer ->
                writer.write("[$timestamp] $message\n")
            }
        } catch (e: Exception) {
            Log.e("CompressionLog", "写入日志文件失败: ${e.message}")
        }
    }
}
