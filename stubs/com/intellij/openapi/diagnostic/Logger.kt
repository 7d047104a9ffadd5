// Stand-in for the IDE host (not the real platform): only the members this plug-in calls.
package com.intellij.openapi.diagnostic

/** Writes to standard error; debug and trace only with -Didea.log.debug=true. */
class Logger private constructor(private val category: String) {
  val isDebugEnabled: Boolean get() = System.getProperty("idea.log.debug") == "true"
  fun info(message: String) = log("INFO", message)
  fun warn(message: String) = log("WARN", message)
  fun error(message: String, t: Throwable? = null) = log("ERROR", message + (t?.let { ": $it" } ?: ""))
  fun debug(message: String) { if (isDebugEnabled) log("DEBUG", message) }
  fun trace(message: String) { if (isDebugEnabled) log("TRACE", message) }
  private fun log(level: String, message: String) = System.err.println("$level - $category - $message")

  companion object {
    fun getInstance(category: Class<*>) = Logger(category.simpleName)
  }
}

interface ControlFlowException
