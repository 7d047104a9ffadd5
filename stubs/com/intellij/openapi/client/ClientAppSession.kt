// Stand-in for the IDE host (not the real platform): only the members this plug-in calls.
package com.intellij.openapi.client

import com.jetbrains.rd.framework.Protocol
import java.util.concurrent.CopyOnWriteArrayList

/** A connected client, with the protocol it talks over. */
class ClientAppSession(val clientId: String, val isController: Boolean, val protocol: Protocol = Protocol(clientId))

/** The host's registry of connected clients. */
object ClientSessionsManager {
  private val sessions = CopyOnWriteArrayList<ClientAppSession>()
  fun getAppSessions(): List<ClientAppSession> = sessions
  fun register(session: ClientAppSession) { sessions.add(session) }
  fun unregister(session: ClientAppSession) { sessions.remove(session) }
}
