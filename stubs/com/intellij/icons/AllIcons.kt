// Stand-in for the IDE host (not the real platform): only the members this plug-in calls.
package com.intellij.icons

import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

class NamedIcon(private val name: String) : Icon {
  override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) {}
  override fun getIconWidth() = 16
  override fun getIconHeight() = 16
  override fun toString() = name
}

object AllIcons {
  object General {
    val BalloonError: Icon = NamedIcon("error")
    val BalloonInformation: Icon = NamedIcon("pending")
    val InspectionsOK: Icon = NamedIcon("ok")
  }
}
