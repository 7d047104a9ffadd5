// Stand-in for the IDE host (not the real platform): only the members this plug-in calls.
package com.jetbrains.rd.platform.codeWithMe.portForwarding

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.Icon
import kotlin.properties.Delegates

sealed class PortConfiguration {
  /** A host port the client reaches through a port of its own. */
  object PerClientTcpForwarding : PortConfiguration() { override fun toString() = "direct" }
  /** A client port the host reaches through a port of its own. */
  object PerClientReversedTcpForwarding : PortConfiguration() { override fun toString() = "reversed" }
  /** A host port exposed at a URL. */
  data class UrlExposure(val exposedUrl: String) : PortConfiguration()
}

fun PortConfiguration.isExposedPort() = this is PortConfiguration.UrlExposure
fun PortConfiguration.isPerClientReversedForwardedPort() = this is PortConfiguration.PerClientReversedTcpForwarding

/** A forwarded port; its changes fire the listeners of the manager that holds it. */
class ForwardedPort(configuration: PortConfiguration, val targetPortNumber: Int, val isUserPort: Boolean = true) {
  internal var manager: PerClientPortForwardingManager? = null
  var configuration = configuration
    private set
  var state: ServerSocketPortState by Delegates.observable(ServerSocketPortState.NotAssigned) { _, _, new ->
    fire { stateChanged(it, this@ForwardedPort, new) }
  }
  val presentation = Presentation()

  inner class Presentation {
    var name: String? by Delegates.observable(null) { _, old, new -> if (old != new) fire { nameChanged(it, this@ForwardedPort, old, new) } }
    var description: String? by Delegates.observable(null) { _, old, new -> if (old != new) fire { descriptionChanged(it, this@ForwardedPort, old, new) } }
    var icon: Icon? by Delegates.observable(null) { _, old, new -> if (old != new) fire { iconChanged(it, this@ForwardedPort, old, new) } }
    var tooltip: String? by Delegates.observable(null) { _, old, new -> if (old != new) fire { tooltipChanged(it, this@ForwardedPort, old, new) } }
  }

  fun becomeReadOnly(reason: String?) = fire { becameReadOnly(it, this@ForwardedPort, reason) }

  fun exposeAt(url: String) {
    configuration = PortConfiguration.UrlExposure(url)
    fire { exposedUrlChanged(it, this@ForwardedPort, url) }
  }

  private fun fire(event: PerClientPortListener.(ClientAppSession) -> Unit) { manager?.fire(event) }

  override fun toString() = "$configuration port $targetPortNumber"
}

interface PerClientPortListener {
  fun portAdded(session: ClientAppSession, port: ForwardedPort)
  fun portRemoved(session: ClientAppSession, port: ForwardedPort)
  fun nameChanged(session: ClientAppSession, port: ForwardedPort, oldName: String?, newName: String?)
  fun descriptionChanged(session: ClientAppSession, port: ForwardedPort, oldDescription: String?, newDescription: String?)
  fun iconChanged(session: ClientAppSession, port: ForwardedPort, oldIcon: Icon?, newIcon: Icon?)
  fun tooltipChanged(session: ClientAppSession, port: ForwardedPort, oldTooltip: String?, newTooltip: String?)
  fun becameReadOnly(session: ClientAppSession, port: ForwardedPort, reason: String?)
  fun exposedUrlChanged(session: ClientAppSession, port: ForwardedPort, newUrl: String)
  fun stateChanged(session: ClientAppSession, port: ForwardedPort, newState: ServerSocketPortState)
}

/** The ports forwarded for one client session. */
class PerClientPortForwardingManager private constructor(private val session: ClientAppSession) {
  private val ports = CopyOnWriteArrayList<ForwardedPort>()
  private val listeners = CopyOnWriteArrayList<PerClientPortListener>()

  fun getPorts(): List<ForwardedPort> = ports

  fun addListener(lifetime: Lifetime, listener: PerClientPortListener) {
    listeners.add(listener)
    lifetime.onTermination { listeners.remove(listener) }
  }

  fun forwardPort(port: ForwardedPort): ForwardedPort {
    port.manager = this
    ports.add(port)
    fire { portAdded(it, port) }
    return port
  }

  fun removePort(port: ForwardedPort) {
    if (ports.remove(port)) fire { portRemoved(it, port) }
    port.manager = null
  }

  internal fun fire(event: PerClientPortListener.(ClientAppSession) -> Unit) = listeners.forEach { it.event(session) }

  companion object {
    private val managers = ConcurrentHashMap<ClientAppSession, PerClientPortForwardingManager>()
    fun getInstance(session: ClientAppSession): PerClientPortForwardingManager =
      managers.computeIfAbsent(session) { PerClientPortForwardingManager(it) }
  }
}
