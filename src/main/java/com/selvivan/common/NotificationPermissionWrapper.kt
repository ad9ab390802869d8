/*
 * Wraps the permission launcher so callers only supply the action to run afterwards.
 */
package com.selvivan.common

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

/** Asks for the notification permission (Android 13+) if needed, then runs the action whatever the answer. Create it
 * before the activity is started (e.g. in a property initializer): it registers for an activity result. */
class NotificationPermissionWrapper(private val activity: ComponentActivity, private var action: () -> Unit = {}) {

    // The answer is ignored, and action is read when the answer arrives, so the block set last is
    // the one that runs.
    private val launcher = activity.registerForActivityResult(ActivityResultContracts.RequestPermission()) { action() }

    fun execute() {
        // Below Android 13, or when the permission is already granted, the action runs at once
        // without a prompt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            action()
        }
    }

    fun doWithOrWithoutNotificationPermission(block: () -> Unit) {
        // Replaces the stored action, also for an answer still pending.
        action = block
        execute()
    }
}
