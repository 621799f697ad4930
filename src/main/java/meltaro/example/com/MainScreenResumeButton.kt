/*
 * Builds the resume dialog's dismiss button as a composable lambda; clicking clears the persisted
 * state before telling the caller to hide the dialog.
 */
package meltaro.example.com

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import meltaro.example.com.utils.StatePersistence

fun mainScreenResumeDismiss(
    persistence: StatePersistence,
    onShowResumeDialogChange: (Boolean) -> Unit
): @Composable () -> Unit = {
    Button(onClick = {
        persistence.clearState()
        onShowResumeDialogChange(false)
    }) {
        Text("重新开始")
    }
}
