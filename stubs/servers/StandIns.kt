/*
 * Starts the stand-in servers of stubs/ for a run by hand (README): each on 127.0.0.1 at its port,
 * until the process is stopped.
 */
package stubs.servers

fun main() {
    val community = CommunityServer(Integer.getInteger("community.port", 8080))
    println("community server stand-in on ${community.base}")
    val media = MediaServer(Integer.getInteger("media.port", 8090))
    println("image/video generation stand-in on ${media.base}")
    Thread.currentThread().join()
}
