// Stand-in for FFmpegKit's session types (see FFmpegKit.kt in this folder): what one run of the
// machine's `ffmpeg` program printed and how it ended.
package com.arthenica.ffmpegkit

class FFmpegSession internal constructor() {
    private val logs = StringBuffer()

    /** ffmpeg's exit code; null while it runs or when it could not be started. */
    @Volatile
    var returnCode: ReturnCode? = null
        internal set

    /** Why ffmpeg could not be run at all, else null. */
    @Volatile
    var failStackTrace: String? = null
        internal set

    val allLogsAsString: String get() = logs.toString()

    val output: String get() = allLogsAsString

    internal fun addLog(message: String) {
        logs.append(message).append('\n')
    }
}

class ReturnCode(val value: Int) {
    override fun toString(): String = value.toString()

    companion object {
        @JvmStatic
        fun isSuccess(returnCode: ReturnCode?): Boolean = returnCode?.value == 0
    }
}

class Log(val message: String)

fun interface LogCallback {
    fun apply(log: Log)
}

fun interface FFmpegSessionCompleteCallback {
    fun apply(session: FFmpegSession)
}

/** Statistics are not reported: the app passes no such callback. */
interface StatisticsCallback
