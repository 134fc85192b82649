// Stand-in for the host platform's port forwarding: the forwarded ports of each client session
// and the events about them.
package com.jetbrains.rd.platform.codeWithMe.portForwarding

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.Icon

class PortPresentation(
  var name: String? = null,
  var description: String? = null,
  var icon: Icon? = null,
  var tooltip: String? = null,
)

/**
 * A port forwarded between the backend and a client: [targetPortNumber] is the port forwarded to
 * the other side; [isUserDefined] is false for ports the platform forwards on its own.
 */
class ForwardedPort(
  val targetPortNumber: Int,
  val configuration: PortConfiguration,
  val presentation: PortPresentation = PortPresentation(),
  val isUserDefined: Boolean = true,
)

sealed class PortConfiguration {
  /** The backend's port is exposed under a URL. */
  class UrlExposure(val exposedUrl: String) : PortConfiguration()

  /**
   * A TCP port of one side served on the other through a server socket: the backend's port on the
   * client, or, [reversed], the client's port on the backend.
   */
  class PerClientTcpForwarding(
    val reversed: Boolean = false,
    var serverSocketState: ServerSocketPortState = ServerSocketPortState.NotAssigned,
  ) : PortConfiguration()
}

fun PortConfiguration.isExposedPort(): Boolean = this is PortConfiguration.UrlExposure

@get:JvmName("isExposedPortProperty")
val PortConfiguration.isExposedPort: Boolean
  get() = isExposedPort()

fun PortConfiguration.isPerClientReversedForwardedPort(): Boolean =
  this is PortConfiguration.PerClientTcpForwarding && reversed

@get:JvmName("isPerClientReversedForwardedPortProperty")
val PortConfiguration.isPerClientReversedForwardedPort: Boolean
  get() = isPerClientReversedForwardedPort()

interface PerClientPortListener {
  fun portAdded(session: ClientAppSession, port: ForwardedPort)
  fun portRemoved(session: ClientAppSession, port: ForwardedPort)
  fun nameChanged(session: ClientAppSession, port: ForwardedPort, oldName: String?, newName: String?)
  fun descriptionChanged(session: ClientAppSession, port: ForwardedPort, oldDescription: String?, newDescription: String?)
  fun iconChanged(session: ClientAppSession, port: ForwardedPort, oldIcon: Icon?, newIcon: Icon?)
  fun tooltipChanged(session: ClientAppSession, port: ForwardedPort, oldTooltip: String?, newTooltip: String?)
  fun becameReadOnly(session: ClientAppSession, port: ForwardedPort, reason: String?)
  fun exposedUrlChanged(session: ClientAppSession, port: ForwardedPort, newUrl: String)
  fun stateChanged(session: ClientAppSession, port: ForwardedPort, newState: ServerSocketPortState)
}

/** The forwarded ports of a client [session]; its listeners hear of each port added or removed. */
class PerClientPortForwardingManager(private val session: ClientAppSession) {
  val ports: MutableList<ForwardedPort> = CopyOnWriteArrayList()
  private val listeners = CopyOnWriteArrayList<PerClientPortListener>()

  /** The stand-in's lifetimes never end, so [listener] hears until the process ends. */
  fun subscribe(lifetime: Lifetime, listener: PerClientPortListener) {
    listeners.add(listener)
  }

  fun addPort(port: ForwardedPort) {
    ports.add(port)
    listeners.forEach { it.portAdded(session, port) }
  }

  fun removePort(port: ForwardedPort) {
    if (ports.remove(port)) listeners.forEach { it.portRemoved(session, port) }
  }

  companion object {
    private val managers = ConcurrentHashMap<ClientAppSession, PerClientPortForwardingManager>()

    fun getInstance(session: ClientAppSession): PerClientPortForwardingManager =
      managers.getOrPut(session) { PerClientPortForwardingManager(session) }
  }
}
