/*
 * Shows a card body that tells the user all-files access is needed and offers a button to request
 * it. The click goes through PermissionHelper to request access, then launches a coroutine in the
 * caller's scope that checks again after one second. The result goes back through
 * onStoragePermissionChange, so the caller owns the permission flag and decides whether the card
 * stays visible.
 */
package meltaro.example.com

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import meltaro.example.com.utils.PermissionHelper

@Composable
fun ColumnScope.mainScreenPermissionContent(
    context: Context,
    scope: kotlinx.coroutines.CoroutineScope,
    onStoragePermissionChange: (Boolean) -> Unit
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            "需要所有文件访问权限",
            color = MaterialTheme.colorScheme.onErrorContainer,
            style = MaterialTheme.typography.titleMedium
        )
        
        Spacer(modifier = Modifier.height(8.dp))
        
        Text(
            "Android 11+ 需要授予所有文件访问权限才能修改文件。请前往系统设置开启权限。",
            color = MaterialTheme.colorScheme.onErrorContainer
        )
        
        Spacer(modifier = Modifier.height(8.dp))
        
        Button(
            onClick = {
                try {
                    // A Context that is not an Activity casts to null here, so the click neither
                    // requests access nor schedules the re-check.
                    val activity = context as? Activity
                    activity?.let {
                        PermissionHelper.requestAllFilesAccess(it)
                        // Re-check the permission after a short delay
                        scope.launch {
                            // The callback gets exactly one reading per click, taken one second
                            // after the request; a grant made later is only noticed on a further
                            // click.
                            kotlinx.coroutines.delay(1000)
                            // Updating the caller's state recomposes every reader, which shows or
                            // hides this card.
                            onStoragePermissionChange(PermissionHelper.hasAllFilesAccess(context))
                        }
                    }
                } catch (e: Exception) {
                }
            }
        ) {
            Text("前往设置授予权限")
        }
    }
}
