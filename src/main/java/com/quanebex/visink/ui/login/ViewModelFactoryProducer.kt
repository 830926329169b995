/*
 * Function object returning the activity's default ViewModel factory, read each time it is
 * invoked.
 */
package com.quanebex.visink.ui.login

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

private class ViewModelFactoryProducer(
    private val activity: ComponentActivity
) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
