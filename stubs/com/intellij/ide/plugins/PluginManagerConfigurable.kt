// Stand-in for the IDE host (not the real platform): only the members this plug-in calls.
package com.intellij.ide.plugins

import com.intellij.openapi.options.Configurable

class PluginManagerConfigurable : Configurable {
  override val displayName: String get() = "Plugins"
}
