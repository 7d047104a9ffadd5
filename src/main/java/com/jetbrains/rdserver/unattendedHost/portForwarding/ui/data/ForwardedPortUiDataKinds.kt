/*
 * Defines the three row kinds of the port forwarding tab. Each kind maps the base class's two text
 * properties onto a target and a counterpart: remotePortValueProperty holds the host side, and
 * localPortValueProperty holds the client side or the URL. The same mapping decides which supplied
 * control sits in each column. It also decides which text parses into the port to forward and
 * which into the preferred server socket port. onReset copies values that come from the port
 * itself into these texts.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rdserver.SplitBackendBundle

/**
 * These are getters, so the message is looked up again on every read.
 */
private val hostPortPrefix get() = SplitBackendBundle.message("port.forwarding.host.port")
private val clientPortPrefix get() = SplitBackendBundle.message("port.forwarding.client.port")

/** A host port (target) the client reaches through a port of its own (counterpart). */
class ForwardedDirectPortUiData(lifetime: Lifetime, forwardedPort: ForwardedPort? = null) : ForwardedPortUiData(lifetime, forwardedPort) {
  override val name: String get() = nameProperty.value
  override val targetPortPrefix: String get() = hostPortPrefix
  // The direct target is the host port, held in remotePortValueProperty. The client port is the
  // counterpart, held in localPortValueProperty.
  override val targetPortValueProperty: IProperty<String> get() = remotePortValueProperty
  override val counterpartPortPrefix: String get() = clientPortPrefix
  override val counterpartPortValueProperty: IProperty<String> get() = localPortValueProperty
  override val isReadOnly: Boolean get() = false
  // The host-port box is the target control and the client-port grid is the counterpart, the
  // reverse of ForwardedReversePortUiData.
  override fun getTargetPortControl(localPortUrl: BeGrid, remotePortTextBox: BeTextBox): BeControl = remotePortTextBox
  override fun getCounterpartPortControl(localPortUrl: BeGrid, remotePortTextBox: BeTextBox): BeControl = localPortUrl
  // Both numbers come from the texts through getValidPortNumberOrNull, so an invalid text yields
  // null.
  override fun getPortToForwardOrNull() = getValidPortNumberOrNull(remotePortValueProperty.value)
  override fun getPreferedServerSocketPortNumberOrNull() = getValidPortNumberOrNull(localPortValueProperty.value)
  // Only an Assigned state writes the client port text. Pending or failed states keep whatever is
  // there.
  override fun onReset(forwardedPort: ForwardedPort) {
    (forwardedPort.state as? ServerSocketPortState.Assigned)?.let { localPortValueProperty.set(it.port.toString()) }
  }
}

/** A client port (target) the host reaches through a port of its own (counterpart). */
class ForwardedReversePortUiData(lifetime: Lifetime, forwardedPort: ForwardedPort? = null) : ForwardedPortUiData(lifetime, forwardedPort) {
  override val name: String get() = nameProperty.value
  override val targetPortPrefix: String get() = clientPortPrefix
  /**
   * Swapped against direct rows: the client port is the target and the host port is the
   * counterpart.
   */
  override val targetPortValueProperty: IProperty<String> get() = localPortValueProperty
  override val counterpartPortPrefix: String get() = hostPortPrefix
  override val counterpartPortValueProperty: IProperty<String> get() = remotePortValueProperty
  override val isReadOnly: Boolean get() = false
  override fun getTargetPortControl(localPortUrl: BeGrid, remotePortTextBox: BeTextBox): BeControl = localPortUrl
  override fun getCounterpartPortControl(localPortUrl: BeGrid, remotePortTextBox: BeTextBox): BeControl = remotePortTextBox
  /**
   * Example from the tests: target 3000 with Assigned(13000) gives 3000 to forward and 13000 as
   * the preferred server socket port.
   */
  override fun getPortToForwardOrNull() = getValidPortNumberOrNull(localPortValueProperty.value)
  override fun getPreferedServerSocketPortNumberOrNull() = getValidPortNumberOrNull(remotePortValueProperty.value)
  /**
   * An Assigned port lands in the host port text, the side where ForwardedPortsFilter looks for a
   * reversed port's assigned number.
   */
  override fun onReset(forwardedPort: ForwardedPort) {
    (forwardedPort.state as? ServerSocketPortState.Assigned)?.let { remotePortValueProperty.set(it.port.toString()) }
  }
}

/** A host port (target) exposed at a URL (counterpart); it has no server socket of its own. */
class ForwardedExposedPortUiData(lifetime: Lifetime, forwardedPort: ForwardedPort? = null) : ForwardedPortUiData(lifetime, forwardedPort) {
  override val name: String get() = nameProperty.value
  override val targetPortPrefix: String get() = hostPortPrefix
  override val targetPortValueProperty: IProperty<String> get() = remotePortValueProperty
  /**
   * The counterpart label is the exposed-URL message rather than a port prefix.
   */
  override val counterpartPortPrefix: String get() = SplitBackendBundle.message("port.forwarding.exposed.url")
  override val counterpartPortValueProperty: IProperty<String> get() = localPortValueProperty
  /**
   * Always read-only, while the other two kinds never are.
   */
  override val isReadOnly: Boolean get() = true
  override fun getTargetPortControl(localPortUrl: BeGrid, remotePortTextBox: BeTextBox): BeControl = remotePortTextBox
  override fun getCounterpartPortControl(localPortUrl: BeGrid, remotePortTextBox: BeTextBox): BeControl = localPortUrl
  override fun getPortToForwardOrNull() = getValidPortNumberOrNull(remotePortValueProperty.value)
  /**
   * There is no server socket, so there is never a preferred port. The tests expect 9000 to null.
   */
  override fun getPreferedServerSocketPortNumberOrNull(): Int? = null
  /**
   * Takes the URL from the configuration whatever the state. Other configurations leave the text
   * as it is.
   */
  override fun onReset(forwardedPort: ForwardedPort) {
    (forwardedPort.configuration as? PortConfiguration.UrlExposure)?.let { localPortValueProperty.set(it.exposedUrl) }
  }
}
