/*
 * Pins down how ServerUrlPolicy turns what a user types into a base server URL, or null when it
 * cannot, and which schemes it accepts.
 */
package com.quanebex.visink.core.network

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ServerUrlPolicyTest {
    @Test
    fun normalizesWhatAUserTypesAsAServerAddress() {
        assertEquals("http://media.local:8096", ServerUrlPolicy.normalize("  media.local:8096/ ", addDefaultHttpScheme = true))
        // The scheme keeps its typed case, and a doubled trailing slash is removed in full.
        assertEquals("HTTPS://media.local", ServerUrlPolicy.normalize("HTTPS://media.local//", addDefaultHttpScheme = false))
        assertNull(ServerUrlPolicy.normalize("", addDefaultHttpScheme = true))
        assertNull(ServerUrlPolicy.normalize("   ", addDefaultHttpScheme = true))
        // Without defaulting, a bare host has no scheme and yields null.
        assertNull(ServerUrlPolicy.normalize("media.local", addDefaultHttpScheme = false))
        assertNull(ServerUrlPolicy.normalize("http://", addDefaultHttpScheme = false))
        // A port above 65535 and a host with a space are each rejected.
        assertNull(ServerUrlPolicy.normalize("http://media.local:70000", addDefaultHttpScheme = false))
        assertNull(ServerUrlPolicy.normalize("http://bad host", addDefaultHttpScheme = false))
    }

    @Test
    fun acceptsOnlyHttpAndHttpsWithoutDefaulting() {
        assertTrue(ServerUrlPolicy.isSupported("https://media.local"))
        assertFalse(ServerUrlPolicy.isSupported("ftp://media.local"))
        // isSupported adds no default scheme, so a bare host fails.
        assertFalse(ServerUrlPolicy.isSupported("media.local"))
    }
}
