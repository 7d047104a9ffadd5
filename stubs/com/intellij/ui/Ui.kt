// Stand-in for the IDE host (not the real platform): only the members this plug-in calls.
package com.intellij.ui

import com.intellij.openapi.application.PathManager
import java.nio.file.Files

class SimpleTextAttributes(val style: Int, val colorName: String) {
  companion object { val GRAY_ATTRIBUTES = SimpleTextAttributes(0, "gray") }
}

/** The new UI choice, kept in the config directory's early-access-registry.txt. */
object ExperimentalUI {
  private const val KEY = "ide.experimental.ui="
  private val file get() = PathManager.getConfigDir().resolve("early-access-registry.txt")

  fun isNewUI(): Boolean = NewUiValue.override
    ?: (Files.exists(file) && Files.readAllLines(file).any { it == KEY + "true" })

  fun setNewUI(value: Boolean) {
    Files.createDirectories(file.parent)
    Files.write(file, listOf(KEY + value))
  }
}

object NewUiValue {
  @Volatile var override: Boolean? = null
  fun overrideNewUiForOneRemDevSession(value: Boolean) { override = value }
}

object IconManager {
  @Volatile var isActivated = false
  fun activate(loader: Any?) { isActivated = true }
}
