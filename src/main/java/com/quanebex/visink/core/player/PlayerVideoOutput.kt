/*
 * Marker type with no members, passed to backend video attach calls.
 */
package com.quanebex.visink.core.player

interface PlayerVideoOutput
