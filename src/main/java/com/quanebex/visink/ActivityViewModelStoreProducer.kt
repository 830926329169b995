/*
 * Returns the wrapped ComponentActivity's ViewModelStore each time it is invoked, reading the
 * property at call time rather than at construction.
 */
package com.quanebex.visink

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ActivityViewModelStoreProducer(
    private val thisViewModels: ComponentActivity
) : Function0<ViewModelStore> {
    override fun invoke(): ViewModelStore {
        return thisViewModels.viewModelStore
    }
}
