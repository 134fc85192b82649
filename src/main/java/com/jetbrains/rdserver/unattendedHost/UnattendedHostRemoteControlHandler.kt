package com.jetbrains.rdserver.unattendedHost

import com.jetbrains.rdserver.ports.PortDefaults
import com.jetbrains.rdserver.ports.PortSettings

/** The remote control of the unattended host. */
internal object UnattendedHostRemoteControlHandler {
  /** The port the host is controlled through. */
  fun forwardedPortData(): PortSettings? = PortDefaults.UNATTENDED_HOST
}
