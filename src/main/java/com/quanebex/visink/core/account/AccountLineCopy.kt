/*
 * Supplies the texts resolveAccountLineDisplayName uses; backupName formats by ordinal,
 * backupNamed by a name.
 */
package com.quanebex.visink.core.account

data class AccountLineCopy(
    val primaryName: String,
    val backupName: (Int) -> String,
    val backupNamed: (String) -> String,
    val backupShort: String,
    val nameSuffix: String,
    val publicIp: String,
)
