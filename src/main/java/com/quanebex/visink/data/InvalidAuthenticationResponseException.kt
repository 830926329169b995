package com.quanebex.visink.data

import java.io.IOException

/**
 * 服务器返回了成功状态，但响应内容无法构成有效的 Emby 会话。
 */
internal class InvalidAuthenticationResponseException :
    IOException("Authentication succeeded but did not return a valid session.")
