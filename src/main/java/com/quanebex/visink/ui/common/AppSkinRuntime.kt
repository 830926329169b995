/*
 * Holds the process-wide current skin and a weakly referenced list of views to redraw when it
 * changes. apply stores the skin, then invalidates each view that is still alive and drops the
 * cleared references. register and unregister also drop cleared references, and register keeps at
 * most one entry per view. These three are synchronized, while current is volatile so onDraw can
 * read it without locking.
 */
package com.quanebex.visink.ui.common

import android.view.View
import com.quanebex.visink.core.settings.AppSkin
import java.lang.ref.WeakReference

/** 进程内换肤状态，无需 Activity recreate。 */
object AppSkinRuntime {
    @Volatile
    var current: AppSkin = AppSkin.Classic
        private set

    private val listeners = mutableListOf<WeakReference<View>>()

    @Synchronized
    fun apply(skin: AppSkin) {
        current = AppSkin.fromStorageKey(skin.storageKey)
        listeners.removeAll { ref ->
            val view = ref.get()
            if (view == null) {
                true
            } else {
                view.invalidate()
                false
            }
        }
    }

    @Synchronized
    fun register(view: View) {
        listeners.removeAll { it.get() == null || it.get() === view }
        listeners.add(WeakReference(view))
    }

    @Synchronized
    fun unregister(view: View) {
        listeners.removeAll { it.get() == null || it.get() === view }
    }
}
