// Stand-in for the host platform's client sessions: one a client joined to the application.
package com.intellij.openapi.client

import java.util.concurrent.CopyOnWriteArrayList

enum class ClientKind { CONTROLLER, GUEST }

class ClientAppSession(val kind: ClientKind)

object ClientSessionsManager {
  /** The sessions of the clients joined now; the host adds one as a client joins. */
  val appSessions: MutableList<ClientAppSession> = CopyOnWriteArrayList()

  fun getAppSessions(kind: ClientKind): List<ClientAppSession> = appSessions.filter { it.kind == kind }
}
