/*
 * An IOException that carries an HTTP status code; the detail providers map status 404 to
 * NotFound.
 */
package com.quanebex.visink.data

import java.io.IOException

class EmbyHttpException(
    val statusCode: Int,
    message: String,
) : IOException(message)
