// Stand-in for the IDE host (not the real platform): only the members this plug-in calls.
@file:JvmName("Main")

package com.intellij.idea

import com.intellij.ide.CommandLineProcessor
import com.intellij.ide.findStarter
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModernApplicationStarter
import com.intellij.util.application
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlin.system.exitProcess

/**
 * The host's launcher: runs the starter registered in plugin.xml under args[0] (premain, then start or main),
 * then forwards each line of standard input as an external command line and prints the result, until exit.
 */
fun main(args: Array<String>) {
  val arguments = args.toList()
  val starter = arguments.firstOrNull()?.let { findStarter(it) }
                ?: run { System.err.println("Unknown starter: ${arguments.firstOrNull()}"); exitProcess(1) }
  // A failed start aborts the host with status 1.
  fun abort(e: Exception): Nothing { System.err.println(e.message); exitProcess(1) }
  try { starter.premain(arguments) } catch (e: Exception) { abort(e) }
  runBlocking {
    launch {
      try {
        if (starter is ModernApplicationStarter) starter.start(arguments)
        else withContext(Dispatchers.EDT) { starter.main(arguments) }
      } catch (e: Exception) { abort(e) }
    }
    launch(Dispatchers.IO) {
      while (!application.exited.isCompleted) {
        val line = readlnOrNull() ?: break
        if (line.isBlank()) continue
        try { println(CommandLineProcessor.processExternalCommandLine(line.trim().split(Regex("\\s+")), null).future.await()) }
        catch (e: Exception) { System.err.println(e.message) }
      }
    }
    application.exited.await()
    exitProcess(0)
  }
}
