package com.quanebex.visink.ui.library

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference that forwards a Boolean to signOut on the receiver.
 */
internal class SignOutFunctionReference(
    receiver: Any,
) : FunctionReferenceImpl(1, receiver, LibraryCategoryActivity::class.java, "signOut", "signOut(Z)V", 0), (Boolean) -> Unit {

    override fun invoke(switchAccount: Boolean) {
        (receiver as LibraryCategoryActivity).signOut(switchAccount)
    }

}
