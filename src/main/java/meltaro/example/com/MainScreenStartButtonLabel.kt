package meltaro.example.com

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import java.io.File

@Composable
fun RowScope.mainScreenButtonContent(filesToCompress: List<File>) {
    // The count is read from filesToCompress, so the label updates whenever a new list is
    // passed.
    Text("开始压缩 (${filesToCompress.size} 个文件)")
}
