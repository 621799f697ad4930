package meltaro.example.com

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.io.File

@Composable
private fun RowScope.MainScreenStartButtonLabel(filesToCompress: MutableState<List<File>>) {
    // The count is read from filesToCompress.value, so the label updates whenever a new list is
    // assigned.
    Text("开始压缩 (${filesToCompress.value.size} 个文件)")
}
