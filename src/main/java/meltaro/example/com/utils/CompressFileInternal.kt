/*
 * Compresses one image or video file and reports the outcome as a
 * CompressionManager.CompressionResult. The file is classified by name, compressed into a uniquely
 * named file in the app cache directory, and then either moved onto the original's path or into an
 * output directory, which can mirror the folder layout below baseDirectory. When compression
 * yields nothing usable, the original bytes are kept or copied instead. Afterwards it can restore
 * the original timestamps, deletes leftover temp files for this name, and computes the size ratio.
 * Coroutine cancellation is rethrown, and any other exception inside the main block becomes a
 * failed result.
 */
package meltaro.example.com.utils

import android.content.Context
import android.util.Log
import java.io.File
import kotlinx.coroutines.CancellationException
import meltaro.example.com.utils.CompressionManager.logToFile
import meltaro.example.com.utils.CompressionManager.preserveFileMetadataWithOriginalInfo

/**
 * replaceOriginal selects between overwriting in place and writing to an output directory.
 * outputDirectory is used only when it is non-null and writable. onProgressUpdate is called only
 * on the video path, with the compressor's progress value and this file's name.
 */
suspend fun compressFileInternal(
    file: File,
    replaceOriginal: Boolean,
    context: Context,
    imageQuality: Int,
    maxImageLength: Int,
    preserveMetadata: Boolean,
    outputDirectory: File?,
    keepFolderStructure: Boolean,
    baseDirectory: File?,
    maxVideoLength: Int,
    videoQuality: Int,
    videoCodec: String,
    hardwareAcceleration: Boolean,
    onProgressUpdate: (progress: Float, fileName: String) -> Unit
): CompressionManager.CompressionResult {
    // These log lines run before the try block, ahead of any classification or size check.
    logToFile("开始压缩文件: ${file.absolutePath}")
    logToFile(
        if (ImageCompressor.isImageFile(file.name)) "" else if (
            FFmpegKitVideoCompressor.isVideoFile(file.name)
        ) "" else ""
    )
    logToFile("${file.length()} bytes")

    // 检查文件写入权限
    if (replaceOriginal && !file.canWrite()) {
        // Returns before any temp file is created, so there is nothing to clean up. The result
        // reports the original as its own output, with a ratio of 0.
        return CompressionManager.CompressionResult(
            originalFile = file,
            compressedFile = file,
            originalSize = file.length(),
            compressedSize = file.length(),
            compressionRatio = 0.0,
            success = false,
            errorMessage = "没有权限修改原文件: ${file.name}"
        )
    }

    // Everything from here on is guarded, so I/O or compressor failures fall into the generic
    // catch at the end.
    try {
        // Size, timestamp and path are captured before anything is written. In replace mode the
        // final file has the same path, so after the move these values can no longer be read from
        // disk.
        val originalFileSize = file.length()
        val originalLastModified = file.lastModified()
        val originalFilePath = file.absolutePath

        // Assigned exactly once in each image and video sub-branch, which the compiler checks
        // before the reads further down.
        val compressedFile: File

        // The image test runs first, so a name accepted by both checks is handled as an image.
        when {
            ImageCompressor.isImageFile(file.name) -> {
                // 图片压缩
                if (replaceOriginal) {
                    // 先压缩到临时目录，然后再尝试替换原文件
                    val tempFile = File(
                        context.cacheDir,
                        "temp_image_${System.currentTimeMillis()}_${file.name}"
                    )
                    // The temp name holds the current millis and the original name, which lets the
                    // cache cleanup later in this method find it by prefix and name.
                    val compressedTempFile = ImageCompressor.compressImage(
                        context,
                        file,
                        imageQuality,
                        maxImageLength,
                        outputFile = tempFile
                    )
                    // With a parent directory present, finalFile is the original path. The files
                    // directory is used only when the File has no parent component.
                    val originalParentPath = file.parent ?: context.filesDir.toString()
                    val finalFileName = file.name
                    val finalFile = File(originalParentPath, finalFileName)

                    // 验证压缩后的文件是否有效
                    val tempFileSize = compressedTempFile.length()
                    // A missing temp file also reports length 0, so this covers both an empty
                    // output and no output. Because finalFile normally equals file, the copy is
                    // skipped and the original stays untouched.
                    if (tempFileSize <= 0) {
                        logToFile("图片压缩失败：输出文件为空")
                        Log.e("CompressionManager", "图片压缩失败：输出文件为空")
                        // 压缩失败，使用原文件；输入输出相同时不复制，避免删除原文件
                        if (file.absolutePath != finalFile.absolutePath) {
                            file.copyTo(finalFile, overwrite = true)
                        }
                        if (preserveMetadata) {
                            preserveFileMetadataWithOriginalInfo(originalLastModified, originalFilePath, finalFile)
                        }
                        compressedFile = finalFile
                    } else if (tempFileSize < originalFileSize) {
                        // 尝试移动文件
                        try {
                            // 使用renameTo移动文件
                            if (!compressedTempFile.renameTo(finalFile)) {
                                // 如果renameTo失败，使用copyTo
                                compressedTempFile.copyTo(finalFile, overwrite = true)
                                // renameTo can fail when the cache and the target are on different
                                // filesystems. Copying and then deleting gives the same end state.
                                compressedTempFile.delete()
                            }
                        } catch (e: Exception) {
                            // 清理临时文件
                            compressedTempFile.delete()
                            // The new exception carries only the message text. The outer catch
                            // logs it, cleans the cache and returns a failed result.
                            throw Exception("${e.message}")
                        }
                        // From here on, compressedFile names the original path, which now holds
                        // the compressed bytes.
                        compressedFile = finalFile
                    } else {
                        // 压缩后文件变大或相同，使用原文件
                        val warningMsg = "图片压缩后文件变大或相同：${originalFileSize} -> ${tempFileSize}，使用原文件"
                        // Example: 500000 -> 520000 bytes lands here. The original is kept, and
                        // the unused temp file is left for the cache cleanup below.
                        logToFile(warningMsg)
                        Log.w("CompressionManager", warningMsg)
                        // 使用原文件（复制到目标位置）
                        // 确保不会覆盖自身
                        if (file.absolutePath != finalFile.absolutePath) {
                            // Only reached when the original has no parent and finalFile therefore
                            // points into filesDir.
                            file.copyTo(finalFile, overwrite = true)
                        } else {
                            // 输入输出相同，直接使用原文件，无需复制
                            logToFile("输入输出文件相同，跳过复制操作")
                            Log.w("CompressionManager", "输入输出文件相同，跳过复制操作")
                        }
                        // The result still reports success, with a ratio of 0 if the copy has the
                        // original's size.
                        compressedFile = finalFile
                    }
                } else {
                    // 输出到指定目录
                    val outputDir = if (outputDirectory?.canWrite() == true) outputDirectory else File(
                        context.getExternalFilesDir(null) ,
                        "compressed"
                    )
                    // The fallback is a "compressed" folder under the app's external files
                    // directory. mkdirs also creates any missing parents.
                    if (!outputDir.exists()) {
                        outputDir.mkdirs()
                    }

                    // 处理文件夹结构
                    val finalOutputDir = if (keepFolderStructure && baseDirectory != null) {
                        // Example: base /sdcard/DCIM and file /sdcard/DCIM/Trip/a.jpg give
                        // "/Trip", which File resolves to outputDir/Trip. A file directly in the
                        // base gives "" and uses outputDir. A parent outside the base keeps its
                        // whole absolute path, nested under outputDir.
                        val relativePath = file.parentFile?.absolutePath?.removePrefix(baseDirectory.absolutePath) ?: ""
                        if (relativePath.isNotEmpty()) {
                            val structuredDir = File(outputDir, relativePath)
                            if (!structuredDir.exists()) {
                                structuredDir.mkdirs()
                            }
                            structuredDir
                        } else outputDir
                    } else outputDir

                    // 先压缩到临时目录，然后再移动到输出目录
                    val tempFile = File(
                        context.cacheDir,
                        "temp_image_${System.currentTimeMillis()}_${file.name}"
                    )
                    // This is the same temp naming scheme as the replace branch, so the shared
                    // cleanup still applies.
                    val compressedTempFile = ImageCompressor.compressImage(
                        context,
                        file,
                        imageQuality,
                        maxImageLength,
                        outputFile = tempFile
                    )
                    // The length is read again here, though it matches originalFileSize unless the
                    // file changed in between.
                    val fileSize = file.length()
                    val compressedSize = compressedTempFile.length()

                    // 创建最终文件
                    val finalFileName = file.name
                    // A file of the same name already in the target directory is replaced, by the
                    // rename or by copyTo with overwrite = true.
                    val finalFile = File(finalOutputDir, finalFileName)

                    // 验证压缩后的文件是否有效
                    if (compressedSize <= 0) {
                        logToFile("图片压缩失败：输出文件为空")
                        Log.e("CompressionManager", "图片压缩失败：输出文件为空")
                        // 压缩失败，直接复制原文件
                        file.copyTo(finalFile, overwrite = true)
                        // 手动保留原文件的元数据
                        if (preserveMetadata) {
                            // This restores the timestamp on the copied original. The common step
                            // after the branch applies it again to the same file.
                            preserveFileMetadataWithOriginalInfo(originalLastModified, originalFilePath, finalFile)
                        }
                    } else if (compressedSize < fileSize) {
                        // 压缩成功且文件变小，才移动到目标位置
                        try {
                            // 使用renameTo移动文件
                            if (!compressedTempFile.renameTo(finalFile)) {
                                // 如果renameTo失败，使用copyTo
                                compressedTempFile.copyTo(finalFile, overwrite = true)
                                // The temp copy is removed only after the copy succeeds. If copyTo
                                // throws, the catch deletes it.
                                compressedTempFile.delete()
                            }
                        } catch (e: Exception) {
                            // 如果移动失败，至少确保临时文件被删除
                            compressedTempFile.delete()
                            // This is rethrown as a plain Exception with the message only, and
                            // handled by the outer catch.
                            throw Exception("${e.message}")
                        }
                    } else {
                        // 压缩后文件变大或相同，使用原文件
                        val warningMsg = "图片压缩后文件变大或相同：${fileSize} -> ${compressedSize}，使用原文件"
                        // The original's bytes are copied into the output directory so the caller
                        // always finds a file there.
                        logToFile(warningMsg)
                        Log.w("CompressionManager", warningMsg)
                        // 直接复制原文件
                        file.copyTo(finalFile, overwrite = true)
                    }

                    // The three outcomes above all leave a file at finalFile, so it is assigned
                    // once after them.
                    compressedFile = finalFile
                }

                // Example: 2000000 -> 500000 gives (1 - 0.25) * 100 = 75.0. A zero-byte original
                // gives 0.0 / 0 = NaN.
                val compressedSizeValue = compressedFile.length()
                val ratio = (1 - compressedSizeValue.toDouble() / originalFileSize) * 100

                // 保留文件元数据（使用原始时间戳）
                if (preserveMetadata) {
                    // The captured timestamp is used because the file at the original path may
                    // already have been rewritten.
                    preserveFileMetadataWithOriginalInfo(originalLastModified, originalFilePath, compressedFile)
                }

                // 清理所有相关的临时文件，确保不泄漏
                context.cacheDir.listFiles { f ->
                    (f.name.startsWith("temp_image_") || f.name.startsWith("temp_video_")) && 
                    f.name.contains(file.name) && f != compressedFile
                }?.forEach { tempFile ->
                    if (tempFile.exists()) {
                        // The filter matches any cache file with either prefix whose name contains
                        // this file's name, so earlier leftovers for the same name are removed
                        // too. The f != compressedFile check keeps the result if it lives in the
                        // cache.
                        tempFile.delete()
                        Log.d("CompressionManager", "已删除临时文件: ${tempFile.absolutePath}")
                    }
                }

                // The ratio is formatted to two decimals using the default locale.
                val successMsg = "图片压缩完成: $originalFileSize -> $compressedSizeValue (${"%.2f".format(ratio)}%)"
                logToFile(successMsg)
                Log.d("CompressionManager", successMsg)

                // success is true even when the original bytes were kept because compression did
                // not shrink them.
                return CompressionManager.CompressionResult(
                    originalFile = file,
                    compressedFile = compressedFile,
                    originalSize = originalFileSize,
                    compressedSize = compressedSizeValue,
                    compressionRatio = ratio,
                    success = true,
                    compressionInfo = successMsg
                )
            }

            // The compressor is created for each call and takes the quality as a CRF value, the
            // maximum length, the codec name and the hardware flag.
            FFmpegKitVideoCompressor.isVideoFile(file.name) -> {
                // 视频压缩
                val videoCompressor = FFmpegKitVideoCompressor(context)
                // Only the numeric maxVideoLength value is logged.
                logToFile("$maxVideoLength")
                if (replaceOriginal) {
                    // 先压缩到临时目录，然后再尝试替换原文件
                    val tempFile = File(
                        context.cacheDir,
                        "temp_video_${System.currentTimeMillis()}_${file.name}"
                    )
                    // The returned File is what gets checked and moved, not tempFile itself. The
                    // progress lambda adds the file name for the caller's callback.
                    val tempOutputFile = videoCompressor.compressVideo(
                        inputFile = file,
                        crfValue = videoQuality,
                        outputFile = tempFile,
                        context = context,
                        maxLength = maxVideoLength,
                        videoCodec = videoCodec,
                        useHardwareAcceleration = hardwareAcceleration,
                        onProgressUpdate = { progress ->
                            onProgressUpdate(progress, file.name)
                        }
                    )
                    logToFile("视频压缩完成，输出文件: ${tempOutputFile.absolutePath}")
                    logToFile("视频压缩完成，输出文件: ${tempOutputFile.absolutePath}")

                    // 使用Java的File方式尝试替换原文件
                    val originalParentPath = file.parent ?: context.filesDir.toString()
                    val finalFileName = file.name
                    // As with images, this resolves to the original path whenever the file has a
                    // parent.
                    val finalFile = File(originalParentPath, finalFileName)

                    // 验证压缩后的文件是否有效
                    if (tempOutputFile.exists() && tempOutputFile.length() > 0) {
                        // 尝试移动文件
                        try {
                            // 使用renameTo移动文件
                            if (!tempOutputFile.renameTo(finalFile)) {
                                // 如果renameTo失败，使用copyTo
                                tempOutputFile.copyTo(finalFile, overwrite = true)
                                tempOutputFile.delete()
                            }
                        } catch (e: Exception) {
                            // 清理临时文件
                            tempOutputFile.delete()
                            throw Exception("${e.message}")
                        }
                        // Unlike images, video output size is not compared with the original. Any
                        // non-empty output replaces it, even a larger one.
                        compressedFile = finalFile
                    } else {
                        // 压缩失败，清理临时文件
                        tempOutputFile.delete()
                        // 压缩失败，使用原文件；输入输出相同时不复制，避免删除原文件
                        if (file.absolutePath != finalFile.absolutePath) {
                            // When the paths match, the original is left as is and reported as the
                            // output.
                            file.copyTo(finalFile, overwrite = true)
                        }
                        // On this fallback the reported ratio is 0, because the output is the
                        // original.
                        compressedFile = finalFile
                    }
                } else {
                    // 输出到指定目录
                    val outputDir = if (outputDirectory?.canWrite() == true) outputDirectory else File(
                        context.getExternalFilesDir(null) ,
                        "compressed"
                    )
                    // This is the same output directory fallback as on the image path.
                    if (!outputDir.exists()) {
                        outputDir.mkdirs()
                    }

                    // 处理文件夹结构
                    val finalOutputDir = if (keepFolderStructure && baseDirectory != null) {
                        // This is the same relative path mirroring as on the image path. See the
                        // example at the image branch.
                        val relativePath = file.parentFile?.absolutePath?.removePrefix(baseDirectory.absolutePath) ?: ""
                        if (relativePath.isNotEmpty()) {
                            val structuredDir = File(outputDir, relativePath)
                            if (!structuredDir.exists()) {
                                structuredDir.mkdirs()
                            }
                            structuredDir
                        } else outputDir
                    } else outputDir

                    // 先压缩到临时目录，然后再移动到输出目录
                    val tempFile = File(
                        context.cacheDir,
                        "temp_video_${System.currentTimeMillis()}_${file.name}"
                    )
                    // The output is written to the cache first, so a failed encode never leaves a
                    // partial file in the output directory.
                    val tempOutputFile = videoCompressor.compressVideo(
                        inputFile = file,
                        crfValue = videoQuality,
                        outputFile = tempFile,
                        context = context,
                        maxLength = maxVideoLength,
                        videoCodec = videoCodec,
                        useHardwareAcceleration = hardwareAcceleration,
                        onProgressUpdate = { progress ->
                            onProgressUpdate(progress, file.name)
                        }
                    )

                    // 创建最终文件
                    val finalFileName = file.name
                    // An existing file of the same name in the target directory is replaced.
                    val finalFile = File(finalOutputDir, finalFileName)

                    // 验证压缩后的文件是否有效
                    if (tempOutputFile.exists() && tempOutputFile.length() > 0) {
                        // Any non-empty output is moved, whatever its size compared with the
                        // original.
                        try {
                            // 使用renameTo移动文件
                            if (!tempOutputFile.renameTo(finalFile)) {
                                tempOutputFile.copyTo(finalFile, overwrite = true)
                                tempOutputFile.delete()
                            }
                        } catch (e: Exception) {
                            tempOutputFile.delete()
                            // Exceptions from the move are rethrown with the message only.
                            throw Exception("${e.message}")
                        }
                    } else {
                        // 压缩失败，清理临时文件
                        tempOutputFile.delete()
                        // 压缩失败，使用原文件
                        file.copyTo(finalFile, overwrite = true)
                    }
                    
                    // Each branch above leaves a file at finalFile, either the encoded output or a
                    // copy of the original.
                    compressedFile = finalFile
                }

                // The ratio goes negative when the video grew. For example, 1000000 -> 1200000
                // gives -20.0.
                val compressedSizeValue = compressedFile.length()
                val ratio = (1 - compressedSizeValue.toDouble() / originalFileSize) * 100

                // 保留文件元数据（使用原始时间戳）
                if (preserveMetadata) {
                    // The captured original timestamp is applied because in replace mode the
                    // original path now holds new bytes.
                    preserveFileMetadataWithOriginalInfo(originalLastModified, originalFilePath, compressedFile)
                }

                // 清理所有相关的临时文件，确保不泄漏
                context.cacheDir.listFiles { f ->
                    (f.name.startsWith("temp_image_") || f.name.startsWith("temp_video_")) && 
                    f.name.contains(file.name) && f != compressedFile
                }?.forEach { tempFile ->
                    if (tempFile.exists()) {
                        // This uses the same name-based filter as the image path, keeping
                        // compressedFile if it sits in the cache.
                        tempFile.delete()
                        Log.d("CompressionManager", "已删除临时文件: ${tempFile.absolutePath}")
                    }
                }

                // The size ratio in this message is formatted to two decimals.
                val successMsg = "视频压缩完成: $originalFileSize -> $compressedSizeValue (${"%.2f".format(ratio)}%)"
                logToFile(successMsg)
                Log.d("CompressionManager", successMsg)

                // This reports success whenever the move or the fallback copy completed without
                // throwing.
                return CompressionManager.CompressionResult(
                    originalFile = file,
                    compressedFile = compressedFile,
                    originalSize = originalFileSize,
                    compressedSize = compressedSizeValue,
                    compressionRatio = ratio,
                    success = true,
                    compressionInfo = successMsg
                )
            }

            else -> {
                // 不支持的文件类型
                // 如果设置了保留元数据，即使不处理文件内容，也保留原始文件的时间信息
                if (preserveMetadata) {
                    // The file's own current timestamp and path are reapplied to itself, since no
                    // copy was made.
                    preserveFileMetadataWithOriginalInfo(file.lastModified(), file.absolutePath, file)
                }

                // The unchanged file is returned as its own output, with a ratio of 0.
                return CompressionManager.CompressionResult(
                    originalFile = file,
                    compressedFile = file,
                    originalSize = file.length(),
                    compressedSize = file.length(),
                    compressionRatio = 0.0,
                    success = false,
                    errorMessage = "不支持的文件类型"
                )
            }
        }
    } catch (e: CancellationException) {
        // CancellationException is an Exception subclass, so this catch must come first for
        // cancellation to propagate instead of becoming a failed result.
        throw e
    } catch (e: Exception) {
        // Both the message and the full stack trace go to logcat and to the file log.
        Log.e("CompressionManager", "${e.message}")
        Log.e("CompressionManager", e.stackTraceToString())
        logToFile("${e.message}")
        logToFile(e.stackTraceToString())

        // 压缩失败时，清理相关的临时文件
        context.cacheDir.listFiles { f ->
            (f.name.startsWith("temp_image_") || f.name.startsWith("temp_video_")) && 
            f.name.contains(file.name)
        }?.forEach { tempFile ->
            if (tempFile.exists()) {
                // Unlike the success paths, nothing is excluded here, because no output is kept on
                // failure.
                tempFile.delete()
                Log.d("CompressionManager", "失败时清理临时文件: ${tempFile.absolutePath}")
            }
        }

        // 异常情况下也保留原始文件的时间信息
        if (preserveMetadata) {
            // The current timestamps of the file now at the path are used, not the ones captured
            // at the start.
            preserveFileMetadataWithOriginalInfo(file.lastModified(), file.absolutePath, file)
        }

        // compressionInfo combines the message with the first 500 characters of the stack trace,
        // and errorMessage may be null.
        return CompressionManager.CompressionResult(
            originalFile = file,
            compressedFile = file,
            originalSize = file.length(),
            compressedSize = file.length(),
            compressionRatio = 0.0,
            success = false,
            errorMessage = e.message,
            compressionInfo = "${e.message}${e.stackTraceToString().take(500)}"
        )
    }
}
