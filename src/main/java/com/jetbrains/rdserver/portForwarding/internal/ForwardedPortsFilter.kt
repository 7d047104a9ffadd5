/*
 * Picks the forwarded ports whose host-side or client-side number equals a given port. Which
 * number sits on which side depends on the configuration, and a side that is unassigned or missing
 * matches nothing.
 */
package com.jetbrains.rdserver.portForwarding.internal

import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isExposedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState

/** Finds ports by their host (backend) side or their client (frontend) side. */
object ForwardedPortsFilter {
  private val ForwardedPort.assignedPort get() = (state as? ServerSocketPortState.Assigned)?.port

  /**
   * Example: a reversed port with target 3000 and state Assigned(13000) matches host port 13000
   * and client port 3000. A direct port matches the other way round.
   */
  private fun ForwardedPort.backendPort() =
    if (configuration.isPerClientReversedForwardedPort()) assignedPort else targetPortNumber

  /**
   * Exposed is checked first, so an exposed port never matches a client port.
   */
  private fun ForwardedPort.frontendPort() = when {
    configuration.isExposedPort() -> null
    configuration.isPerClientReversedForwardedPort() -> targetPortNumber
    else -> assignedPort
  }

  fun filterBackendForwardedPorts(ports: Collection<ForwardedPort>, port: Int) = ports.filter { it.backendPort() == port }

  fun filterFrontendForwardedPorts(ports: Collection<ForwardedPort>, port: Int) = ports.filter { it.frontendPort() == port }
}
