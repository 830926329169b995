/*
 * Runs the given suspending block directly and returns its result unchanged.
 */
package com.quanebex.visink.core.home

internal suspend fun runRequest(block: suspend () -> Any?): Any? = block()
