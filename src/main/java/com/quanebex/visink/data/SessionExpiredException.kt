/*
 * An IOException subtype carrying only a message, so handlers that catch IOException also catch
 * it.
 */
package com.quanebex.visink.data

import java.io.IOException

class SessionExpiredException(message: String) : IOException(message)
