package com.jetbrains.rdserver.unattendedHost.portForwarding.ui

import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.Property
import javax.swing.Icon

/**
 * The status of a forwarded port and the icon its row shows for it.
 */
class PortForwardingStatusProperty {
    /**
     * Starts pending with its blank icon until the status is updated.
     */
    val icon: IProperty<Icon?> = Property(PortForwardingStatus.Pending.defaultIcon)
    val status: IProperty<PortForwardingStatus> = Property(PortForwardingStatus.Pending)
}
