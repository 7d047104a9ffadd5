/*
 * Wraps another application starter for an unattended host: it drops the first argument, passes
 * the rest through UnattendedStarterUtil.stripRemoteDevArguments, and lets the new first argument
 * pick the delegate via findStarter, falling back to IdeStarter. premain and start each run
 * UnattendedStarterUtil setup first, then forward the cleaned arguments to the delegate. start
 * also runs the beforeDelegatingInStart hook before delegating. External command lines are cleaned
 * the same way and handed to CommandLineProcessor.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import com.intellij.ide.CommandLineProcessor
import com.intellij.ide.findStarter
import com.intellij.idea.IdeStarter
import com.intellij.openapi.application.ApplicationStarter
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.ModernApplicationStarter
import com.intellij.openapi.application.asContextElement
import com.jetbrains.rdserver.ports.DefaultPorts
import com.jetbrains.rdserver.ports.HostPort
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.EmptyCoroutineContext

open class UnattendedHostUniversalStarter : ModernApplicationStarter() {
  /**
   * For example, ["cmd", "x", "y"] becomes whatever stripRemoteDevArguments returns for ["x",
   * "y"].
   */
  private fun getCleanedArguments(args: List<String>): List<String> {
    return UnattendedStarterUtil.stripRemoteDevArguments(args.drop(1)).toList()
  }

  /**
   * An empty list or a first argument that findStarter does not resolve yields a new IdeStarter.
   */
  private fun getDelegateStarter(args: List<String>): ApplicationStarter {
    val starterChoice = args.getOrNull(0)
    starterChoice?.let { findStarter(it) }?.let { return it }

    return IdeStarter()
  }

  open val defaultPort: HostPort = DefaultPorts.UNATTENDED_HOST
  override val isHeadless: Boolean = false

  override fun premain(args: List<String>) {
    UnattendedStarterUtil.premain()

    val argumentsToProxy = getCleanedArguments(args)
    getDelegateStarter(argumentsToProxy).premain(argumentsToProxy)
  }

  /**
   * Hook for subclasses, called with the cleaned arguments just before the delegate is chosen;
   * does nothing by default.
   */
  open suspend fun beforeDelegatingInStart(args: List<String>) {}

  override suspend fun start(args: List<String>) {
    // Receives the arguments without their first element but before stripRemoteDevArguments is
    // applied.
    UnattendedStarterUtil.start(defaultPort, args.drop(1))
    val argumentsToProxy = getCleanedArguments(args)

    beforeDelegatingInStart(argumentsToProxy)
    val delegateStarter = getDelegateStarter(argumentsToProxy)

    // A modern starter runs in the caller's coroutine context; any other starter runs its main in
    // a context chosen from requiredModality below.
    if (delegateStarter is ModernApplicationStarter) {
      delegateStarter.start(argumentsToProxy)
      return
    }

    val context = when (delegateStarter.requiredModality) {
      // any modality
      2 -> Dispatchers.EDT + ModalityState.any().asContextElement()
      // not on the EDT
      3 -> EmptyCoroutineContext
      else -> Dispatchers.EDT
    }

    withContext(context) { delegateStarter.main(argumentsToProxy) }
  }

  override fun canProcessExternalCommandLine(): Boolean = true

  override suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult {
    val argumentsToProxy = getCleanedArguments(args)

    // Suspends until the processor's future completes and returns its result.
    return CommandLineProcessor.processExternalCommandLine(argumentsToProxy, currentDirectory).future.await()
  }
}
