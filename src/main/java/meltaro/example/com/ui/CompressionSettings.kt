/*
 * Builds a Compose settings panel for image and video compression: quality, codec, CRF, hardware
 * acceleration, maximum edge lengths, replace-or-save mode, output folder and metadata options.
 * Every value comes in as a parameter, and every edit goes back out through the matching callback,
 * so the caller owns all state. The two edge-length rows open a dialog that reports an integer
 * only on confirm. Choosing an output folder goes through the system tree picker, then
 * getDirectoryFromUri and getRealPathFromURI, which turn the returned tree URI into a java.io.File
 * or give null.
 */
package meltaro.example.com.ui

import android.content.Context
import android.os.Environment
import android.provider.DocumentsContract
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.documentfile.provider.DocumentFile
import java.io.File

/**
 * This is a stateless settings panel: every value comes from the caller and each change is
 * reported through its callback. The CRF slider position is held locally and follows videoQuality.
 */
@Composable
fun CompressionSettings(
    imageQuality: Int,
    onImageQualityChange: (Int) -> Unit,
    videoQuality: Int,
    onVideoQualityChange: (Int) -> Unit,
    videoCodec: String,
    onVideoCodecChange: (String) -> Unit,
    maxImageLength: Int,
    onMaxImageLengthChange: (Int) -> Unit,
    maxVideoLength: Int,
    onMaxVideoLengthChange: (Int) -> Unit,
    replaceOriginal: Boolean,
    onReplaceOriginalChange: (Boolean) -> Unit,
    outputDirectory: File?,
    onOutputDirectorySelected: (File) -> Unit,
    keepFolderStructure: Boolean,
    onKeepFolderStructureChange: (Boolean) -> Unit,
    preserveMetadata: Boolean,
    onPreserveMetadataChange: (Boolean) -> Unit,
    hardwareAcceleration: Boolean,
    onHardwareAccelerationChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier
) {
    // Read once per composition so the picker's result callback below can resolve the chosen tree
    // URI against it.
    val context = LocalContext.current
    
    // The launcher is remembered across recompositions. The callback ignores a cancelled pick
    // (null URI) and any URI that does not resolve to an existing directory, so the caller hears
    // only about usable folders.
    val directoryPicker = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocumentTree()
    ) { uri ->
        uri?.let { treeUri ->
            val directory = getDirectoryFromUri(context, treeUri)
            if (directory != null) {
                onOutputDirectorySelected(directory)
            }
        }
    }
    
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(16.dp)
    ) {
        Text(
            "压缩设置",
            style = MaterialTheme.typography.headlineSmall,
            modifier = Modifier.padding(bottom = 16.dp)
        )
        
        // 图片质量设置
        Column {
            Text("图片质量: $imageQuality%", style = MaterialTheme.typography.bodyMedium)
            // With valueRange 10..100 and steps = 9 the thumb snaps to 11 positions 9 apart: 10,
            // 19, 28 and so on up to 100. Each move is passed on as an Int.
            Slider(
                value = imageQuality.toFloat(),
                onValueChange = { onImageQualityChange(it.toInt()) },
                valueRange = 10f..100f,
                steps = 9
            )
            Text(
                "数值越小压缩率越高，质量越低",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        
        Spacer(modifier = Modifier.height(16.dp))
        
        // 视频编解码器设置
        Column {
            Text("视频编码设置", style = MaterialTheme.typography.bodyMedium)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // Selection is an exact string match, so a videoCodec other than "H.264" or
                // "H.265" leaves both chips unselected until one is tapped.
                FilterChip(
                    selected = videoCodec == "H.264",
                    onClick = { onVideoCodecChange("H.264") },
                    label = { Text("H.264") },
                    modifier = Modifier.weight(1f)
                )
                FilterChip(
                    selected = videoCodec == "H.265",
                    onClick = { onVideoCodecChange("H.265") },
                    label = { Text("H.265") },
                    modifier = Modifier.weight(1f)
                )
            }
            Text(
                "H.264: 兼容性最好，所有设备都支持\nH.265: 压缩率更高，文件更小，但部分老设备不支持",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            
            Spacer(modifier = Modifier.height(8.dp))
            
            // CRF参数设置（专业视频压缩设置）
            var crfValue by remember(videoQuality) { mutableStateOf(51 - videoQuality) }
            
            // The slider position and the CRF value run in opposite directions. Both the label and
            // the value passed out are 51 minus the position, so position 21 shows and reports 30,
            // position 0 gives 51, and position 51 gives 0. The slider position starts at 51 minus
            // videoQuality and is set again whenever videoQuality changes.
            Text("CRF值: ${51 - crfValue}", style = MaterialTheme.typography.bodyMedium)
            // steps = 50 over 0..51 gives 52 whole-number positions. Local state is written first
            // so the thumb moves at once. When the caller feeds back videoQuality = 51 − position,
            // the remember key changes and crfValue is rebuilt as 51 − (51 − position), which is
            // the same position, so the thumb stays put.
            Slider(
                value = crfValue.toFloat(),
                onValueChange = { 
                    crfValue = it.toInt()
                    onVideoQualityChange(51 - it.toInt())
                },
                valueRange = 0f..51f,
                steps = 50
            )
            
            // CRF描述
            val qualityLabel = when {
                // These thresholds test the slider position, not the CRF number shown above. For
                // example, position 28 displays CRF 23 and falls in the "高质量 (推荐)" bucket. The
                // first matching branch wins, so a position of exactly 10 takes the first label.
                crfValue <= 10 -> "高压缩 (文件最小)"
                crfValue <= 17 -> "中等压缩 (文件较小)"
                crfValue <= 23 -> "标准质量 (平衡)" 
                crfValue <= 28 -> "高质量 (推荐)"
                crfValue <= 35 -> "视觉无损 (高质量)"
                else -> "无损质量 (文件极大)"
            }
            
            Text(
                qualityLabel,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Text(
                "CRF (Constant Rate Factor) 0=无损，51=最差质量，18-28为常用范围",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            
            Spacer(modifier = Modifier.height(16.dp))
            
            // 硬件加速设置
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("硬件加速", style = MaterialTheme.typography.bodyMedium)
                    Text(
                        if (hardwareAcceleration) "启用硬件加速 (更快但可能不稳定)" else "仅使用软件编码 (兼容性更好)",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // The subtitle text and the switch both read hardwareAcceleration, so they change
                // only after the caller passes back the new value.
                Switch(
                    checked = hardwareAcceleration,
                    onCheckedChange = onHardwareAccelerationChange
                )
            }
        }
        
        Spacer(modifier = Modifier.height(16.dp))
        
        // 最大边长设置
        MaxLengthSettings(
            title = "图片最大边长",
            maxLength = maxImageLength,
            onLengthChange = onMaxImageLengthChange
        )
        
        Spacer(modifier = Modifier.height(16.dp))
        
        // Each MaxLengthSettings call holds its own dialog flag, so the image and video dialogs
        // open and close independently.
        MaxLengthSettings(
            title = "视频最大边长",
            maxLength = maxVideoLength,
            onLengthChange = onMaxVideoLengthChange
        )
        
        Spacer(modifier = Modifier.height(16.dp))
        
        // 压缩模式设置
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text("压缩模式", style = MaterialTheme.typography.bodyMedium)
                Text(
                    if (replaceOriginal) "模式2: 替换原文件" else "模式1: 安全保存",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // Flipping this switch decides which of the two blocks below is composed. Values that
            // only the hidden block shows, such as outputDirectory and keepFolderStructure, are
            // still passed in and stay with the caller.
            Switch(
                checked = replaceOriginal,
                onCheckedChange = onReplaceOriginalChange
            )
        }
        
        // In this mode the warning card and a metadata switch are shown. The same preserveMetadata
        // value and callback are wired again in the other branch, so the setting carries over when
        // the mode changes.
        if (replaceOriginal) {
            Spacer(modifier = Modifier.height(8.dp))
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.errorContainer
                )
            ) {
                Text("注意：此模式会直接覆盖原文件", modifier = Modifier.padding(16.dp))
            }
            
            Spacer(modifier = Modifier.height(16.dp))
            
            // 元数据保持选项（仅在替换原文件模式下显示）
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("保持原始元数据", style = MaterialTheme.typography.bodyMedium)
                    Text(
                        if (preserveMetadata) "保留创建时间、修改时间等所有信息" else "使用新的文件时间",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                Switch(
                    checked = preserveMetadata,
                    onCheckedChange = onPreserveMetadataChange
                )
            }
        }
        
        if (!replaceOriginal) {
            // 输出目录设置（仅在非替换原文件模式下显示）
            Spacer(modifier = Modifier.height(16.dp))
            Column {
                Text("输出目录", style = MaterialTheme.typography.bodyMedium)
                // Passing null launches the tree picker without a suggested starting folder.
                Button(
                    onClick = { directoryPicker.launch(null) },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(if (outputDirectory == null) "选择输出目录" else "更改输出目录")
                }
                // outputDirectory is a read-only parameter, so the null check smart-casts it for
                // absolutePath below.
                if (outputDirectory != null) {
                    Text(
                        "输出到: ${outputDirectory.absolutePath}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(top = 4.dp)
                    )
                }
            }
            
            Spacer(modifier = Modifier.height(16.dp))
            
            // 文件夹结构保持
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("保持文件夹结构", style = MaterialTheme.typography.bodyMedium)
                    Text(
                        if (keepFolderStructure) "保持原文件夹层级" else "所有文件输出到同一目录",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // This only reports the toggle. How outputs are laid out is decided by whoever
                // reads keepFolderStructure.
                Switch(
                    checked = keepFolderStructure,
                    onCheckedChange = onKeepFolderStructureChange
                )
            }
            
            Spacer(modifier = Modifier.height(16.dp))
            
            // 元数据保持选项（在模式1下也显示）
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("保持原始元数据", style = MaterialTheme.typography.bodyMedium)
                    Text(
                        if (preserveMetadata) "保留创建时间、修改时间等所有信息" else "使用新的文件时间",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                Switch(
                    checked = preserveMetadata,
                    onCheckedChange = onPreserveMetadataChange
                )
            }
        }
    }
}

/**
 * Shows the current limit with a button that opens MaxLengthDialog. The dialog's confirmed value
 * goes to onLengthChange, and both confirm and dismiss close the dialog.
 */
@Composable
private fun MaxLengthSettings(
    title: String,
    maxLength: Int,
    onLengthChange: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    // The flag is local to this row and survives recomposition but not removal of the row.
    var showDialog by remember { mutableStateOf(false) }
    
    Column(modifier = modifier.fillMaxWidth()) {
        Text(title, style = MaterialTheme.typography.bodyMedium)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Zero or any negative value is shown as "原始", which matches the dialog where 0 means
            // keep the original size.
            Text(
                if (maxLength <= 0) "原始" else "${maxLength}px",
                style = MaterialTheme.typography.bodyLarge
            )
            Button(
                onClick = { showDialog = true },
                modifier = Modifier.padding(start = 8.dp)
            ) {
                Text("设置")
            }
        }
    }
    
    // The dialog is in the composition only while the flag is true. Closing it discards its text
    // state, so each opening starts again from the current maxLength.
    if (showDialog) {
        MaxLengthDialog(
            title = title,
            currentLength = maxLength,
            onDismiss = { showDialog = false },
            onConfirm = { 
                onLengthChange(it)
                showDialog = false
            }
        )
    }
}

