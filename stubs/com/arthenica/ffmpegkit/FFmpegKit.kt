// Stand-in for FFmpegKit, whose Android binaries no registry serves: it runs the machine's own
// `ffmpeg` program (Debian's package) as a process with the given arguments. Only the members
// that the app calls are here.
package com.arthenica.ffmpegkit

import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

object FFmpegKit {

    private val running = CopyOnWriteArrayList<Process>()

    /** Runs ffmpeg with these arguments and returns when it has ended. */
    @JvmStatic
    fun executeWithArguments(arguments: Array<String>): FFmpegSession {
        val session = FFmpegSession()
        run(arguments, session, null)
        return session
    }

    /** Runs the command in the background; its output lines go to logCallback, then completeCallback. */
    @JvmStatic
    fun executeAsync(
        command: String,
        completeCallback: FFmpegSessionCompleteCallback?,
        logCallback: LogCallback?,
        statisticsCallback: StatisticsCallback?
    ): FFmpegSession {
        val session = FFmpegSession()
        thread(name = "ffmpeg-session", isDaemon = true) {
            run(parseArguments(command), session, logCallback)
            completeCallback?.apply(session)
        }
        return session
    }

    /** Ends every ffmpeg process that is running. */
    @JvmStatic
    fun cancel() {
        running.forEach { it.destroy() }
    }

    private fun run(arguments: Array<String>, session: FFmpegSession, logCallback: LogCallback?) {
        try {
            val process = ProcessBuilder(listOf("ffmpeg") + arguments)
                .redirectErrorStream(true)
                .redirectInput(File("/dev/null"))
                .start()
            running.add(process)
            try {
                // ffmpeg ends its progress lines with \r, every other line with \n.
                val reader = process.inputStream.bufferedReader()
                val line = StringBuilder()
                while (true) {
                    val c = reader.read()
                    if (c == -1 || c == '\n'.code || c == '\r'.code) {
                        if (line.isNotEmpty()) {
                            val message = line.toString()
                            session.addLog(message)
                            logCallback?.apply(Log(message))
                            line.setLength(0)
                        }
                        if (c == -1) break
                    } else {
                        line.append(c.toChar())
                    }
                }
                session.returnCode = ReturnCode(process.waitFor())
            } finally {
                running.remove(process)
            }
        } catch (e: Exception) {
            session.failStackTrace = e.stackTraceToString()
        }
    }

    /** Splits a command line at spaces, keeping quoted parts whole. */
    private fun parseArguments(command: String): Array<String> {
        val arguments = mutableListOf<String>()
        val current = StringBuilder()
        var quote: Char? = null
        var inArgument = false
        for (c in command) {
            when {
                quote != null && c == quote -> quote = null
                quote == null && (c == '"' || c == '\'') -> { quote = c; inArgument = true }
                quote == null && c == ' ' -> {
                    if (inArgument) arguments.add(current.toString())
                    current.setLength(0)
                    inArgument = false
                }
                else -> { current.append(c); inArgument = true }
            }
        }
        if (inArgument) arguments.add(current.toString())
        return arguments.toTypedArray()
    }
}
