/*
 * By default the unattended host lets the system pick its port.
 */
package com.jetbrains.rdserver.ports

object PortDefaults {
  val UNATTENDED_HOST: PortSettings = DefaultPortValue
}
