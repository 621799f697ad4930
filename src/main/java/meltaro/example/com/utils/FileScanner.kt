/*
 * Finds image and video files, either by walking the file system recursively or by querying
 * Android's MediaStore, with optional filtering by modification time, and returns them as File
 * lists. The three walkers share one shape: check the directory, list its children, classify each
 * file by name through ImageCompressor or FFmpegKitVideoCompressor, filter by date, recurse into
 * subdirectories and drop repeated absolute paths. Every scan switches to Dispatchers.IO, so
 * callers can start it from any coroutine context. The walkers exclude both date bounds at
 * millisecond precision, while the MediaStore query includes both at whole-second precision. Two
 * helpers list the existing public media folders and format file sizes.
 */
package meltaro.example.com.utils

import android.content.Context
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.util.Date
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 文件扫描工具类
 * 支持按日期扫描图片和视频文件
 */
object FileScanner {

    /**
     * 扫描指定目录及其子目录中的所有媒体文件（图片和视频）
     * @param directory 要扫描的目录
     * @param startDate 文件修改开始日期（不包含）
     * @param endDate 文件修改结束日期（不包含）
     * @return 扫描到的媒体文件列表
     */
    suspend fun scanDirectory(
        directory: File,
        startDate: Date? = null,
        endDate: Date? = null
    ): List<File> = withContext(Dispatchers.IO) {
        // files keeps discovery order and addedPaths mirrors it for fast membership checks; both
        // are local, so each recursion level has its own pair.
        val files = mutableListOf<File>()
        val addedPaths = mutableSetOf<String>() // 用于去重

        // A missing path or a regular file yields an empty list rather than an error.
        if (!directory.exists() || !directory.isDirectory) {
            return@withContext emptyList()
        }

        try {
            // listFiles returns null when the directory cannot be read, and the safe call then
            // adds nothing instead of failing; child order is whatever listFiles returns, which is
            // not sorted.
            directory.listFiles()?.forEach { file ->
                if (file.isFile) {
                    // 检查是否是图片或视频文件
                    val isImage = ImageCompressor.isImageFile(file.name)

                    // Classification uses the file name only, through the two helper objects; file
                    // contents are never inspected.
                    if (isImage || FFmpegKitVideoCompressor.isVideoFile(file.name)) {
                        // 日期过滤
                        val modifiedDate = Date(file.lastModified())
                        // Both bounds are strict: with start at 1000 ms and end at 5000 ms, a
                        // lastModified of 1000 fails, 1001 passes, 4999 passes and 5000 fails.
                        val dateInRange = when {
                            startDate != null && endDate != null -> {
                                modifiedDate.after(startDate) && modifiedDate.before(endDate)
                            }
                            startDate != null -> {
                                modifiedDate.after(startDate)
                            }
                            endDate != null -> {
                                modifiedDate.before(endDate)
                            }
                            else -> true
                        }

                        if (dateInRange) {
                            // absolutePath is not canonicalised, so the same file reached through
                            // a symlink or a ".." segment counts as a different entry.
                            val normalizedPath = file.absolutePath
                            if (normalizedPath !in addedPaths) {
                                files.add(file)
                                addedPaths.add(normalizedPath)
                            }
                        }
                    }
                } else if (file.isDirectory) {
                    // 递归扫描子目录
                    val subFiles = scanDirectory(file, startDate, endDate)
                    // The nested call has already filtered and deduplicated its own subtree; this
                    // merge only skips paths already collected at this level, and it keeps subtree
                    // results in their returned order.
                    subFiles.forEach { subFile ->
                        val normalizedPath = subFile.absolutePath
                        if (normalizedPath !in addedPaths) {
                            files.add(subFile)
                            addedPaths.add(normalizedPath)
                        }
                    }
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown unchanged so coroutine cancellation propagates, instead of
            // being turned into the generic failure below.
            throw e
        } catch (e: Exception) {
            // Every other exception, including one thrown by a nested scan, is rethrown as a plain
            // Exception. A failure deep in the tree carries the prefix once per level, and only
            // the message is kept.
            throw Exception("扫描目录失败: ${e.message}")
        }

        // The list is the value of the withContext block, so it is what the caller receives.
        files
    }

    /**
     * 扫描图片文件
     */
    suspend fun scanImages(
        directory: File,
        startDate: Date? = null,
        endDate: Date? = null
    ): List<File> = withContext(Dispatchers.IO) {
        val files = mutableListOf<File>()
        val addedPaths = mutableSetOf<String>() // 用于去重

        if (!directory.exists() || !directory.isDirectory) {
            return@withContext emptyList()
        }

        try {
            directory.listFiles()?.forEach { file ->
                if (file.isFile) {
                    // Unlike scanDirectory, only the image-name check applies, so videos are
                    // skipped here.
                    if (ImageCompressor.isImageFile(file.name)) {
                        // 日期过滤
                        val modifiedDate = Date(file.lastModified())
                        val dateInRange = when {
                            startDate != null && endDate != null -> {
                                modifiedDate.after(startDate) && modifiedDate.before(endDate)
                            }
                            startDate != null -> {
                                modifiedDate.after(startDate)
                            }
                            endDate != null -> {
                                modifiedDate.before(endDate)
                            }
                            else -> true
                        }

                        if (dateInRange) {
                            val normalizedPath = file.absolutePath
                            if (normalizedPath !in addedPaths) {
                                files.add(file)
                                addedPaths.add(normalizedPath)
                            }
                        }
                    }
                } else if (file.isDirectory) {
                    // Recursion calls scanImages itself, so subtrees are limited to images as
                    // well.
                    val subFiles = scanImages(file, startDate, endDate)
                    subFiles.forEach { subFile ->
                        val normalizedPath = subFile.absolutePath
                        if (normalizedPath !in addedPaths) {
                            files.add(subFile)
                            addedPaths.add(normalizedPath)
                        }
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // As in scanDirectory, nested failures gain this prefix once per level and keep only
            // the message.
            throw Exception("扫描图片失败: ${e.message}")
        }

        files
    }

    /**
     * 扫描视频文件
     */
    suspend fun scanVideos(
        directory: File,
        startDate: Date? = null,
        endDate: Date? = null
    ): List<File> = withContext(Dispatchers.IO) {
        val files = mutableListOf<File>()
        val addedPaths = mutableSetOf<String>() // 用于去重

        if (!directory.exists() || !directory.isDirectory) {
            return@withContext emptyList()
        }

        try {
            directory.listFiles()?.forEach { file ->
                if (file.isFile) {
                    // Only the video-name check applies, so images are skipped here.
                    if (FFmpegKitVideoCompressor.isVideoFile(file.name)) {
                        // 日期过滤
                        val modifiedDate = Date(file.lastModified())
                        val dateInRange = when {
                            startDate != null && endDate != null -> {
                                modifiedDate.after(startDate) && modifiedDate.before(endDate)
                            }
                            startDate != null -> {
                                modifiedDate.after(startDate)
                            }
                            endDate != null -> {
                                modifiedDate.before(endDate)
                            }
                            else -> true
                        }

                        if (dateInRange) {
                            val normalizedPath = file.absolutePath
                            if (normalizedPath !in addedPaths) {
                                files.add(file)
                                addedPaths.add(normalizedPath)
                            }
                        }
                    }
                } else if (file.isDirectory) {
                    // Recursion stays in scanVideos, so deeper levels return videos only.
                    val subFiles = scanVideos(file, startDate, endDate)
                    subFiles.forEach { subFile ->
                        val normalizedPath = subFile.absolutePath
                        if (normalizedPath !in addedPaths) {
                            files.add(subFile)
                            addedPaths.add(normalizedPath)
                        }
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw Exception("扫描视频失败: ${e.message}")
        }

        files
    }

    /**
     * 使用 MediaStore 扫描媒体文件
     * @param context 上下文
     * @param startDate 开始日期
     * @param endDate 结束日期
     * @return 媒体文件列表
     */
    suspend fun scanMediaStore(
        context: Context,
        startDate: Date? = null,
        endDate: Date? = null
    ): List<File> = withContext(Dispatchers.IO) {
        // One list and one path set span both queries, so a path returned by both collections
        // appears once, at its image position.
        val files = mutableListOf<File>()
        val addedPaths = mutableSetOf<String>() // 用于去重

        try {
            // 扫描图片
            val imageProjection = arrayOf(
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.DATE_MODIFIED
            )

            // A clause is added only for each bound that is given, and the clauses are joined with
            // AND; with no bounds, both selection and arguments are null and the whole collection
            // is queried.
            val imageSelection = mutableListOf<String>()
            val imageSelectionArgs = mutableListOf<String>()

            startDate?.let {
                imageSelection.add("${MediaStore.Images.Media.DATE_MODIFIED} >= ?")
                // MediaStore stores DATE_MODIFIED in seconds, so milliseconds are divided by 1000
                // and truncated: a Date at 5999 ms becomes "5", and with >= the bound is inclusive
                // at second precision.
                imageSelectionArgs.add((it.time / 1000).toString())
            }

            endDate?.let {
                imageSelection.add("${MediaStore.Images.Media.DATE_MODIFIED} <= ?")
                imageSelectionArgs.add((it.time / 1000).toString())
            }

            // A null sort order leaves the row order to the provider's default.
            val imageCursor = context.contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                imageProjection,
                if (imageSelection.isNotEmpty()) imageSelection.joinToString(" AND ") else null,
                if (imageSelection.isNotEmpty()) imageSelectionArgs.toTypedArray() else null,
                null
            )

            // use closes the cursor even if iteration throws; a null cursor is skipped and adds
            // nothing.
            imageCursor?.use { cursor ->
                val dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
                while (cursor.moveToNext()) {
                    // The DATA column holds the file system path, and each row becomes a File
                    // built from it.
                    val path = cursor.getString(dataColumn)
                    val file = File(path)
                    // Rows whose file no longer exists on disk are dropped, so only paths present
                    // at scan time are returned.
                    if (file.exists()) {
                        val normalizedPath = file.absolutePath
                        if (normalizedPath !in addedPaths) {
                            files.add(file)
                            addedPaths.add(normalizedPath)
                        }
                    }
                }
            }

            // 扫描视频
            val videoProjection = arrayOf(
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.DATE_MODIFIED
            )

            val videoSelection = mutableListOf<String>()
            val videoSelectionArgs = mutableListOf<String>()

            // The video bounds are built the same way, in seconds and inclusive at both ends.
            startDate?.let {
                videoSelection.add("${MediaStore.Video.Media.DATE_MODIFIED} >= ?")
                videoSelectionArgs.add((it.time / 1000).toString())
            }

            endDate?.let {
                videoSelection.add("${MediaStore.Video.Media.DATE_MODIFIED} <= ?")
                videoSelectionArgs.add((it.time / 1000).toString())
            }

            // This mirrors the image query against the video collection.
            val videoCursor = context.contentResolver.query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                videoProjection,
                if (videoSelection.isNotEmpty()) videoSelection.joinToString(" AND ") else null,
                if (videoSelection.isNotEmpty()) videoSelectionArgs.toTypedArray() else null,
                null
            )

            videoCursor?.use { cursor ->
                val dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)
                while (cursor.moveToNext()) {
                    val path = cursor.getString(dataColumn)
                    val file = File(path)
                    if (file.exists()) {
                        val normalizedPath = file.absolutePath
                        if (normalizedPath !in addedPaths) {
                            files.add(file)
                            addedPaths.add(normalizedPath)
                        }
                    }
                }
            }

        } catch (e: Exception) {
            // A failure in either query discards any files gathered so far and keeps only the
            // message under this prefix.
            throw Exception("扫描媒体库失败: ${e.message}")
        }

        files
    }

    /**
     * 判断是否是视频文件
     */
    private fun isVideoFile(file: File): Boolean {
        val videoExtensions = setOf("mp4", "avi", "mkv", "mov", "wmv", "flv", "webm", "m4v", "3gp", "ts")
        return file.extension.lowercase() in videoExtensions
    }

    /**
     * 获取默认的常用目录列表
     */
    fun getDefaultDirectories(): List<File> {
        // The result may be empty, because folders that are missing or are not directories are
        // left out.
        val directories = mutableListOf<File>()

        // 添加常用的存储目录
        val commonPaths = listOf(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
        )

        // Order stays fixed as Pictures, Movies, Downloads, DCIM, and each surviving folder
        // appears once.
        commonPaths.forEach { path ->
            if (path.exists() && path.isDirectory) {
                directories.add(path)
            }
        }

        return directories
    }

    /**
     * 获取文件大小的可读字符串
     */
    fun getFileSizeString(file: File): String {
        // File.length returns 0 for a missing file, so such a file shows as "0 B".
        val bytes = file.length()
        // Thresholds step by 1024: for 1536 bytes, 1536 / 1024.0 = 1.5, which gives "1.50 KB".
        // String.format uses the default locale, so the decimal separator can be a comma.
        return when {
            bytes < 1024 -> "$bytes B"
            bytes < 1024 * 1024 -> String.format("%.2f KB", bytes / 1024.0)
            // 1024 * 1024 * 1024 is 1073741824, which fits in an Int, and it is widened to Long to
            // compare with bytes, so anything from that size up is shown in GB.
            bytes < 1024 * 1024 * 1024 -> String.format("%.2f MB", bytes / (1024.0 * 1024))
            else -> String.format("%.2f GB", bytes / (1024.0 * 1024 * 1024))
        }
    }
}
