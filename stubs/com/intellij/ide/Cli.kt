// Stand-in for the IDE host (not the real platform): only the members this plug-in calls.
package com.intellij.ide

import com.intellij.openapi.application.ApplicationStarter
import com.intellij.openapi.project.ProjectManager
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

data class CliResult(val exitCode: Int, val message: String?) {
  companion object { @JvmField val OK = CliResult(0, null) }
}

interface AppLifecycleListener {
  fun appFrameCreated(commandLineArgs: List<String>) {}
}

/** The appStarter registrations of META-INF/plugin.xml: id to implementation class. */
private val starterClasses: Map<String, String> by lazy {
  val registry = LinkedHashMap<String, String>()
  for (url in CliResult::class.java.classLoader.getResources("META-INF/plugin.xml")) {
    val nodes = url.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }
      .getElementsByTagName("appStarter")
    for (i in 0 until nodes.length) {
      val node = nodes.item(i) as org.w3c.dom.Element
      registry[node.getAttribute("id")] = node.getAttribute("implementation")
    }
  }
  registry
}

fun findStarter(key: String): ApplicationStarter? =
  starterClasses[key]?.let { Class.forName(it).getDeclaredConstructor().newInstance() as ApplicationStarter }

fun getCommandNameFromExtension(starter: ApplicationStarter): String? =
  starterClasses.entries.firstOrNull { it.value == starter.javaClass.name }?.key

class CommandLineProcessorResult(val future: Deferred<CliResult>)

object CommandLineProcessor {
  /** A starter named by args[0] that can process it gets the line; else a path is opened as a project. */
  fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CommandLineProcessorResult =
    CommandLineProcessorResult(CoroutineScope(Dispatchers.Default).async {
      val starter = args.firstOrNull()?.let { findStarter(it) }
      when {
        starter != null && starter.canProcessExternalCommandLine() -> starter.processExternalCommandLine(args, currentDirectory)
        starter == null && args.isNotEmpty() -> { ProjectManager.getInstance().loadAndOpenProject(args[0]); CliResult.OK }
        else -> CliResult(1, "Cannot process: $args")
      }
    })
}
