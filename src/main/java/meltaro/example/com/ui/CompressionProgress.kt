package meltaro.example.com.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import meltaro.example.com.utils.CompressionManager

/**
 * 压缩进度：进行中显示当前文件、序号和进度条；之后列出每个文件的结果和汇总
 */
@Composable
fun CompressionProgress(
    isCompressing: Boolean,
    currentFile: String,
    progress: Float,
    compressionResults: List<CompressionManager.CompressionResult>,
    totalFiles: Int,
    currentFileIndex: Int,
    modifier: Modifier = Modifier
) {
    Column(modifier = modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        if (isCompressing) {
            Text("正在压缩: $currentFile", style = MaterialTheme.typography.bodyMedium)
            Text("${currentFileIndex + 1} / $totalFiles", style = MaterialTheme.typography.bodySmall)
            LinearProgressIndicator(
                progress = { progress },
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)
            )
        }

        if (compressionResults.isNotEmpty()) {
            Text("压缩结果", style = MaterialTheme.typography.titleMedium)
            compressionResults.forEach { result ->
                Text(
                    if (result.success) {
                        "${result.originalFile.name}: ${CompressionManager.formatFileSize(result.originalSize)} → " +
                            "${CompressionManager.formatFileSize(result.compressedSize)} (${"%.1f".format(result.compressionRatio)}%)"
                    } else {
                        "${result.originalFile.name}: 失败 - ${result.errorMessage ?: "未知错误"}"
                    },
                    style = MaterialTheme.typography.bodySmall,
                    color = if (result.success) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.error,
                    modifier = Modifier.padding(vertical = 2.dp)
                )
            }

            if (!isCompressing) {
                val summary = CompressionManager.getCompressionSummary(compressionResults)
                Text(
                    "共 ${summary["totalFiles"]} 个文件，成功 ${summary["successful"]}，失败 ${summary["failed"]}；" +
                        "${CompressionManager.formatFileSize(summary["totalOriginalSize"] as Long)} → " +
                        "${CompressionManager.formatFileSize(summary["totalCompressedSize"] as Long)}，" +
                        "节省 ${"%.1f".format(summary["totalCompressionRatio"] as Double)}%",
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(top = 8.dp)
                )
            }
        }
    }
}
