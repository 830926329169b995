package com.quanebex.visink.ui.player

import android.net.Uri
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.TransferListener
import com.quanebex.visink.core.player.PlaybackRequestNetworkPolicy
import com.quanebex.visink.core.player.PlaybackStreamIdentityPolicy
import java.net.HttpURLConnection

/**
 * Media3 side of the native/official header choice: native headers first, one retry with the
 * official-compatibility headers after a 403 on the provider origin, outcome kept in
 * [PlaybackStreamIdentityPolicy.process].
 */
internal class PlaybackForbiddenFallbackDataSourceFactory(
    private val upstream: HttpDataSource.Factory,
    private val nativeHeaders: Map<String, String>,
    private val compatibilityHeaders: Map<String, String>,
    private val networkPolicy: PlaybackRequestNetworkPolicy,
) : DataSource.Factory {
    override fun createDataSource(): DataSource = ForbiddenFallbackDataSource()

    private inner class ForbiddenFallbackDataSource : DataSource {
        private val transferListeners = mutableListOf<TransferListener>()
        private var current: DataSource? = null

        override fun addTransferListener(transferListener: TransferListener) {
            transferListeners += transferListener
        }

        override fun open(dataSpec: DataSpec): Long {
            val url = dataSpec.uri.toString()
            val identity = PlaybackStreamIdentityPolicy.process
            val official = compatibilityHeaders.takeIf { it.isNotEmpty() && networkPolicy.isProviderOrigin(url) }
                ?: return openWith(dataSpec, nativeHeaders)
            if (identity.decisionFor(url) == PlaybackStreamIdentityPolicy.Decision.UseOfficialCompatibility) {
                return openWith(dataSpec, official).also { identity.recordOfficialCompatibilitySuccess(url) }
            }
            val length = try {
                openWith(dataSpec, nativeHeaders)
            } catch (error: HttpDataSource.InvalidResponseCodeException) {
                if (error.responseCode != HttpURLConnection.HTTP_FORBIDDEN ||
                    identity.decisionFor(url) == PlaybackStreamIdentityPolicy.Decision.UseNative
                ) {
                    throw error
                }
                close()
                return openWith(dataSpec, official).also { identity.recordOfficialCompatibilitySuccess(url) }
            }
            identity.recordNativeSuccess(url)
            return length
        }

        private fun openWith(dataSpec: DataSpec, headers: Map<String, String>): Long {
            val source = upstream.createDataSource()
            transferListeners.forEach(source::addTransferListener)
            current = source
            return source.open(dataSpec.withAdditionalHeaders(headers))
        }

        override fun read(buffer: ByteArray, offset: Int, length: Int): Int =
            checkNotNull(current).read(buffer, offset, length)

        override fun getUri(): Uri? = current?.uri

        override fun getResponseHeaders(): Map<String, List<String>> = current?.responseHeaders ?: emptyMap()

        override fun close() {
            val source = current ?: return
            current = null
            source.close()
        }
    }
}
