package meltaro.example.com.utils

import android.content.Context
import org.json.JSONObject

/**
 * 保存一次压缩任务的状态（CompressionState 的 JSON），以便中断后继续
 */
class StatePersistence(context: Context) {

    private val preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun saveState(state: CompressionState) {
        preferences.edit().putString(KEY_STATE, state.toJson().toString()).commit()
    }

    /** The saved state, or null when there is none or it can no longer be read. */
    fun loadState(): CompressionState? {
        val json = preferences.getString(KEY_STATE, null) ?: return null
        return runCatching { CompressionState.fromJson(JSONObject(json)) }.getOrNull()
    }

    /** A saved run whose next file index has not reached its total yet. */
    fun hasUnfinishedTask(): Boolean {
        val state = loadState() ?: return false
        return state.currentIndex < state.totalFiles
    }

    fun clearState() {
        preferences.edit().remove(KEY_STATE).commit()
    }

    private companion object {
        const val PREFS_NAME = "compression_state"
        const val KEY_STATE = "state"
    }
}
