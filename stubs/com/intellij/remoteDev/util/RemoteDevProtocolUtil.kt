// Stand-in for the IDE host (not the real platform): only the members this plug-in calls.
package com.intellij.remoteDev.util

import java.net.URLEncoder

class SshLinkConnectionDetails(val idePath: String, val projectPath: String, val host: String, val sshPort: Int, val user: String) {
  fun toParams(): Map<String, String> =
    mapOf("idePath" to idePath, "projectPath" to projectPath, "host" to host, "port" to sshPort.toString(), "user" to user)
}

/** Join URLs built from the parameters alone; no real host name. */
object RemoteDevProtocolUtil {
  private fun fragment(params: Map<String, String>) =
    params.entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, Charsets.UTF_8)}" }

  fun createHttpUrl(params: Map<String, String>) = "http://localhost/remoteDev#" + fragment(params)
  fun createGatewayUrl(params: Map<String, String>) = "gateway://connect#" + fragment(params)
}
