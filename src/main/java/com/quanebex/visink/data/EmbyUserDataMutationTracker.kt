/*
 * Contract for reading a session's revision and recording a mutation for it.
 */
package com.quanebex.visink.data

interface EmbyUserDataMutationTracker {
    fun currentRevision(session: EmbySession): Long
    fun markMutation(session: EmbySession)
}
