// Stand-in for the IDE host (not the real platform): only the members this plug-in calls.
package com.intellij.openapi.actionSystem

/** Actions print their id when performed. */
class AnAction(val id: String) {
  fun actionPerformed() = println("[Action] $id")
}

class ActionManager {
  fun getAction(id: String): AnAction? = if (id.isBlank()) null else AnAction(id)

  companion object {
    private val instance = ActionManager()
    fun getInstance() = instance
  }
}
