package com.netflix.mediaclient.service.error

/**
 * Describes a one-button alert: its texts and the action of the positive button.
 */
open class AlertDialogDescriptor(
    val title: String,
    val message: String,
    val posButtonText: String?,
    val posButtonHandler: Runnable?
)
