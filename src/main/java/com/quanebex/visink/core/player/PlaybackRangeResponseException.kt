/*
 * An IOException carrying the validation rejection that stopped a range response.
 */
package com.quanebex.visink.core.player

import java.io.IOException

class PlaybackRangeResponseException(
    val rejection: PlaybackRangeValidation.Rejected
) : IOException("Range response rejected: ${rejection.reason}")
