// Example: plays a connected client of the port-forwarding tab. Run: mvn -q compile exec:java -Dexec.mainClass=PortForwardingExampleKt
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientSessionsManager
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingBackendControlCenterColumns
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingTabState
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.createPortForwardingTabState

fun main() {
  // The same lifetime is given to the tab state and to every rendered row, and it is terminated at
  // the end of main.
  val lifetime = LifetimeDefinition()
  // Registering the session with isController = true makes it the session that
  // getControllerSession finds by its firstOrNull lookup.
  val session = ClientAppSession("client-1", isController = true).also { ClientSessionsManager.register(it) }
  // getInstance uses computeIfAbsent, so each later call with this session returns this same
  // manager.
  val manager = PerClientPortForwardingManager.getInstance(session)
  // The state is created before any port is forwarded, because the manager fires each event only
  // to the listeners it holds at that moment.
  val state = createPortForwardingTabState(lifetime, session)
  val columns = PortForwardingBackendControlCenterColumns.entries.toSet()

  fun printRows(title: String, state: PortForwardingTabState) {
    println("-- $title")
    state.allForwardedPorts.forEach { row -> println(row.asLineInTable(lifetime, columns).joinToString(" | ")) }
  }

  // The name is set inside apply before forwardPort attaches the manager, so no nameChanged event
  // fires for it.
  val direct = manager.forwardPort(ForwardedPort(PortConfiguration.PerClientTcpForwarding, 8080).apply { presentation.name = "web" })
  val reversed = manager.forwardPort(ForwardedPort(PortConfiguration.PerClientReversedTcpForwarding, 3000).apply { presentation.name = "api" })
  manager.forwardPort(ForwardedPort(PortConfiguration.UrlExposure("https://example.test/app"), 9000).apply { presentation.name = "app" })
  printRows("ports forwarded", state)

  direct.state = ServerSocketPortState.Assigned(18080)
  reversed.state = ServerSocketPortState.FailedToAssign("port in use")
  // Changing the name from "web" fires nameChanged; setting an equal value would fire nothing.
  direct.presentation.name = "web server"
  printRows("after the port events", state)

  // single() throws unless the direct-port list holds exactly one row.
  val row = state.directForwardPorts.single().asLineInTable(lifetime, setOf(PortForwardingBackendControlCenterColumns.TARGET_PORT_VALUE))
  (row.single() as BeTextBox).edit("70000")
  println("-- validation of 70000: $row")
  // Any listener added to the manager through addListener with this lifetime is removed here.
  lifetime.terminate()
}
