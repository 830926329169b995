/*
 * Identifies which login screen element should receive focus.
 */
package com.quanebex.visink.core.login

enum class LoginFocusTarget {
    FirstRecent,
    AddRecent,
    BackupRow,
    BackupAddUrl,
    ErrorRecovery,
    Connect,
}
