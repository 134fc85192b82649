package com.jetbrains.rdserver.portForwarding

/**
 * Port 0 is left out, since binding it picks any free port.
 */
object PortForwardingConfiguration {
  /** The TCP port numbers a forwarding may use. */
  val validPortsRange: IntRange = 1..65535
}
