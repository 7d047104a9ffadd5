// Stand-in for the IDE host (not the real platform): only the members this plug-in calls.
package com.intellij.openapi.application

import com.intellij.ide.CliResult

interface ApplicationStarter {
  /** 1: on the EDT, 2: on the EDT in any modality, 3: not on the EDT. */
  val requiredModality: Int get() = 1
  fun premain(args: List<String>) {}
  fun main(args: List<String>) {}
  fun canProcessExternalCommandLine(): Boolean = false
  suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult =
    CliResult(1, "${args.firstOrNull()} cannot process a command line")
}

abstract class ModernApplicationStarter : ApplicationStarter {
  open val isHeadless: Boolean get() = true
  abstract suspend fun start(args: List<String>)
}
