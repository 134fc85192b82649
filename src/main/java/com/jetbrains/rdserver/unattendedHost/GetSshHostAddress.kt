package com.jetbrains.rdserver.unattendedHost

import java.net.InetAddress

/** The name this machine is reached by over SSH; fails where it only knows itself by a loopback address. */
internal fun getSshHostAddress(): String {
  val localHost = InetAddress.getLocalHost()
  check(!localHost.isLoopbackAddress) { "This machine resolves its own name to a loopback address: ${localHost.hostAddress}" }
  // Falls back to the textual IP where reverse lookup gives no name.
  return localHost.canonicalHostName
}
