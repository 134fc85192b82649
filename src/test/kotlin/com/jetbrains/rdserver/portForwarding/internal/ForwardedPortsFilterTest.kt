/*
 * Checks which side of a forwarding each filter matches, using three ports: a direct TCP
 * forwarding, a reversed one and a URL exposure. A number is looked up on the backend side or on
 * the client side. The forwarded and served numbers are expected to trade sides when the
 * forwarding is reversed. The test also checks which ports count as non-user TCP ports.
 */
package com.jetbrains.rdserver.portForwarding.internal

import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rdserver.portForwarding.utils.ForwardedPortUtil
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ForwardedPortsFilterTest {
  /**
   * Builds a TCP forwarding whose server socket is already assigned the served port, so the served
   * number takes part in the filters.
   */
  private fun tcp(target: Int, served: Int, reversed: Boolean) =
    ForwardedPort(target, PortConfiguration.PerClientTcpForwarding(reversed, ServerSocketPortState.Assigned(served)))

  private val direct = tcp(target = 8080, served = 18080, reversed = false)
  private val reversed = tcp(target = 3000, served = 13000, reversed = true)
  private val exposed = ForwardedPort(9000, PortConfiguration.UrlExposure("https://example.com/"))
  private val ports = listOf(direct, reversed, exposed)

  @Test
  fun `backend side is the forwarded port of a direct one and the served port of a reversed one`() {
    assertEquals(listOf(direct), ForwardedPortsFilter.filterBackendForwardedPorts(ports, 8080))
    // 13000 is where the reversed port is served, which is on the backend side.
    assertEquals(listOf(reversed), ForwardedPortsFilter.filterBackendForwardedPorts(ports, 13000))
    // An exposure's backend side is its own target number.
    assertEquals(listOf(exposed), ForwardedPortsFilter.filterBackendForwardedPorts(ports, 9000))
    // 3000 is the reversed port's forwarded number, which belongs to the client side, so the
    // backend side finds nothing.
    assertEquals(emptyList<ForwardedPort>(), ForwardedPortsFilter.filterBackendForwardedPorts(ports, 3000))
  }

  @Test
  fun `client side is the served port of a direct one and the forwarded port of a reversed one`() {
    assertEquals(listOf(direct), ForwardedPortsFilter.filterFrontendForwardedPorts(ports, 18080))
    // For a reversed forwarding, the forwarded number 3000 lies on the client side.
    assertEquals(listOf(reversed), ForwardedPortsFilter.filterFrontendForwardedPorts(ports, 3000))
    // 8080 is only the direct port's backend number, so the client side finds nothing.
    assertEquals(emptyList<ForwardedPort>(), ForwardedPortsFilter.filterFrontendForwardedPorts(ports, 8080))
    // An exposure has no client-side number, so its 9000 never matches here.
    assertEquals(emptyList<ForwardedPort>(), ForwardedPortsFilter.filterFrontendForwardedPorts(ports, 9000))
  }

  @Test
  fun `only a TCP forwarding the user did not define is a non-user port`() {
    val platformPort = ForwardedPort(5000, PortConfiguration.PerClientTcpForwarding(), isUserDefined = false)
    val platformExposure = ForwardedPort(5000, PortConfiguration.UrlExposure("https://example.com/"), isUserDefined = false)
    assertTrue(ForwardedPortUtil.isNonUserTcpPort(platformPort))
    // An exposure is not TCP, so even a platform-made one does not count.
    assertFalse(ForwardedPortUtil.isNonUserTcpPort(platformExposure))
    // The direct port, built without isUserDefined set to false, is expected not to count.
    assertFalse(ForwardedPortUtil.isNonUserTcpPort(direct))
  }
}
