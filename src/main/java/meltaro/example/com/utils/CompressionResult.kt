package meltaro.example.com.utils

import org.json.JSONObject

/**
 * Result of compressing a single file.
 */
data class CompressionResult(
    val originalFile: String,  // Path of the original file
    val compressedFile: String,  // Path of the compressed file
    val originalSize: Long,  // Size of the original file
    val compressedSize: Long,  // Size of the compressed file
    val compressionRatio: Double,  // Compression ratio
    val success: Boolean,  // Whether compression succeeded
    val errorMessage: String? = null,  // Error message, if any
    val timestamp: Long = System.currentTimeMillis()  // Time of compression
) {
    /**
     * Converts this result to a JSON object.
     */
    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("originalFile", originalFile)
            put("compressedFile", compressedFile)
            put("originalSize", originalSize)
            put("compressedSize", compressedSize)
            // put throws JSONException when compressionRatio is NaN or infinite, because JSON
            // cannot hold those values.
            put("compressionRatio", compressionRatio)
            put("success", success)
            // A null errorMessage removes the key instead of storing JSON null, and fromJson reads
            // a missing key as null.
            put("errorMessage", errorMessage)
            put("timestamp", timestamp)
        }
    }

    companion object {
        /**
         * Creates a result from a JSON object.
         */
        fun fromJson(json: JSONObject): CompressionResult {
            // Every key except errorMessage is required, so a missing one makes its getter throw
            // JSONException. The stored timestamp is used instead of the construction-time
            // default.
            return CompressionResult(
                originalFile = json.getString("originalFile"),
                compressedFile = json.getString("compressedFile"),
                originalSize = json.getLong("originalSize"),
                compressedSize = json.getLong("compressedSize"),
                compressionRatio = json.getDouble("compressionRatio"),
                success = json.getBoolean("success"),
                errorMessage = if (json.has("errorMessage") && !json.isNull("errorMessage")) json.getString("errorMessage") else null,
                timestamp = json.getLong("timestamp")
            )
        }
    }
}
