/*
 * Starts the stand-in servers of stubs/ for a run by hand (README): each on 127.0.0.1 at its port,
 * until the process is stopped.
 */
package stubs.servers

fun main() {
    val community = CommunityServer(Integer.getInteger("community.port", 8080))
    println("community server stand-in on ${community.base}")
    val media = MediaServer(Integer.getInteger("media.port", 8092))
    println("image/video generation stand-in on ${media.base}")
    val model = ModelServer(Integer.getInteger("model.port", 8090))
    println("model endpoint stand-in on ${model.base}/v1 (keys: ${model.keys.joinToString()})")
    val mcp = McpServer(Integer.getInteger("mcp.port", 8091))
    println("MCP server stand-in on ${mcp.base}/mcp")
    val static = StaticServer(java.io.File(System.getProperty("static.dir", "stubs/static")), Integer.getInteger("static.port", 8093))
    println("static files stand-in on ${static.base} (e.g. ${static.base}/SKILL.md)")
    Thread.currentThread().join()
}
