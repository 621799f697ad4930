/*
 * Mirrors the end-date label for the start date: shows it through formatDateTime inside a Row, or
 * a fixed prompt while the shared state holds null.
 */
package meltaro.example.com.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.util.Date

/**
 * 文件选择器的开始时间标签。
 */
class FileSelectorDateStartLabel(
    private val startDate: MutableState<Date?>
) {

    @Composable
    fun RowScope.Content() {
        // Reading value registers a recomposition dependency on startDate.
        val startDateValue = startDate.value
        Text(
            text = if (startDateValue == null) {
                "选择开始时间"
            } else {
                formatDateTime(startDateValue)
            }
        )
    }
}
