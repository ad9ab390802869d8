package com.selvivan.common

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

/**
 * Runs an action after asking for the notification permission (Android 13+) if it is not granted
 * yet. The action runs whatever the answer. Must be created before the activity is started (e.g.
 * in a property initializer), because it registers for an activity result.
 */
class NotificationPermissionWrapper(private val activity: ComponentActivity, private var action: () -> Unit = {}) {

    private val launcher = activity.registerForActivityResult(ActivityResultContracts.RequestPermission()) { action() }

    fun execute() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            action()
        }
    }

    fun doWithOrWithoutNotificationPermission(block: () -> Unit) {
        action = block
        execute()
    }
}
