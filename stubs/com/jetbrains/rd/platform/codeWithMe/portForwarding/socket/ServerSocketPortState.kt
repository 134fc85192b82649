// Stand-in for the host platform's state of the server socket that serves a forwarded port.
package com.jetbrains.rd.platform.codeWithMe.portForwarding.socket

sealed class ServerSocketPortState {
  data class Assigned(val port: Int) : ServerSocketPortState()
  data class FailedToAssign(val reason: String) : ServerSocketPortState()
  object NotAssigned : ServerSocketPortState()
}
