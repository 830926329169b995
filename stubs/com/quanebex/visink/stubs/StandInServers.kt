// Stands in for both outside servers at once when run on its own: the media server and the releases listing.
package com.quanebex.visink.stubs

object StandInServers {
    /** Starts both stand-ins (a second media server too with `--second`), prints their addresses, runs until killed. */
    @JvmStatic
    fun main(args: Array<String>) {
        val media = MediaServerStandIn().apply { start() }
        val releases = ReleasesStandIn().apply { start() }
        println("Media server stand-in: ${media.baseUrl}  (${media.serverName}, sign in as ${media.userName} / ${media.password})")
        if ("--second" in args) {
            val second = MediaServerStandIn.second().apply { start() }
            println("Second media server:   ${second.baseUrl}  (${second.serverName}, sign in as ${second.userName} / ${second.password})")
        }
        println("Releases stand-in:     ${releases.releasesUrl}")
        Thread.currentThread().join()
    }
}
