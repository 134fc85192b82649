package com.jetbrains.rdserver.unattendedHost.connection

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Key
import com.jetbrains.rdserver.ports.DefaultPortValue
import com.jetbrains.rdserver.ports.FixedPortValue
import com.jetbrains.rdserver.ports.PortSettings
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URI
import java.security.SecureRandom
import java.util.HexFormat

/** The unattended mode of the host: the socket a thin client joins, and the projects it opens. */
class UnattendedModeManagerImpl {
  companion object {
    private val logger = Logger.getInstance(UnattendedModeManagerImpl::class.java)
    private val instance = UnattendedModeManagerImpl()

    val UNATTENDED_HOST_PROJECT_LINK_KEY: Key<String> = Key.create("unattended.host.project.link")

    @Volatile
    var shouldTrustAllProjects: Boolean = false

    fun getInstance(): UnattendedModeManagerImpl = instance

    /** "true" and "false" in any case, and numbers (0 is false); null for anything else. */
    fun toBooleanWithNumerics(value: String?): Boolean? {
      val trimmed = value?.trim() ?: return null
      // Text first, then whole numbers within Long: " TRUE " is true, "0" false, "-3" true, "yes"
      // null.
      return trimmed.lowercase().toBooleanStrictOrNull() ?: trimmed.toLongOrNull()?.let { it != 0L }
    }
  }

  @Volatile
  var isUnattendedMode: Boolean = false
    private set

  // held so that the socket stays open
  private var serverSocket: ServerSocket? = null
  private var connectionDetails: DirectConnectionDetails? = null

  fun setUnattendedMode(value: Boolean) {
    // Only the flag; it neither opens nor closes the socket.
    isUnattendedMode = value
  }

  /**
   * Opens the socket a thin client joins, on [listenAddress] (the loopback address if null) and
   * the port [port] asks for, with a new join token. Once open, it stays, and later calls give it back.
   */
  @Synchronized
  fun initUnattendedMode(listenAddress: InetAddress?, port: PortSettings): DirectConnectionDetails {
    // Returns the first details even if a later call asks for another address or port.
    connectionDetails?.let { return it }
    val address = listenAddress ?: InetAddress.getLoopbackAddress()
    val portNumber = when (port) {
      is FixedPortValue -> port.port
      // Port 0 lets bind pick a free port; localPort then gives the real one.
      DefaultPortValue -> 0
    }
    val socket = ServerSocket()
    try {
      socket.bind(InetSocketAddress(address, portNumber))
    }
    catch (e: Exception) {
      // A failed bind closes the socket and stores nothing, so a later call binds anew.
      socket.close()
      throw e
    }
    // 32 random bytes give 64 lowercase hex digits.
    val token = HexFormat.of().formatHex(ByteArray(32).also { SecureRandom().nextBytes(it) })
    serverSocket = socket
    return DirectConnectionDetails(address to socket.localPort, token).also {
      connectionDetails = it
      logger.info("Listening for a thin client on ${socket.localSocketAddress}")
    }
  }

  /** The link a thin client joins with: host, port and join token; null before [initUnattendedMode]. */
  fun remoteDevDirectLink(): String? {
    val details = connectionDetails ?: return null
    val (address, port) = details.address
    return URI("tcp", null, address.hostAddress, port, null, null, "jt=" + details.joinToken).toString()
  }

  fun openProject(path: String): Project =
    ProjectManager.getInstance().loadAndOpenProject(path) ?: error("No project to open at $path")
}
