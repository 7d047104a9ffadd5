/*
 * Both start and external command lines run the dialog block on the UI dispatcher. The block is
 * given the requested dialog name and this starter.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModernApplicationStarter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Shows the dialog named by the second argument: `remoteDevShowDialog <name>`. */
class ShowDialogStarter : ModernApplicationStarter() {
  override suspend fun start(args: List<String>) {
    // The returned CliResult is discarded here.
    processExternalCommandLine(args, null)
  }

  override fun canProcessExternalCommandLine(): Boolean = true

  override suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult =
    withContext(Dispatchers.EDT, ShowDialogStarterProcessExternalCommandLine2(args.getOrNull(1), this))

  fun invokeAction(actionId: String) {
    // An unknown id throws IllegalStateException instead of doing nothing.
    val action = ActionManager.getInstance().getAction(actionId) ?: throw IllegalStateException("No action $actionId")
    action.actionPerformed()
  }
}
