package com.netflix.mediaclient.ui.widget

import android.content.Context
import androidx.appcompat.app.AlertDialog

/**
 * The SDK's alert dialog. Its [Builder] is what [AlertDialogFactory] fills from a descriptor.
 */
class SdkAlertDialog private constructor() {
    class Builder(context: Context) : AlertDialog.Builder(context)
}
