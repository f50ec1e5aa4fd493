/*
 * Turns an AlertDialogDescriptor into an SdkAlertDialog.Builder that the caller shows. A
 * TwoButtonAlertDialogDescriptor adds a negative button. Button actions run later on the handler's
 * thread, not inside the click callback.
 */
package com.netflix.mediaclient.ui.widget

import android.content.Context
import android.os.Handler
import com.netflix.mediaclient.service.error.AlertDialogDescriptor
import com.netflix.nfgsdk.R

object AlertDialogFactory {

    /**
     * Builds a dialog from the descriptor. A button closes the dialog and posts its action to
     * [handler].
     */
    @JvmStatic
    fun createDialog(context: Context, handler: Handler, descriptor: AlertDialogDescriptor): SdkAlertDialog.Builder {
        val builder = SdkAlertDialog.Builder(context)
        builder.setTitle(descriptor.title)
        builder.setMessage(descriptor.message)
        // Without button text, the label falls back to the OK string resource. A null handler
        // gives a button that only closes the dialog.
        builder.setPositiveButton(descriptor.posButtonText ?: context.getString(R.string.label_ok)) { _, _ ->
            descriptor.posButtonHandler?.let { handler.post(it) }
        }
        // Only the subclass adds a second button, so a plain descriptor gives a one-button dialog.
        if (descriptor is TwoButtonAlertDialogDescriptor) {
            builder.setNegativeButton(descriptor.negButtonText) { _, _ ->
                descriptor.negButtonHandler?.let { handler.post(it) }
            }
        }
        return builder
    }

    class TwoButtonAlertDialogDescriptor(
        title: String,
        message: String,
        posButtonText: String?,
        posButtonHandler: Runnable?,
        val negButtonText: String,
        val negButtonHandler: Runnable?
    ) : AlertDialogDescriptor(title, message, posButtonText, posButtonHandler)
}
