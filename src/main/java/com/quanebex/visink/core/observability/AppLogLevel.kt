/*
 * Log severities from Debug to Fault; emit maps each one to its own Logcat call.
 */
package com.quanebex.visink.core.observability

enum class AppLogLevel {
    Debug,
    Info,
    Warning,
    Error,
    Fault,
}
