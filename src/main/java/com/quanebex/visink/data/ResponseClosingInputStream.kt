package com.quanebex.visink.data

import java.io.FilterInputStream
import java.io.InputStream
import okhttp3.Response

/** Reads the response body; closing the stream also closes the response. */
internal class ResponseClosingInputStream(
    input: InputStream,
    private val response: Response,
) : FilterInputStream(input) {
    override fun close() {
        try {
            super.close()
        } finally {
            response.close()
        }
    }
}
