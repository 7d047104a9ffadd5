/*
 * Valid port numbers run from 1 through 65535, both ends included.
 */
package com.jetbrains.rdserver.portForwarding

object PortForwardingConfiguration {
  val validPortsRange = 1..65535
}
