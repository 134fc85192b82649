// Stand-in for the host platform's remote development links: builds the SSH join links from
// their parameters.
package com.intellij.remoteDev.util

import java.net.URLEncoder

class SshLinkConnectionDetails(
  val idePath: String,
  val projectPath: String,
  val host: String,
  val port: Int,
  val user: String,
) {
  fun toParams(): Map<String, String> = mapOf(
    "type" to "ssh",
    "host" to host,
    "port" to port.toString(),
    "user" to user,
    "idePath" to idePath,
    "projectPath" to projectPath,
  )
}

object RemoteDevProtocolUtil {
  /**
   * The reserved .invalid host never resolves, so unlike the platform's links these lead to no
   * server.
   */
  fun createHttpUrl(params: Map<String, String>): String = "https://link.invalid/#" + encode(params)

  fun createGatewayUrl(params: Map<String, String>): String = "remote-dev://connect#" + encode(params)

  private fun encode(params: Map<String, String>): String =
    params.entries.joinToString("&") { (key, value) -> key + "=" + URLEncoder.encode(value, Charsets.UTF_8) }
}
