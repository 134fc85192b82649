/*
 * Checks the unattended socket: binding on loopback with a system-chosen or fixed port, the direct
 * link built from it, reuse of the first result, and parsing of boolean-like strings. Each test
 * makes its own manager rather than the shared instance, so one test's open socket does not carry
 * over.
 */
package com.jetbrains.rdserver.unattendedHost.connection

import com.jetbrains.rdserver.ports.DefaultPortValue
import com.jetbrains.rdserver.ports.FixedPortValue
import java.net.BindException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class UnattendedModeManagerImplTest {
  @Test
  fun `opens a loopback socket a client joins through the direct link`() {
    val manager = UnattendedModeManagerImpl()
    // Before any socket is opened there are no details, so there is no link.
    assertNull(manager.remoteDevDirectLink())

    val details = manager.initUnattendedMode(null, DefaultPortValue)
    val (address, port) = details.address
    assertTrue(address.isLoopbackAddress)
    // Connecting proves the socket is bound and listening on the reported port.
    Socket(address, port).close()

    val link = URI(manager.remoteDevDirectLink()!!)
    assertEquals(port, link.port)
    // The join token travels in the link's fragment, after "jt=".
    assertEquals("jt=" + details.joinToken, link.fragment)
    // A second call returns the same details object instead of binding again.
    assertSame(details, manager.initUnattendedMode(null, DefaultPortValue))
  }

  @Test
  fun `a fixed port is used, and fails when taken`() {
    val taken = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    val port = taken.localPort
    // The port is held by another socket, so binding throws before any details are stored.
    assertThrows(BindException::class.java) {
      UnattendedModeManagerImpl().initUnattendedMode(InetAddress.getLoopbackAddress(), FixedPortValue(port))
    }
    taken.close()
    // Once freed, the same fixed port binds and is reported back.
    assertEquals(port, UnattendedModeManagerImpl().initUnattendedMode(null, FixedPortValue(port)).address.second)
  }

  @Test
  fun `reads true, false and numbers, null otherwise`() {
    val toBoolean = UnattendedModeManagerImpl::toBooleanWithNumerics
    assertEquals(true, toBoolean("TRUE"))
    assertEquals(false, toBoolean(" false "))
    // Any nonzero number reads as true; "yes" is neither a boolean nor a number, so it gives null.
    assertEquals(true, toBoolean("2"))
    assertEquals(false, toBoolean("0"))
    assertNull(toBoolean("yes"))
    assertNull(toBoolean(null))
  }
}
