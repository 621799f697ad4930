package meltaro.example.com

import android.app.AppOpsManager
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

/** Gives Robolectric's emulated device what a phone has: a shared storage volume and app-op state. */
object EmulatedDevice {
    /** AppOpsManager.OP_MANAGE_EXTERNAL_STORAGE, a hidden constant. */
    private const val OP_MANAGE_EXTERNAL_STORAGE = 92

    fun setUp(allFilesAccess: Boolean = false) {
        ShadowEnvironment.addExternalDir("emulated/0")
        setAllFilesAccess(allFilesAccess)
    }

    /** Grants or withdraws all-files access, as the system settings page does. */
    fun setAllFilesAccess(granted: Boolean) {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        shadowOf(context.getSystemService(AppOpsManager::class.java)).setMode(
            OP_MANAGE_EXTERNAL_STORAGE,
            context.applicationInfo.uid,
            context.packageName,
            if (granted) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_DEFAULT
        )
    }
}
