/*
 * Function object returning the activity's ViewModelStore, looked up on each invocation, not at
 * construction.
 */
package com.quanebex.visink.ui.login

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

private class ViewModelStoreProducer(
    private val activity: ComponentActivity
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
