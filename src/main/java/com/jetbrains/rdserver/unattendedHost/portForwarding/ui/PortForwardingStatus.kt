/*
 * The states a forwarded port's row can be in: failed with a reason, pending, or succeeded; only
 * the pending state carries an icon and messages.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui

import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rdserver.SplitBackendBundle
import javax.swing.Icon
import javax.swing.ImageIcon

/**
 * The state of a forwarded port, as its row shows it.
 */
sealed class PortForwardingStatus {
    data class Error(val reason: String) : PortForwardingStatus()

    object Pending : PortForwardingStatus() {
        val defaultIcon: Icon = ImageIcon()

        /**
         * Names the port's target number in the text when a port is given; otherwise it uses the
         * generic pending text.
         */
        fun getMessage(port: ForwardedPort?): String =
            if (port == null) SplitBackendBundle.message("portForwarding.status.pending")
            else SplitBackendBundle.message("portForwarding.status.pending.port", port.targetPortNumber.toString())
    }

    object Success : PortForwardingStatus()
}
