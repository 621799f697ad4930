/*
 * Renders one Text in a Row that shows the end date from shared MutableState through
 * formatDateTime, or a fixed prompt while the state holds null.
 */
package meltaro.example.com.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.util.Date

/**
 * 文件选择器的结束时间标签。
 */
class FileSelectorDateEndLabel(
    private val endDate: MutableState<Date?>
) {

    @Composable
    fun RowScope.Content() {
        // Reading value here ties this composable to endDate, so it recomposes whenever the date
        // is set or cleared.
        val endDateValue = endDate.value
        Text(
            text = if (endDateValue == null) {
                "选择结束时间"
            } else {
                formatDateTime(endDateValue)
            }
        )
    }
}
