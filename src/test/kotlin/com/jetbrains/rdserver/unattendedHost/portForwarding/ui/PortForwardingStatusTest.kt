/*
 * Checks the pending message with and without a port, against the bundle's texts.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui

import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class PortForwardingStatusTest {
    @Test
    fun `pending message names the port where there is one`() {
        val port = ForwardedPort(18080, PortConfiguration.PerClientTcpForwarding())
        // The port's target number, 18080, is filled into the text.
        assertEquals("Waiting for port 18080 to be forwarded", PortForwardingStatus.Pending.getMessage(port))
        // A null port falls back to the text without a number.
        assertEquals("Waiting for the port to be forwarded", PortForwardingStatus.Pending.getMessage(null))
    }
}
