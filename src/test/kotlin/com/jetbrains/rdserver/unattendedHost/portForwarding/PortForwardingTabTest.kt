/*
 * Tests the port forwarding tab against a controller session registered for each test. The tests
 * cover which ports the tab state lists and how it groups them, and how port events reach a row's
 * properties and cells. They also cover how each row kind lays out target and counterpart, and how
 * the port text boxes are validated. Each test forwards ports through the session's manager,
 * builds the state and reads rows back. The lifetime and session are torn down after each test.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding

import com.intellij.icons.AllIcons
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientSessionsManager
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeLink
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.getProtocol
import com.jetbrains.codeWithMe.model.portForwardingModel
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingBackendControlCenterColumns
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingBackendControlCenterColumns.COUNTERPART_PORT_VALUE
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingBackendControlCenterColumns.TARGET_PORT_VALUE
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingStatus
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.createPortForwardingTabState
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedPortUiData
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PortForwardingTabTest {
  /**
   * JUnit makes a new instance per test, so each test gets its own lifetime, session and manager.
   */
  private val lifetime = LifetimeDefinition()
  private val session = ClientAppSession("client", isController = true).also { ClientSessionsManager.register(it) }
  private val manager = PerClientPortForwardingManager.getInstance(session)
  private val allColumns = PortForwardingBackendControlCenterColumns.entries.toSet()

  @AfterEach
  fun end() {
    // The lifetime ends first, so listeners and rows are detached before the session is
    // unregistered.
    lifetime.terminate()
    ClientSessionsManager.unregister(session)
  }

  /**
   * userPort = false with TCP forwarding makes a port that the tab leaves out.
   */
  private fun forward(configuration: PortConfiguration, port: Int, name: String, userPort: Boolean = true) =
    manager.forwardPort(ForwardedPort(configuration, port, userPort).apply { presentation.name = name })

  /**
   * No columns means all seven.
   */
  private fun ForwardedPortUiData.row(vararg columns: PortForwardingBackendControlCenterColumns) =
    asLineInTable(lifetime, if (columns.isEmpty()) allColumns else columns.toSet())

  @Test
  fun `tab state lists the session's user ports by kind and follows additions and removals`() {
    forward(PortConfiguration.PerClientTcpForwarding, 8080, "web")
    forward(PortConfiguration.PerClientTcpForwarding, 6000, "internal", userPort = false)
    // Built after 8080 and 6000 exist, so 3000 and 9000 arrive through the listener.
    val state = createPortForwardingTabState(lifetime, session)
    val reversed = forward(PortConfiguration.PerClientReversedTcpForwarding, 3000, "api")
    forward(PortConfiguration.UrlExposure("https://x.test"), 9000, "app")

    // Rows come grouped by kind, reverse before direct before exposed, not in forwarding order.
    // Port 6000 is absent.
    assertEquals(listOf("api", "web", "app"), state.allForwardedPorts.map { it.name })
    assertEquals(listOf(1, 1, 1), state.allListsForForwardedPorts.map { it.size })
    manager.removePort(reversed)
    assertEquals(listOf("web", "app"), state.allForwardedPorts.map { it.name })
    // Indexes follow allForwardedPorts: after the removal index 1 is app, and an index past the
    // end gives null.
    assertEquals("app", state.removeForwardedPortAt(1)!!.name)
    assertNull(state.removeForwardedPortAt(5))
    assertEquals(listOf("web"), state.allForwardedPorts.map { it.name })
  }

  @Test
  fun `updater carries each port event into its row`() {
    val direct = forward(PortConfiguration.PerClientTcpForwarding, 8080, "web")
    val exposed = forward(PortConfiguration.UrlExposure("https://old.test"), 9000, "app")
    val state = createPortForwardingTabState(lifetime, session)
    val row = state.directForwardPorts.single()
    // The cells are built once. The assertions below show these same controls updating in place.
    val cells = row.row()

    direct.presentation.name = "web server"
    direct.presentation.description = "dev server"
    direct.presentation.tooltip = "custom tooltip"
    assertEquals(listOf("web server", "dev server", "custom tooltip"),
                 listOf(row.nameProperty.value, row.descriptionProperty.value, row.tooltipProperty.value))

    // Assigned makes the status Success, and the counterpart cell shows 18080 with a link to
    // localhost:8080.
    direct.state = ServerSocketPortState.Assigned(18080)
    assertEquals(PortForwardingStatus.Success, row.statusProperty.status.value)
    assertEquals("18080 <http://localhost:8080>", cells[6].toString())
    direct.presentation.icon = AllIcons.General.BalloonError
    // A new presentation icon shows in the status cell.
    assertEquals("(error)", cells[0].toString())

    // Going read-only clears the tooltip and disables the name box.
    direct.becomeReadOnly(null)
    assertTrue(row.isReadOnlyProperty.value)
    assertNull(row.tooltipProperty.value)
    assertEquals(false, (cells[1] as BeTextBox).enabled.value)

    direct.state = ServerSocketPortState.FailedToAssign("in use")
    assertEquals(PortForwardingStatus.Error("in use"), row.statusProperty.status.value)
    // A failed assignment shows a fixed text in the counterpart cell. The reason goes to the
    // status.
    assertEquals("The port could not be used", cells[6].toString())

    exposed.exposeAt("https://new.test")
    // Moving the exposure changes the URL in the existing exposed row.
    assertEquals("https://new.test", state.exposedPorts.single().counterpartPortValueProperty.value)
  }

  @Test
  fun `rows of each kind show target and counterpart in their columns`() {
    val reversed = forward(PortConfiguration.PerClientReversedTcpForwarding, 3000, "api")
    forward(PortConfiguration.UrlExposure("https://x.test"), 9000, "app")
    val state = createPortForwardingTabState(lifetime, session)

    val reversedRow = state.reverseForwardPorts.single()
    val cells = reversedRow.row()
    // A pending reverse row shows client port 3000 as target and an empty arrow cell. Its host
    // port stays empty until one is assigned.
    assertEquals("(pending) | [api] | Client port | [3000] |  | host port | []", cells.joinToString(" | "))
    reversed.state = ServerSocketPortState.Assigned(13000)
    assertEquals("[13000]", cells[6].toString())
    val opened = mutableListOf<String>()
    // Collects every URL fired on openUrlInBrowser.
    session.getProtocol().portForwardingModel.openUrlInBrowser.advise(lifetime) { opened.add(it) }
    ((cells[3] as BeGrid).elements.single() as BeLink).click()
    // The link in the target grid opens localhost at client port 3000.
    assertEquals(listOf("http://localhost:3000"), opened)
    assertEquals(3000 to 13000, reversedRow.getPortToForwardOrNull() to reversedRow.getPreferedServerSocketPortNumberOrNull())

    val exposedRow = state.exposedPorts.single()
    // An exposed row shows host port 9000 as target, and its URL with a link as counterpart.
    assertEquals("(pending) | [app] | Host port | [9000] |  | url | https://x.test <https://x.test>",
                 exposedRow.row().joinToString(" | "))
    assertEquals(9000 to null, exposedRow.getPortToForwardOrNull() to exposedRow.getPreferedServerSocketPortNumberOrNull())
    assertTrue(exposedRow.isReadOnly)
  }

  @Test
  fun `port texts are validated against numbers, the valid range and ports already forwarded`() {
    val direct = forward(PortConfiguration.PerClientTcpForwarding, 8080, "web")
    direct.state = ServerSocketPortState.Assigned(18080)
    forward(PortConfiguration.PerClientReversedTcpForwarding, 3000, "api")
    val state = createPortForwardingTabState(lifetime, session)
    val row = state.reverseForwardPorts.single()
    // On a reverse row the host port box is the counterpart cell, and the client port box sits
    // inside the target grid.
    val remote = row.row(COUNTERPART_PORT_VALUE).single() as BeTextBox
    val local = (row.row(TARGET_PORT_VALUE).single() as BeGrid).elements.single() as BeTextBox

    // 8080 is the direct port's host side and 18080 its assigned client side, so each is already
    // taken on that side. An empty client port text is accepted.
    val cases = listOf(remote to "abc" to "Port is not a number", remote to "0" to "Port 0 is outside of 1..65535",
                       remote to "8080" to "This remote port is already forwarded", remote to "8081" to null,
                       local to "" to null, local to "x" to "Port is not a number",
                       local to "18080" to "This local port is already forwarded", local to "3001" to null)
    for ((input, message) in cases) {
      val (box, text) = input
      box.edit(text)
      assertEquals(message, box.validationResult.value.message, text)
      // hasError follows whether the edited box has a message.
      assertEquals(message != null, row.hasError.valueOrNull, text)
    }
    remote.edit("abc")
    local.edit("3002")
    // So hasError covers both boxes, not just the last one edited.
    assertEquals(true, row.hasError.valueOrNull, "a valid local port keeps the remote port's error")
  }
}
