package meltaro.example.com.utils

import org.json.JSONArray
import org.json.JSONObject

/**
 * Saved state of a compression task.
 */
data class CompressionState(
    val selectedDirectories: List<String>,  // Selected directories
    val filesToCompress: List<String>,  // Files to compress
    val imageQuality: Int,  // Image quality
    val videoQuality: Int,  // Video quality
    val maxImageLength: Int,  // Maximum image length
    val maxVideoLength: Int,  // Maximum video length
    val replaceOriginal: Boolean,  // Whether to replace the original files
    val outputDirectory: String?,  // Output directory path
    val keepFolderStructure: Boolean,  // Whether to keep the folder structure
    val preserveMetadata: Boolean,  // Whether to preserve metadata
    val videoCodec: String,  // Video codec
    val hardwareAcceleration: Boolean,  // Whether to use hardware acceleration
    val currentIndex: Int,  // Index of the current file
    val totalFiles: Int,  // Total number of files
    val startDate: Long? = null,  // Start date
    val endDate: Long? = null,  // End date
    val compressionResults: List<CompressionResult>  // Results so far
) {
    /**
     * Converts this state to a JSON object.
     */
    fun toJson(): JSONObject {
        val json = JSONObject()
        
        // Selected directories
        json.put("selectedDirectories", JSONArray(selectedDirectories))
        
        // Files to compress
        json.put("filesToCompress", JSONArray(filesToCompress))
        
        // Settings
        json.put("imageQuality", imageQuality)
        json.put("videoQuality", videoQuality)
        json.put("maxImageLength", maxImageLength)
        json.put("maxVideoLength", maxVideoLength)
        json.put("replaceOriginal", replaceOriginal)
        // A null outputDirectory removes the key rather than storing JSON null, so fromJson finds
        // it absent and restores null.
        json.put("outputDirectory", outputDirectory)
        json.put("keepFolderStructure", keepFolderStructure)
        json.put("preserveMetadata", preserveMetadata)
        json.put("videoCodec", videoCodec)
        json.put("hardwareAcceleration", hardwareAcceleration)
        
        // Progress
        json.put("currentIndex", currentIndex)
        json.put("totalFiles", totalFiles)
        // A null startDate or endDate is dropped the same way, and fromJson also accepts an
        // explicit JSON null for either one.
        json.put("startDate", startDate)
        json.put("endDate", endDate)
        
        // Results
        val resultsArray = JSONArray()
        // Results are written in list order and fromJson reads them back by index, so their order
        // survives a round trip.
        compressionResults.forEach { result ->
            resultsArray.put(result.toJson())
        }
        json.put("compressionResults", resultsArray)
        
        return json
    }

    /**
     * fromJson reverses toJson. A missing videoCodec or hardwareAcceleration falls back to "H.264"
     * and true, and an empty outputDirectory string is read as null. Any other missing key throws
     * JSONException.
     */
    companion object {
        /**
         * Restores a state from a JSON object.
         */
        fun fromJson(json: JSONObject): CompressionState {
            // Selected directories
            val selectedDirectories = mutableListOf<String>()
            // All three arrays are required, and getJSONArray throws JSONException if a key is
            // missing. toJson always writes them, writing an empty array for an empty list.
            val dirsArray = json.getJSONArray("selectedDirectories")
            for (i in 0 until dirsArray.length()) {
                selectedDirectories.add(dirsArray.getString(i))
            }
            
            // Files to compress
            val filesToCompress = mutableListOf<String>()
            val filesArray = json.getJSONArray("filesToCompress")
            for (i in 0 until filesArray.length()) {
                filesToCompress.add(filesArray.getString(i))
            }
            
            // Results
            val compressionResults = mutableListOf<CompressionResult>()
            val resultsArray = json.getJSONArray("compressionResults")
            for (i in 0 until resultsArray.length()) {
                val resultJson = resultsArray.getJSONObject(i)
                compressionResults.add(CompressionResult.fromJson(resultJson))
            }
            
            // Settings and progress; missing optional keys fall back to defaults
            return CompressionState(
                selectedDirectories = selectedDirectories,
                filesToCompress = filesToCompress,
                imageQuality = json.getInt("imageQuality"),
                videoQuality = json.getInt("videoQuality"),
                maxImageLength = json.getInt("maxImageLength"),
                maxVideoLength = json.getInt("maxVideoLength"),
                replaceOriginal = json.getBoolean("replaceOriginal"),
                outputDirectory = if (json.has("outputDirectory") && !json.getString("outputDirectory").isEmpty()) json.getString("outputDirectory") else null,
                keepFolderStructure = json.getBoolean("keepFolderStructure"),
                preserveMetadata = json.getBoolean("preserveMetadata"),
                videoCodec = if (json.has("videoCodec")) json.getString("videoCodec") else "H.264",
                hardwareAcceleration = if (json.has("hardwareAcceleration")) json.getBoolean("hardwareAcceleration") else true,
                currentIndex = json.getInt("currentIndex"),
                totalFiles = json.getInt("totalFiles"),
                startDate = if (json.has("startDate") && !json.isNull("startDate")) json.getLong("startDate") else null,
                endDate = if (json.has("endDate") && !json.isNull("endDate")) json.getLong("endDate") else null,
                compressionResults = compressionResults
            )
        }
    }
}
