package com.netflix.mediaclient.util

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog

/**
 * Shows dialogs over the SDK's screens.
 */
object DialogUtils {

    @JvmStatic
    fun show(dialog: Dialog) {
        dialog.show()
    }

    /**
     * Creates and shows the dialog without taking focus from the screen while it appears, and
     * copies the screen's system UI visibility, so the system bars stay as they are.
     */
    @JvmStatic
    fun showImmersive(builder: AlertDialog.Builder): AlertDialog {
        val dialog = builder.create()
        val window = dialog.window
        window?.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        show(dialog)
        activityOf(builder.context)?.window?.decorView?.let {
            window?.decorView?.systemUiVisibility = it.systemUiVisibility
        }
        window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        return dialog
    }

    private fun activityOf(context: Context?): Activity? = when (context) {
        is Activity -> context
        is ContextWrapper -> activityOf(context.baseContext)
        else -> null
    }
}
