/*
 * Returns the wrapped activity's default ViewModelProvider.Factory on each invocation, reading the
 * property at call time instead of at construction.
 */
package com.quanebex.visink

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class DefaultViewModelFactoryProducer(
    private val thisViewModels: ComponentActivity
) : Function0<ViewModelProvider.Factory> {
    override fun invoke(): ViewModelProvider.Factory {
        return thisViewModels.defaultViewModelProviderFactory
    }
}
