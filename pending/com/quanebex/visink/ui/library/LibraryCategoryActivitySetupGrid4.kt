package com.quanebex.visink.ui.library

/**
 * Forwards an Int to LibraryCategoryActivity.applyPageScrollOffset on the bound receiver, so it
 * can be passed as a (Int) -> Unit.
 */
private class LibraryCategoryActivitySetupGrid4(
    receiver: LibraryCategoryActivity,
) : kotlin.jvm.functions.Function1<Int, kotlin.Unit>, kotlin.jvm.internal.FunctionReferenceImpl(1, receiver, LibraryCategoryActivity::class.java, "applyPageScrollOffset", "applyPageScrollOffset(I)V", 0) {
    override fun invoke(p1: Int) {
        (receiver as LibraryCategoryActivity).applyPageScrollOffset(p1)
    }
}
