// Stand-in for the IDE host (not the real platform): only the members this plug-in calls.
package com.jetbrains.rd.framework

import com.jetbrains.codeWithMe.model.PortForwardingModel

/** The connection to one client, reduced to the models this plug-in uses. */
class Protocol(val name: String) {
  val portForwarding = PortForwardingModel()
}
