// Stand-in for the IDE host (not the real platform): only the members this plug-in calls.
package com.jetbrains.rd.platform.codeWithMe.portForwarding.socket

sealed class ServerSocketPortState {
  data class Assigned(val port: Int) : ServerSocketPortState()
  data class FailedToAssign(val reason: String) : ServerSocketPortState()
  object NotAssigned : ServerSocketPortState()
}
