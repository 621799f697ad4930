package meltaro.example.com.utils

import android.content.Context
import java.io.File

/**
 * 缓存清理：压缩过程在缓存目录留下的临时文件
 * (temp_image_*, temp_video_*, temp_*.jpg, compressed_*.jpg，以及 Compressor 库的 compressor 目录)
 */
object CacheCleaner {

    private val TEMP_PREFIXES = listOf("temp_", "compressed_")

    private fun tempFiles(context: Context): List<File> {
        val cacheDir = context.cacheDir
        val looseFiles = cacheDir.listFiles { file ->
            file.isFile && TEMP_PREFIXES.any { file.name.startsWith(it) }
        }.orEmpty().toList()
        val compressorFiles = File(cacheDir, "compressor").listFiles { file -> file.isFile }.orEmpty().toList()
        return looseFiles + compressorFiles
    }

    fun getCacheSize(context: Context): Long = tempFiles(context).sumOf { it.length() }

    fun getTempFilesCount(context: Context): Int = tempFiles(context).size

    fun cleanAllTempFiles(context: Context) {
        tempFiles(context).forEach { it.delete() }
    }
}
