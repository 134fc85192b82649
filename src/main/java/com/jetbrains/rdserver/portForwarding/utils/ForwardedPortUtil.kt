package com.jetbrains.rdserver.portForwarding.utils

import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration

/**
 * Exposures never count, even when not user defined.
 */
object ForwardedPortUtil {
  /** A TCP forwarding that the platform made on its own, not one the user defined. */
  fun isNonUserTcpPort(port: ForwardedPort): Boolean =
    port.configuration is PortConfiguration.PerClientTcpForwarding && !port.isUserDefined
}
