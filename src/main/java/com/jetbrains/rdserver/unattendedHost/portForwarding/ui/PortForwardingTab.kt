/*
 * Builds the tab state from the manager's ports as they are now, one row per user port. It then
 * listens to the manager, so later changes reach the same state.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortForwardingManager
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.portForwarding.utils.ForwardedPortUtil
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardPortUiDataFactory

/** The tab state of [session]'s current ports, kept up to date by an updater for [lifetime]. */
fun createPortForwardingTabState(lifetime: Lifetime, session: ClientAppSession): PortForwardingTabState {
  val manager = PerClientPortForwardingManager.getInstance(session)
  val state = PortForwardingTabState()
  // Ports that are neither user ports nor exposed are filtered out here.
  state.addForwardedPorts(manager.getPorts().filterNot(ForwardedPortUtil::isNonUserTcpPort)
                            .map { ForwardPortUiDataFactory.createUiDataFromForwardedPort(lifetime, it) })
  // The listener is added after the snapshot, so only later events reach the updater.
  manager.addListener(lifetime, PortForwardingTabStateUpdater(lifetime, state))
  return state
}
