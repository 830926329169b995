package com.quanebex.visink.core.account

/** Resolves stored keys or seeded names to the label shown in the UI. */
fun resolveAccountLineDisplayName(rawLabel: String, ordinal: Int, copy: AccountLineCopy): String {
    val trimmed = rawLabel.trim()
    // Blank labels fall back by position: ordinal 0 is the primary line.
    if (trimmed.isEmpty()) return if (ordinal == 0) copy.primaryName else copy.backupName(ordinal)
    // Known localization keys win over the Chinese marker checks below.
    localizedLineKey(trimmed, copy)?.let { return it }
    // Any primary marker collapses the whole label to the primary name, dropping other text.
    if (trimmed.contains("主地址") || trimmed.contains("主线路")) return copy.primaryName
    // Other text is kept and markers are swapped, e.g. "备用线路2" becomes backupShort + nameSuffix +
    // "2".
    if (trimmed.contains("备用") || trimmed.contains("线路")) return trimmed
        .replace("主地址", copy.primaryName)
        .replace("主线路", copy.primaryName)
        .replace("备用", copy.backupShort)
        .replace("地址", copy.nameSuffix)
        .replace("线路", copy.nameSuffix)
    // An unrecognized label at ordinal 0 still shows the primary name.
    return if (ordinal == 0) copy.primaryName else trimmed
}

/** Maps known localization keys to display names; returns null for any other label. */
private fun localizedLineKey(trimmed: String, copy: AccountLineCopy): String? {
    if (trimmed == "login.backup.primaryAddress") return copy.primaryName
    // A non-numeric tail after the last ':' yields null and falls through to the next check.
    ordinalArg(trimmed, "login.backup.backupAddress:")?.let { return copy.backupName(it) }
    ordinalArg(trimmed, "login.backup.lineName:")?.let { return copy.backupName(it) }
    suffixArg(trimmed, "login.backup.primaryAddressNamed:", copy)?.let { return "${copy.primaryName} · $it" }
    suffixArg(trimmed, "account.line.backupNamed:", copy)?.let(copy.backupNamed::invoke)?.let { return it }
    return null
}

/** Parses the number after the last ':' when the label starts with the given prefix. */
private fun ordinalArg(trimmed: String, prefix: String): Int? =
    if (trimmed.startsWith(prefix)) trimmed.substringAfterLast(':').toIntOrNull() else null

/** Returns the text after the prefix, mapping the public-IP placeholder to its localized name. */
private fun suffixArg(trimmed: String, prefix: String, copy: AccountLineCopy): String? {
    if (!trimmed.startsWith(prefix)) return null
    val suffix = trimmed.removePrefix(prefix).trim()
    if (suffix.isEmpty()) return null
    // Only an exact match is mapped; any other suffix is shown as stored.
    return if (suffix == "公网 IP") copy.publicIp else suffix
}
