/*
 * Stand-in for a static file host (stubs/), e.g. GitHub raw: GET /PATH answers the file PATH under
 * [root] as it is on disk (404 when there is none). The skill market's URL install fetches a
 * SKILL.md from it. Listens on 127.0.0.1 only.
 */
package stubs.servers

import java.io.File

class StaticServer(val root: File, port: Int = 0) : StandIn(port) {
    override fun handle(r: Req): Res? {
        if (r.method != "GET") return null
        val f = File(root, r.path.trimStart('/')).canonicalFile
        if (!f.isFile || !f.path.startsWith(root.canonicalPath + File.separator)) return null
        return Res(200, f.readBytes(), if (f.name.endsWith(".json")) "application/json; charset=utf-8" else "text/plain; charset=utf-8")
    }
}
