/*
 * Builds a forwarded port's row data. It picks the reverse, exposed or direct kind from the port's
 * configuration, resets that data, then fills in the server socket state for TCP forwardings.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data

import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isExposedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort
import com.jetbrains.rd.util.lifetime.Lifetime

object ForwardPortUiDataFactory {
  /** The row of [port], of the kind its configuration tells, showing the port and its server socket's state. */
  fun createUiDataFromForwardedPort(lifetime: Lifetime, port: ForwardedPort): ForwardedPortUiData {
    val configuration = port.configuration
    val data = when {
      // The reversed check runs first; anything neither reversed nor exposed becomes a direct row.
      configuration.isPerClientReversedForwardedPort() -> ForwardedReversePortUiData(lifetime, port)
      configuration.isExposedPort() -> ForwardedExposedPortUiData(lifetime, port)
      else -> ForwardedDirectPortUiData(lifetime, port)
    }
    data.reset()
    // Only TCP forwardings carry a server socket state; other kinds skip this update.
    if (configuration is PortConfiguration.PerClientTcpForwarding) {
      data.updateStateDependentData(configuration.serverSocketState)
    }
    return data
  }
}
