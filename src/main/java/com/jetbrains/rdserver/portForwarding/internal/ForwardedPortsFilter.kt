package com.jetbrains.rdserver.portForwarding.internal

import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState

/**
 * Finds the ports already forwarded through a port number: a direct forwarding takes the backend's
 * port it forwards and the client's port it is served on; a reversed one takes the client's port
 * it forwards and the backend's port it is served on; an exposure takes the backend's port it exposes.
 */
object ForwardedPortsFilter {
  /**
   * Keeps the input order; an empty result means no forwarding uses the port.
   */
  fun filterBackendForwardedPorts(ports: List<ForwardedPort>, port: Int): List<ForwardedPort> =
    ports.filter { backendPortNumber(it) == port }

  fun filterFrontendForwardedPorts(ports: List<ForwardedPort>, port: Int): List<ForwardedPort> =
    ports.filter { frontendPortNumber(it) == port }

  private fun backendPortNumber(port: ForwardedPort): Int? = when (val configuration = port.configuration) {
    is PortConfiguration.PerClientTcpForwarding ->
      if (configuration.reversed) serverSocketPortNumber(configuration) else port.targetPortNumber
    is PortConfiguration.UrlExposure -> port.targetPortNumber
  }

  /**
   * An exposure has no client side, so filterFrontendForwardedPorts never returns one.
   */
  private fun frontendPortNumber(port: ForwardedPort): Int? = when (val configuration = port.configuration) {
    is PortConfiguration.PerClientTcpForwarding ->
      if (configuration.reversed) port.targetPortNumber else serverSocketPortNumber(configuration)
    is PortConfiguration.UrlExposure -> null
  }

  /**
   * Null until the server socket is Assigned; such a forwarding then matches no port number.
   */
  private fun serverSocketPortNumber(configuration: PortConfiguration.PerClientTcpForwarding): Int? =
    (configuration.serverSocketState as? ServerSocketPortState.Assigned)?.port
}
