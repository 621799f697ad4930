package meltaro.example.com

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import meltaro.example.com.utils.StatePersistence

@Composable
private fun MainScreenResumeButton(
    statePersistence: StatePersistence,
    showResumeDialog: MutableState<Boolean>
) {
    // Clearing the persisted state before hiding the dialog makes this restart from scratch
    // instead of resuming.
    Button(onClick = {
        statePersistence.clearState()
        showResumeDialog.value = false
    }) {
        Text("重新开始")
    }
}
