/*
 * Wraps the activity's default ViewModelProvider.Factory as a no-argument function, reading it
 * again on each call.
 */
package com.quanebex.visink.ui.person

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class ActivityViewModelProviderFactory(
    private val activity: ComponentActivity,
) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
