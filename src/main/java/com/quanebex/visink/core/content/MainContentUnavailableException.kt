/*
 * Exception that holds only a message and has no cause.
 */
package com.quanebex.visink.core.content

class MainContentUnavailableException(message: String) : Exception(message)
