// Stand-in for the IDE host (not the real platform): only the members this plug-in calls.
package com.intellij.ide.actions

import com.intellij.openapi.options.ConfigurableGroup
import com.intellij.openapi.project.Project

object ShowSettingsUtilImpl {
  fun getConfigurableGroups(project: Project, withIdeSettings: Boolean): Array<ConfigurableGroup> =
    listOfNotNull(ConfigurableGroup("Project settings"), if (withIdeSettings) ConfigurableGroup("IDE settings") else null).toTypedArray()
}
