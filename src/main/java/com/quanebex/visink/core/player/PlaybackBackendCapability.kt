package com.quanebex.visink.core.player

/**
 * 将输入规范化为去除首尾空白、小写且只含字母数字的 token；null 时为空串。
 */
internal fun String?.normalizeToken(): String = this?.trim()?.lowercase()?.filter(Char::isLetterOrDigit).orEmpty()
