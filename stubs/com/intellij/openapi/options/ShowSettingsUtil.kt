// Stand-in for the IDE host (not the real platform): only the members this plug-in calls.
package com.intellij.openapi.options

import com.intellij.openapi.project.Project

interface Configurable {
  val displayName: String
  fun disposeUIResources() {}
}

class ConfigurableGroup(val displayName: String)

/** Settings dialogs print what they show. */
open class ShowSettingsUtil {
  fun showSettingsDialog(project: Project, vararg groups: ConfigurableGroup) {
    println("[Settings] ${project.name}: ${groups.joinToString { it.displayName }}")
  }

  fun editConfigurable(project: Project, configurable: Configurable): Boolean {
    println("[${configurable.displayName}] ${project.name}")
    return true
  }

  companion object {
    private val instance = ShowSettingsUtil()
    fun getInstance() = instance
  }
}
