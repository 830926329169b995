package com.quanebex.visink.ui.account

/**
 * Account-menu server row containing its lines and the selected line.
 */
data class AccountMenuServer(
    val key: String,
    val name: String,
    val lines: List<AccountMenuLine>,
    val selectedLineIndex: Int,
    val isCurrent: Boolean,
    val lastUser: String
) {
    /**
     * Null, not an exception, when selectedLineIndex falls outside lines or lines is empty.
     */
    val selectedLine: AccountMenuLine?
        get() = lines.getOrNull(selectedLineIndex)
}
