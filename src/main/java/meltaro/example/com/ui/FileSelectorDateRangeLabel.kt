/*
 * Builds one Text that summarises an optional date range held in two shared states. It picks one
 * of four labels depending on which ends are set.
 */
package meltaro.example.com.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.util.Date

/**
 * 文件选择器的时间范围标签。
 */
class FileSelectorDateRangeLabel(
    private val startDate: MutableState<Date?>,
    private val endDate: MutableState<Date?>
) {

    @Composable
    fun RowScope.Content() {
        val startDateValue = startDate.value
        val endDateValue = endDate.value

        Text(
            text = when {
                // Branch order matters. Both dates set wins first, so start-only falls through to
                // the next case and shows just the start date; with neither set the else case
                // shows the filter prompt.
                startDateValue != null && endDateValue != null -> {
                    "时间范围: ${formatDate(startDateValue)} - ${formatDate(endDateValue)}"
                }

                startDateValue != null -> {
                    "开始时间: ${formatDate(startDateValue)}"
                }

                // Reached only when the start is null, so the end date is shown alone.
                endDateValue != null -> {
                    "结束时间: ${formatDate(endDateValue)}"
                }

                else -> "设置时间过滤"
            }
        )
    }
}
