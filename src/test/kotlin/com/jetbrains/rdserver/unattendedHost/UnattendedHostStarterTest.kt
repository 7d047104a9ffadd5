/*
 * Tests the unattended host starters and helpers against a fresh Application. The tests cover
 * argument parsing and help, the bound port and printed join links, restart arguments, the new UI
 * default and the custom install path. They also cover the universal and show-dialog starters and
 * the port and flag rules. Console output is captured by swapping System.out. Work queued on the
 * UI thread is drained with an empty invokeAndWait before its effects are checked.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import com.intellij.ide.CommandLineProcessor
import com.intellij.ide.findStarter
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.ui.ExperimentalUI
import com.intellij.ui.NewUiValue
import com.intellij.util.Restarter
import com.jetbrains.rdserver.lux.services.LuxHostService
import com.jetbrains.rdserver.ports.FixedPortSpec
import com.jetbrains.rdserver.ports.HostPort
import com.jetbrains.rdserver.registry.ServiceRegistry
import com.jetbrains.rdserver.unattendedHost.connection.UnattendedModeManagerImpl
import com.jetbrains.rdserver.unattendedHost.connection.UnattendedModeManagerImpl.Companion.toBooleanWithNumerics
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.net.BindException
import java.net.InetAddress
import java.net.Socket
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class UnattendedHostStarterTest {
  @TempDir lateinit var tempDir: Path

  /**
   * Each test gets a new Application, so each test checks its own exited state.
   */
  @BeforeEach
  fun newApplication() = ApplicationManager.setApplication(Application())

  /**
   * The PrintStream autoflushes into the buffer, and runBlocking lets suspend starters be called.
   * The finally block restores System.out even when the action throws.
   */
  private fun captureOut(action: suspend () -> Unit): String {
    val buffer = ByteArrayOutputStream()
    val original = System.out
    System.setOut(PrintStream(buffer, true))
    try { runBlocking { action() } } finally { System.setOut(original) }
    return buffer.toString()
  }

  /**
   * Waits on an empty task, so anything queued on the UI thread before it has already run.
   */
  private fun flushUiThread() = ApplicationManager.getApplication().invokeAndWait {}

  @Test
  fun `host binds the port, prints the pid and links and opens the project`() {
    val project = Files.createDirectories(tempDir.resolve("project")).toString()
    // Passes port 0, the SSH host and user, and the project path. No SSH port and no project link
    // are given.
    val args = listOf("remoteDevHost", "--port", "0", "--sshLinkHost", "host.test", "--sshLinkUser", "dev", project)
    val starter = findStarter("remoteDevHost")!! as UnattendedHostStarter
    val out = captureOut { starter.premain(args); starter.start(args) }

    // initUnattendedMode returns the details of its first call, so FixedPortSpec(1) is never
    // bound. This only reads the port the starter got.
    val port = UnattendedModeManagerImpl.getInstance().initUnattendedMode(null, FixedPortSpec(1)).address.second
    Socket(InetAddress.getLoopbackAddress(), port).close()
    val link = UnattendedModeManagerImpl.getInstance().remoteDevDirectLink()!!
    assertTrue(out.contains("Process ID: ${ProcessHandle.current().pid()}"), out)
    assertTrue(out.contains("Join link: $link"), out)
    // Without --sshLinkPort a note is printed, and the HTTP link carries port 22.
    assertTrue(out.contains("SSH link port not specified"), out)
    assertTrue(ServiceRegistry.instance.cwmLobbyService.httpLink!!.contains("host=host.test&port=22&user=dev"))
    assertTrue(out.contains("[Trusted projects]"), out)
    assertEquals("true", System.getProperty("idea.trust.all.projects"))
    // The restart arguments keep only the listen option, dropping the SSH options and the project
    // path.
    assertEquals(listOf("remoteDevHost", "--port", "0"), Restarter.mainAppArgs)
    val opened = ProjectManager.getInstance().openProjects.single()
    assertEquals(project, opened.basePath)
    // There is no second positional argument, so no project link is stored on the project.
    assertNull(opened.getUserData(UnattendedModeManagerImpl.UNATTENDED_HOST_PROJECT_LINK_KEY))
  }

  @Test
  fun `host without a project waits for a client and builds no join links`() {
    val out = captureOut {
      assertEquals(CliResult.OK, UnattendedHostStarter().processExternalCommandLine(listOf("remoteDevHost"), null))
    }
    // Drains the UI thread before checking the effects the start queued there.
    flushUiThread()
    assertFalse(out.contains("HTTP link"), out)
    assertTrue(LuxHostService.instance.isWelcomeFramePostponed)
    assertTrue(ProjectManager.getInstance().openProjects.isEmpty())
  }

  @Test
  fun `help and bad options print the usage and fail, too many arguments throw`() {
    // Both cases return exit code 1 with their message. Both also print usage that includes the
    // sshLinkHost option.
    for ((args, message) in listOf(listOf("remoteDevHost", "--help") to "Usage of the unattended host:",
                                   listOf("remoteDevHost", "--port") to "Failed to parse the command line")) {
      val out = captureOut { assertEquals(CliResult(1, message), UnattendedHostStarter().processExternalCommandLine(args, null)) }
      assertTrue(out.contains("--sshLinkHost <host>"), out)
    }
    // Three positional arguments are more than a project path and a project link.
    assertThrows(IllegalStateException::class.java) {
      runBlocking { UnattendedHostStarter().processExternalCommandLine(listOf("remoteDevHost", "a", "b", "c"), null) }
    }
  }

  @Test
  fun `a start that fails prints its message and exits the application`() {
    val out = captureOut { UnattendedHostStarter().start(listOf("remoteDevHost", "--help")) }
    // The message is expected last, after the usage text.
    assertTrue(out.trim().endsWith("Usage of the unattended host:"), out)
    flushUiThread()
    assertTrue(ApplicationManager.getApplication().exited.isCompleted)
  }

  @Test
  fun `new UI is chosen for a fresh config and stored at start`() = runBlocking {
    // Clears the override and the early-access registry file so the config looks fresh.
    NewUiValue.override = null
    Files.deleteIfExists(PathManager.getConfigDir().resolve("early-access-registry.txt"))
    UnattendedStarterUtil.premain()
    assertTrue(NewUiValue.override == true)
    UnattendedStarterUtil.start(HostPort(5990), emptyList())
    // With the override cleared, isNewUI can only be true through the value start stored.
    NewUiValue.override = null
    assertTrue(ExperimentalUI.isNewUI())
    assertTrue(UnattendedModeManagerImpl.getInstance().isUnattendedMode)
  }

  @Test
  fun `custom install path is created and linked, a bad one exits`() = runBlocking {
    // Neither directory exists yet, so checkPath must create both.
    val custom = tempDir.resolve("install/dist")
    System.setProperty(CustomInstallPathHelper.CUSTOM_INSTALL_PATH_PROPERTY, custom.toString())
    try {
      CustomInstallPathHelper.checkPath()
      val link = custom.resolve(Path.of(PathManager.getHomePath()).fileName)
      assertEquals(Path.of(PathManager.getHomePath()), Files.readSymbolicLink(link))
      // The link now exists, so this call must leave both the link and the application alone.
      CustomInstallPathHelper.checkPath()
      assertFalse(ApplicationManager.getApplication().exited.isCompleted)

      // A directory cannot be created under a regular file, so this call fails and must exit.
      System.setProperty(CustomInstallPathHelper.CUSTOM_INSTALL_PATH_PROPERTY, Files.createFile(tempDir.resolve("f")).resolve("d").toString())
      CustomInstallPathHelper.checkPath()
      assertTrue(ApplicationManager.getApplication().exited.isCompleted)
    }
    finally {
      // Cleared even on failure, so no other test sees the property.
      System.clearProperty(CustomInstallPathHelper.CUSTOM_INSTALL_PATH_PROPERTY)
    }
  }

  @Test
  fun `universal starter strips the host options and delegates`() {
    assertEquals(listOf("x", "--port", "2"),
                 UnattendedStarterUtil.stripRemoteDevArguments(listOf("-l", "127.0.0.1", "--port", "1", "x", "--port", "2")).toList())
    val out = captureOut {
      // The host options come first, followed by a whole show-dialog command line that the
      // universal starter runs.
      UnattendedHostUniversalStarter().start(listOf("remoteDevUniversal", "--port", "0", "remoteDevShowDialog", "version"))
      val result = UnattendedHostUniversalStarter().processExternalCommandLine(
        listOf("remoteDevUniversal", "-p", "0", "remoteDevShowDialog", "nothing"), null)
      assertEquals(CliResult(1, "Unknown dialog: nothing"), result)
    }
    assertTrue(out.contains("[Action] About"), out)
  }

  @Test
  fun `show dialog opens each named dialog and refuses an unknown one`() {
    val starter = findStarter("remoteDevShowDialog")!! as ShowDialogStarter
    // Maps each dialog name to the single line its dialog or action prints.
    val expected = mapOf("settings" to "[Settings] Default: Project settings, IDE settings", "plugins" to "[Plugins] Default",
                         "version" to "[Action] About", "check-updates" to "[Action] CheckForUpdate",
                         "invalidate-caches" to "[Action] InvalidateCaches")
    for ((name, line) in expected) {
      val out = captureOut { assertEquals(CliResult.OK, starter.processExternalCommandLine(listOf("remoteDevShowDialog", name), null)) }
      assertEquals(line, out.trim())
    }
    val out = captureOut { starter.start(listOf("remoteDevShowDialog")) }
    assertEquals("[Error] Unknown dialog: <none> [OK]", out.trim())
  }

  @Test
  fun `external command lines reach the registered starter`() = runBlocking {
    // Goes through CommandLineProcessor, which hands the command line to the starter registered as
    // remoteDevShowDialog.
    val result = CommandLineProcessor.processExternalCommandLine(listOf("remoteDevShowDialog", "bogus"), null).future.await()
    assertEquals(CliResult(1, "Unknown dialog: bogus"), result)
  }

  @Test
  fun `ports and flags follow their rules`() {
    // Port 0 lets the system pick a free port. HostPort starting at that taken port must move to a
    // higher one, while FixedPortSpec on it throws.
    HostPort(0).bind(InetAddress.getLoopbackAddress()).use { taken ->
      HostPort(taken.localPort).bind(InetAddress.getLoopbackAddress()).use { next -> assertTrue(next.localPort > taken.localPort) }
      assertThrows(BindException::class.java) { FixedPortSpec(taken.localPort).bind(InetAddress.getLoopbackAddress()) }
    }
    // Case is ignored. Any word other than true, false, 1 or 0, and null itself, gives null.
    assertEquals(listOf(true, true, false, false, null, null), listOf("true", "1", "FALSE", "0", "yes", null).map { it.toBooleanWithNumerics() })
  }
}
