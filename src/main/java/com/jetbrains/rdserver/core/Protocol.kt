package com.jetbrains.rdserver.core

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.codeWithMe.model.Protocol
import java.util.concurrent.ConcurrentHashMap

/**
 * Never cleared: a session's entry, and the session, stay for the process's life.
 */
private val sessionProtocols = ConcurrentHashMap<ClientAppSession, Protocol>()

/** The protocol the backend talks to this session's client over. */
val ClientAppSession.protocol: Protocol
  get() = sessionProtocols.getOrPut(this) { Protocol() }
