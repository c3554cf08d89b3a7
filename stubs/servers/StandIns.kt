/*
 * Starts the stand-in servers of stubs/ for a run by hand (README): each on 127.0.0.1 at its port,
 * until the process is stopped.
 */
package stubs.servers

fun main() {
    val community = CommunityServer(Integer.getInteger("community.port", 8080))
    println("community server stand-in on ${community.base}")
    val static = StaticServer(java.io.File(System.getProperty("static.dir", "stubs/static")), Integer.getInteger("static.port", 8092))
    println("static files stand-in on ${static.base} (e.g. ${static.base}/SKILL.md)")
    Thread.currentThread().join()
}
