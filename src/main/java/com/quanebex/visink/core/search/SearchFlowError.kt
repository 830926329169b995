/*
 * Lists the ways a search can fail. PartialFailure alone records which servers failed; the others
 * carry no data.
 */
package com.quanebex.visink.core.search

sealed interface SearchFlowError {
    data object NoServerConfigured : SearchFlowError
    data object AuthenticationRequired : SearchFlowError
    data object AllServersFailed : SearchFlowError
    data class PartialFailure(val failedServers: List<SearchServerId>) : SearchFlowError
    data object EmptyResults : SearchFlowError
}
