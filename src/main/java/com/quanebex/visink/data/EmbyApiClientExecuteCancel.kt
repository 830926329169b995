package com.quanebex.visink.data

import okhttp3.Call

// Cancels the wrapped call when invoked with the cancellation cause.
private class EmbyApiClientExecuteCancel(private val call: Call) : (Throwable) -> Unit {
    /**
     * The cause is ignored; any invocation cancels the HTTP call.
     */
    override fun invoke(e: Throwable) {
        call.cancel()
    }
}
