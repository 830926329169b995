/*
 * Calls MainActivity.completeHomePreviewPortraitFocus each time this no-argument callback is
 * invoked.
 */
package com.quanebex.visink

private class HomePreviewPortraitFocusCompleter(
    private val receiver: MainActivity
) : Function0<Unit> {
    override fun invoke() {
        receiver.completeHomePreviewPortraitFocus()
    }
}
