/*
 * Gives scan feedback through two independent channels, a haptic effect on a view and a one-shot
 * vibration from the device vibrator, and attempts both. It returns true if either channel reports
 * success. The strong flag selects a confirm haptic and a longer, full-amplitude vibration. The
 * view is either the one passed in or the decor view of the activity found by unwrapping the
 * context.
 */
package cz.prideria.scantool.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.view.HapticFeedbackConstants
import android.view.View

fun performScanVibration(
    context: Context,
    sourceView: View? = null,
    strong: Boolean = false,
): Boolean {
    var triggered = false
    // Without a source view and with no Activity behind the context, the haptic step is skipped
    // entirely.
    val hostView = sourceView ?: findActivity(context)?.window?.decorView

    hostView?.let { view ->
        val feedbackCode = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> {
                if (strong) HapticFeedbackConstants.CONFIRM else HapticFeedbackConstants.KEYBOARD_TAP
            }

            else -> 0
        }
        // FLAG_IGNORE_VIEW_SETTING makes the haptic run even when the view has haptic feedback
        // disabled.
        triggered = view.performHapticFeedback(
            feedbackCode,
            HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING,
        ) || triggered
    }

    // From Android S the vibrator comes from VibratorManager; older versions use the deprecated
    // VIBRATOR_SERVICE lookup.
    val vibrator = when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            context.getSystemService(VibratorManager::class.java)?.defaultVibrator
        }
        else -> {
            @Suppress("DEPRECATION")
            context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        }
    }

    if (vibrator != null && vibrator.hasVibrator()) {
        // Any exception from vibrate is swallowed here, leaving triggered as the haptic step set
        // it.
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(
                    VibrationEffect.createOneShot(
                        if (strong) 180L else 80L,
                        if (strong) 255 else VibrationEffect.DEFAULT_AMPLITUDE,
                    )
                )
            } else {
                @Suppress("DEPRECATION")
                vibrator.vibrate(if (strong) 180L else 80L)
            }
            triggered = true
        }
    }

    return triggered
}

/**
 * Walks the ContextWrapper chain through baseContext until it reaches an Activity, returning null
 * when the chain ends first.
 */
private fun findActivity(context: Context): Activity? {
    var current = context
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}
