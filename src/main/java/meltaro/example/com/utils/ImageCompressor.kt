/*
 * Shrinks an image file on the IO dispatcher with the Compressor library, downscaling when needed
 * so the longer side fits maxLength. The result goes to the caller's file or to a timestamped file
 * under the app's external Pictures/compressed directory. If compression throws or does not make
 * the file smaller, the original bytes are copied to that output path instead, and each step is
 * logged through CompressionLog. The Uri entry point decodes the stream, re-encodes it as a JPEG
 * in the cache directory and sends it through the same file path. It deletes that temporary file
 * afterwards.
 */
package meltaro.example.com.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.util.Log
import id.zelory.compressor.Compressor
import id.zelory.compressor.constraint.destination
import id.zelory.compressor.constraint.quality
import id.zelory.compressor.constraint.size
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.Executors
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ImageCompressor {
    
    /**
     * Fixed pool with one thread per available processor but never fewer than two, so a
     * single-core device still gets 2 threads.
     */
    private val threadPool = Executors.newFixedThreadPool(
        Runtime.getRuntime().availableProcessors().coerceAtLeast(2)
    )
    
    /**
     * 压缩单张图片
     * @param context 上下文
     * @param imageFile 原始图片文件
     * @param quality 压缩质量 (0-100)
     * @param maxLength 最大长边长度
     * @param maxSize 目标文件大小（字节）
     * @param outputFile 输出文件（可选）
     * @return 压缩后的文件
     */
    suspend fun compressImage(
        context: Context,
        imageFile: File,
        quality: Int = 80,
        maxLength: Int = 1920,  // 最大长边
        maxSize: Long = 1024 * 1024,  // 1MB
        outputFile: File? = null
    ): File = withContext(Dispatchers.IO) {
        // Cancellation is rethrown unchanged below so coroutine cancellation still propagates. Any
        // other exception falls through to copying the original file.
        try {
            // 如果没有指定输出文件，创建一个
            val finalOutputFile = outputFile ?: File(
                context.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                "compressed"
            ).also { dir ->
                if (!dir.exists()) dir.mkdirs()
            }.let { dir ->
                File(dir, "compressed_${System.currentTimeMillis()}_${imageFile.name}")
            }
            
            // 先进行基本压缩
            val compressedFile = if (maxLength > 0) {
                // 先获取图片尺寸
                val options = BitmapFactory.Options().apply {
                    // With bounds-only decoding, decodeFile returns no bitmap but fills
                    // outWidth/outHeight, so the size is read without allocating pixels.
                    inJustDecodeBounds = true
                }
                BitmapFactory.decodeFile(imageFile.absolutePath, options)
                // If the file cannot be decoded, both values come back as -1, which is within
                // maxLength, so the quality-only branch below handles it.
                val width = options.outWidth
                val height = options.outHeight
                
                // 如果图片尺寸小于最大长度，直接使用Compressor进行质量压缩
                if (width <= maxLength && height <= maxLength) {
                    // The image already fits the bound, so only the quality and byte-size
                    // constraints apply, and the output goes straight to the final file.
                    Compressor.compress(context, imageFile) {
                        quality(quality)
                        size(maxSize)
                        destination(finalOutputFile)
                    }
                } else {
                    // 先压缩到临时文件，然后进行尺寸调整
                    val tempFile = Compressor.compress(context, imageFile) {
                        // An oversized image is first compressed into a cache temp file. That file
                        // is then decoded and scaled, and the scaled copy is written to the final
                        // file.
                        quality(quality)
                        size(maxSize)
                        destination(File(context.cacheDir, "temp_${System.currentTimeMillis()}.jpg"))
                    }
                    
                    // 调整图片尺寸
                    val scale = maxLength.toFloat() / maxOf(width, height)
                    // The scale comes from the original file's dimensions, and toInt truncates.
                    // For example, 4000x3000 with maxLength 1920 gives scale 0.48 and a 1920x1440
                    // result.
                    val newWidth = (width * scale).toInt()
                    val newHeight = (height * scale).toInt()
                    
                    // The final write always re-encodes as JPEG at the given quality, whatever the
                    // source format, and maxSize is not applied to this last encode.
                    val bitmap = BitmapFactory.decodeFile(tempFile.absolutePath)
                    val resizedBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true)
                    
                    // 保存最终文件
                    FileOutputStream(finalOutputFile).use { out ->
                        resizedBitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
                    }
                    // The temp file is deleted only after the scaled bitmap has been written out.
                    tempFile.delete()
                    
                    finalOutputFile
                }
            } else {
                // A maxLength of zero or less skips the dimension check entirely, leaving only
                // quality and size constraints.
                Compressor.compress(context, imageFile) {
                    quality(quality)
                    size(maxSize)
                    destination(finalOutputFile)
                }
            }
            
            // 验证压缩结果
            val originalFileSize = imageFile.length()
            // In the non-resize branches compressedFile is normally finalOutputFile itself, so a
            // copy below overwrites the compressed result in place.
            val compressedFileSize = compressedFile.length()
            
            // A result that is not smaller is replaced by the original bytes. For example, a 500
            // KB input that compresses to 600 KB ends up as a 500 KB copy.
            if (compressedFileSize >= originalFileSize) {
                Log.w("ImageCompressor", "图片压缩后文件未减小，准备复制原文件")
                CompressionLog.writeLog(context, "图片压缩后文件未减小，准备复制原文件")
                CompressionLog.writeLog(context, "原文件路径: ${imageFile.absolutePath}")
                CompressionLog.writeLog(context, "原文件大小: ${imageFile.length()} bytes")
                CompressionLog.writeLog(context, "原文件是否存在: ${imageFile.exists()}")
                CompressionLog.writeLog(context, "原文件是否可读: ${imageFile.canRead()}")
                CompressionLog.writeLog(context, "输出目录: ${finalOutputFile.parentFile?.absolutePath}")
                CompressionLog.writeLog(context, "输出目录是否存在: ${finalOutputFile.parentFile?.exists()}")
                CompressionLog.writeLog(context, "输出目录是否可写: ${finalOutputFile.parentFile?.canWrite()}")
                CompressionLog.writeLog(context, "最终输出文件路径: ${finalOutputFile.absolutePath}")
                
                // Opening an output stream on the input path would truncate the source before it
                // is read, so copying is skipped when both paths match.
                if (imageFile.absolutePath != finalOutputFile.absolutePath) {
                    try {
                        imageFile.inputStream().use { input ->
                            finalOutputFile.outputStream().use { output ->
                                input.copyTo(output)
                            }
                        }
                        Log.w("ImageCompressor", "图片压缩后文件未减小，已复制原文件到: ${finalOutputFile.absolutePath}")
                        CompressionLog.writeLog(context, "图片压缩后文件未减小，已复制原文件到: ${finalOutputFile.absolutePath}")
                        CompressionLog.writeLog(context, "复制后文件大小: ${finalOutputFile.length()} bytes")
                        CompressionLog.writeLog(context, "复制后文件是否存在: ${finalOutputFile.exists()}")
                        return@withContext finalOutputFile
                    } catch (e: Exception) {
                        Log.e("ImageCompressor", "复制原文件失败: ${e.message}")
                        CompressionLog.writeLog(context, "复制原文件失败: ${e.message}")
                        CompressionLog.writeLog(context, "复制原文件异常堆栈: ${e.stackTraceToString()}")
                        // This exception is thrown inside the outer try, so the outer catch
                        // handles it and attempts the copy once more.
                        throw Exception("复制原文件失败: ${e.message}")
                    }
                } else {
                    Log.w("ImageCompressor", "输入输出文件相同，跳过复制操作")
                    CompressionLog.writeLog(context, "输入输出文件相同，跳过复制操作")
                    return@withContext finalOutputFile
                }
            }
            
            // Reached only when compression actually reduced the byte count.
            compressedFile
        } catch (e: CancellationException) {
            // Rethrown so cancelling the calling coroutine is not turned into a fallback copy.
            throw e
        } catch (e: Exception) {
            // 确保目标目录存在
            val targetFile = outputFile ?: run {
                // When no outputFile was given, a new timestamped name is built here, so it can
                // differ from the path chosen inside the try.
                val dir = File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "compressed")
                if (!dir.exists()) dir.mkdirs()
                File(dir, "compressed_${System.currentTimeMillis()}_${imageFile.name}")
            }
            
            // 将原文件复制到目标路径
            try {
                Log.w("ImageCompressor", "图片压缩失败，准备复制原文件到目标路径")
                CompressionLog.writeLog(context, "图片压缩失败: ${e.message}")
                CompressionLog.writeLog(context, "准备复制原文件到目标路径")
                CompressionLog.writeLog(context, "原文件路径: ${imageFile.absolutePath}")
                CompressionLog.writeLog(context, "原文件大小: ${imageFile.length()} bytes")
                CompressionLog.writeLog(context, "原文件是否存在: ${imageFile.exists()}")
                CompressionLog.writeLog(context, "原文件是否可读: ${imageFile.canRead()}")
                CompressionLog.writeLog(context, "输出目录: ${targetFile.parentFile?.absolutePath}")
                CompressionLog.writeLog(context, "输出目录是否存在: ${targetFile.parentFile?.exists()}")
                CompressionLog.writeLog(context, "输出目录是否可写: ${targetFile.parentFile?.canWrite()}")
                CompressionLog.writeLog(context, "最终输出文件路径: ${targetFile.absolutePath}")
                
                // This also covers a caller-supplied outputFile whose parent directory does not
                // yet exist.
                targetFile.parentFile?.mkdirs() // 确保目录存在
                imageFile.inputStream().use { input ->
                    targetFile.outputStream().use { output ->
                        input.copyTo(output)
                    }
                }
                Log.w("ImageCompressor", "图片压缩失败，已输出原文件: ${targetFile.absolutePath}")
                CompressionLog.writeLog(context, "已输出原文件到: ${targetFile.absolutePath}")
                CompressionLog.writeLog(context, "复制后文件大小: ${targetFile.length()} bytes")
                CompressionLog.writeLog(context, "复制后文件是否存在: ${targetFile.exists()}")
                return@withContext targetFile
            } catch (copyException: Exception) {
                Log.e("ImageCompressor", "复制原文件失败: ${copyException.message}")
                CompressionLog.writeLog(context, "复制原文件失败: ${copyException.message}")
                CompressionLog.writeLog(context, "复制原文件异常堆栈: ${copyException.stackTraceToString()}")
                // The thrown message carries the original compression error, not the copy error,
                // which is only logged above.
                throw Exception("图片压缩失败: ${e.message}")
            }
        }
    }
    
    /**
     * 调整图片尺寸
     */
    private fun resizeBitmap(bitmap: Bitmap, maxLength: Int): Bitmap {
        // Scaling keeps the aspect ratio by fitting the longer side to maxLength. For example,
        // 3000x4000 with 1920 becomes 1440x1920.
        val width = bitmap.width
        val height = bitmap.height
        
        if (width <= maxLength && height <= maxLength) {
            // The same instance is returned untouched when it already fits, so callers cannot
            // assume a new bitmap.
            return bitmap
        }
        
        val scale = maxLength.toFloat() / maxOf(width, height)
        val newWidth = (width * scale).toInt()
        val newHeight = (height * scale).toInt()
        
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true)
    }
    
    /**
     * 从URI压缩图片
     */
    suspend fun compressImageFromUri(
        context: Context,
        uri: Uri,
        quality: Int = 80,
        maxLength: Int = 1920
    ): File = withContext(Dispatchers.IO) {
        try {
            // The whole image is decoded into memory, and the stream is closed right after
            // decoding rather than through use.
            val inputStream = context.contentResolver.openInputStream(uri)
            val bitmap = BitmapFactory.decodeStream(inputStream)
            inputStream?.close()
            
            // The decoded bitmap is written as a JPEG at the given quality before compressImage
            // runs, so the quality setting is applied twice.
            val tempFile = File.createTempFile("compressed_", ".jpg", context.cacheDir)
            FileOutputStream(tempFile).use { outputStream ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream)
                outputStream.flush()
            }
            
            try {
                // maxSize and outputFile take their defaults, so the result lands under
                // Pictures/compressed. The finally block deletes the cache copy whether
                // compressImage returns or throws.
                return@withContext compressImage(context, tempFile, quality, maxLength)
            } finally {
                tempFile.delete()
            }
        } catch (e: Exception) {
            // Every failure here, including those raised inside compressImage, is rethrown with
            // this prefix as a new exception that does not chain the original.
            CompressionLog.writeLog(context, "从URI压缩图片失败: ${e.message}")
            throw Exception("从URI压缩图片失败: ${e.message}")
        }
    }
    
    /**
     * 检查文件是否为图片
     */
    fun isImageFile(fileName: String): Boolean {
        // Only the name's suffix is checked, case-insensitively, and the file's content is not
        // read. "photo.JPG" passes, while ".gif" or a name with no extension does not.
        val lowerCaseName = fileName.lowercase()
        return lowerCaseName.endsWith(".jpg") ||
                lowerCaseName.endsWith(".jpeg") ||
                lowerCaseName.endsWith(".png") ||
                lowerCaseName.endsWith(".webp") ||
                lowerCaseName.endsWith(".bmp")
    }
}
