package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.Application
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientSessionsManager

/** The session of the client that controls the host. */
@Suppress("UnusedReceiverParameter")
fun Application.getControllerSession(): ClientAppSession =
  ClientSessionsManager.getAppSessions().firstOrNull { it.isController } ?: throw IllegalStateException("No controller session")
