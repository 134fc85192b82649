package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.Application
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager

/** The session of the client that controls the host. */
@Suppress("UnusedReceiverParameter")
val Application.controllerSession: ClientAppSession
  get() = ClientSessionsManager.getAppSessions(ClientKind.CONTROLLER).firstOrNull() ?: error("No controlling client has joined")
