/*
 * Supplies view-model creation extras, using the given producer when one exists and the activity's
 * default extras only when the producer is null.
 */
package com.quanebex.visink.ui.detail

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

private class ItemDetailCreationExtrasProvider(
    private val extrasProducer: (() -> CreationExtras)?,
    private val activity: ComponentActivity,
) : () -> CreationExtras {
    override fun invoke(): CreationExtras =
        extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
}
