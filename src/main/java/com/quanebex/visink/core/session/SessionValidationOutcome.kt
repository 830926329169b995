/*
 * Result of checking a stored session, read by resolveValidation.
 */
package com.quanebex.visink.core.session

enum class SessionValidationOutcome {
    Valid,

    /** 会话被服务端拒绝。 */
    Rejected,

    /** 传输失败，保留现有凭据。 */
    TransportFailure,

    /** 响应无效，保留现有凭据。 */
    InvalidResponse,
}
