/*
 * Supplies ViewModel creation extras: the given producer's result when a producer exists,
 * otherwise the activity's defaults.
 */
package com.quanebex.visink.ui.login

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

private class ViewModelExtrasProducer(
    private val extrasProducer: (() -> CreationExtras)?,
    private val activity: ComponentActivity
) : () -> CreationExtras {
    override fun invoke(): CreationExtras {
        // Both sources are read on each call, not at construction.
        return extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
    }
}
