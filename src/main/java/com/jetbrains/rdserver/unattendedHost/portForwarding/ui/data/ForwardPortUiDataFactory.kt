/*
 * Picks the row class from the port's configuration: reversed first, then exposed, otherwise
 * direct. The row is filled before it is handed out.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data

import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isExposedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort
import com.jetbrains.rd.util.lifetime.Lifetime

object ForwardPortUiDataFactory {
  /** The row of [port], filled from its values and state. */
  fun createUiDataFromForwardedPort(lifetime: Lifetime, port: ForwardedPort): ForwardedPortUiData = when {
    port.configuration.isPerClientReversedForwardedPort() -> ForwardedReversePortUiData(lifetime, port)
    port.configuration.isExposedPort() -> ForwardedExposedPortUiData(lifetime, port)
    else -> ForwardedDirectPortUiData(lifetime, port)
  }.apply {
    // Reset comes first, and the port's current state is then applied on top of the freshly reset
    // values.
    reset()
    updateStateDependentData(port.state)
  }
}
