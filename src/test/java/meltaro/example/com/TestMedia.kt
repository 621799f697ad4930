package meltaro.example.com

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import java.io.File
import kotlin.random.Random

/** Real media files for the tests: JPEGs drawn here, MP4s made by the machine's ffmpeg. */
object TestMedia {

    /** A detailed JPEG (noise over a gradient) saved at full quality, so it compresses well. */
    fun jpeg(file: File, width: Int = 1200, height: Int = 900, quality: Int = 100): File {
        val random = Random(width * 31 + height)
        val pixels = IntArray(width * height) { i ->
            val x = i % width
            val y = i / width
            Color.rgb((x * 255 / width + random.nextInt(40)) % 256, (y * 255 / height + random.nextInt(40)) % 256, random.nextInt(256))
        }
        val bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it) }
        return file
    }

    /** A high-bitrate test-pattern MP4 with sound. */
    fun mp4(file: File, width: Int = 1280, height: Int = 720, seconds: Int = 3): File {
        file.parentFile?.mkdirs()
        val process = ProcessBuilder(
            "ffmpeg", "-y", "-v", "error",
            "-f", "lavfi", "-i", "testsrc=size=${width}x$height:rate=30",
            "-f", "lavfi", "-i", "sine=frequency=440",
            "-t", "$seconds", "-c:v", "mpeg4", "-b:v", "8M", "-c:a", "aac",
            file.absolutePath
        ).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { output }
        return file
    }

    fun imageSize(file: File): Pair<Int, Int> {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, options)
        return options.outWidth to options.outHeight
    }

    /** Width and height of the first video stream, read by ffmpeg. */
    fun videoSize(file: File): Pair<Int, Int> {
        val process = ProcessBuilder("ffmpeg", "-i", file.absolutePath).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        process.waitFor()
        val match = Regex("Video:.* (\\d{2,5})x(\\d{2,5})").find(output) ?: error(output)
        return match.groupValues[1].toInt() to match.groupValues[2].toInt()
    }
}
