package com.quanebex.visink.core.search

sealed interface SearchServerActivationOutcome {
    data object Activated : SearchServerActivationOutcome

    data object MissingCredentials : SearchServerActivationOutcome

    data object Cancelled : SearchServerActivationOutcome

    data class Failed(val message: String) : SearchServerActivationOutcome
}