/**
 * Lets the user pick a preset edge length or type one. Presets and typed text share a single
 * string state, and nothing is reported until the confirm button.
 */
@Composable
private fun MaxLengthDialog(
    title: String,
    currentLength: Int,
    onDismiss: () -> Unit,
    onConfirm: (Int) -> Unit
) {
    // Seeded once per opening from currentLength. A value of 1920, for example, starts as "1920",
    // which also pre-selects the matching preset radio.
    var lengthText by remember { mutableStateOf(currentLength.toString()) }
    // Label-to-pixel pairs offered as radio rows. The 0 entry stands for the original size.
    val commonLengths = listOf(
        "原始" to 0,
        "4K (3840px)" to 3840,
        "2K (2560px)" to 2560,
        "1080p (1920px)" to 1920,
        "720p (1280px)" to 1280,
        "480p (854px)" to 854,
        "360p (640px)" to 640
    )
    
    // Tapping outside the dialog or pressing cancel both run onDismiss without calling onConfirm,
    // so the stored length is unchanged.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = { 
                onConfirm(lengthText.toIntOrNull() ?: 0)
            }) {
                Text("确定")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("取消")
            }
        },
        title = { Text(title) },
        text = {
            Column {
                Column(modifier = Modifier.padding(bottom = 16.dp)) {
                    commonLengths.forEach { (label, length) ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { lengthText = length.toString() }
                                .padding(vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Selection is string equality with the preset's number, so typed text
                            // like "01920" or "1000" selects no radio even though it may equal or
                            // differ from a preset numerically.
                            RadioButton(
                                selected = lengthText == length.toString(),
                                onClick = { lengthText = length.toString() }
                            )
                            Text(
                                label,
                                modifier = Modifier.padding(start = 8.dp),
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                }
                
                // The number keyboard is only a hint. Any characters typed are kept in lengthText
                // and sorted out at confirm time.
                OutlinedTextField(
                    value = lengthText,
                    onValueChange = { lengthText = it },
                    label = { Text("自定义边长") },
                    supportingText = { Text("0 表示保持原始尺寸") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true
                )
            }
        }
    )
}

// 从URI获取目录文件的辅助函数
internal fun getDirectoryFromUri(context: Context, uri: android.net.Uri): File? {
    // This returns a File only for a path that is an existing directory, so a URI that maps to no
    // real folder gives null.
    try {
        // 对于SAF URI，尝试获取DocumentFile
        val documentFile = DocumentFile.fromTreeUri(context, uri)
        // Only a tree that DocumentFile reports as a directory gets the document-ID path mapping.
        // Otherwise the code goes straight to the raw URI path.
        if (documentFile != null && documentFile.isDirectory) {
            // 尝试获取真实文件路径
            val path = getRealPathFromURI(context, uri)
            // The mapped path is accepted only if it exists as a directory on this device. A path
            // that maps to a missing folder falls through to the next attempt.
            if (!path.isNullOrEmpty() && File(path).isDirectory) {
                return File(path)
            }
        }
        
        // 如果无法获取真实路径，回退到使用URI路径（并非总是有效），仅当它是真实目录时
        val uriPath = uri.path
        // Second attempt: treat the URI's path component itself as a filesystem path, again only
        // if it is an existing directory.
        if (uriPath != null && File(uriPath).isDirectory) {
            return File(uriPath)
        }
    } catch (e: Exception) {
        // 如果出现异常，尝试使用URI路径
        val uriPath = uri.path
        // Any exception from the attempts above ends here, and the same raw-path check is the last
        // try before null.
        if (uriPath != null && File(uriPath).isDirectory) {
            return File(uriPath)
        }
    }
    
    // Reached when neither the mapped path nor the raw URI path names an existing directory.
    return null
}

/**
 * 尝试从URI获取真实文件路径
 */
private fun getRealPathFromURI(context: Context, uri: android.net.Uri): String? {
    // Maps a tree URI's document ID of the form "volume:relative/path" to an absolute path string.
    // It does not check whether that path exists; getDirectoryFromUri does that.
    try {
        // DocumentsContract URI for directory
        val docId = DocumentsContract.getTreeDocumentId(uri)
        // The ID is split on every colon and only the first two pieces are used. For example,
        // "primary:DCIM/Camera" gives the type "primary" and the path "DCIM/Camera".
        val split = docId.split(":")
        // An ID with no colon yields one piece and falls through to returning uri.path.
        if (split.size >= 2) {
            val type = split[0]
            val relativePath = split[1]
            
            // 处理主要存储位置
            if ("primary".equals(type, ignoreCase = true)) {
                // The "primary" volume is matched case-insensitively. "primary:DCIM/Camera"
                // becomes the external storage directory plus "/DCIM/Camera".
                return Environment.getExternalStorageDirectory().toString() + "/" + relativePath
            } else {
                // 对于可移动存储，尝试使用常见路径规则
                return "/storage/$type/$relativePath"
            }
        }
        
        // 尝试提取路径
        return uri.path
    } catch (e: Exception) {
        // A URI that is not a document tree makes getTreeDocumentId throw, and the raw URI path is
        // returned instead, for the caller to check as a directory.
        return uri.path
    }
}
