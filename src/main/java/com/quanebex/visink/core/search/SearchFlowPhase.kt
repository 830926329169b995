/*
 * Names each state a search flow can report, including the failure kinds.
 */
package com.quanebex.visink.core.search

enum class SearchFlowPhase { Idle, Loading, Empty, AuthenticationRequired, AllServersFailed, PartialFailure, Results }
