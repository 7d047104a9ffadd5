// Stand-in for the IDE host (not the real platform): only the members this plug-in calls.
package com.intellij.openapi.ui.messages

import com.intellij.openapi.project.Project
import javax.swing.Icon

/** Dialogs print their title, message and options to standard output and answer the first option. */
class MessagesService {
  fun showMessageDialog(project: Project?, message: String?, title: String?, options: Array<String>, icon: Icon?,
                        doNotAskOption: Any?): Int {
    println("[$title] $message ${options.joinToString(prefix = "[", postfix = "]")}")
    return 0
  }

  companion object {
    private val instance = MessagesService()
    fun getInstance() = instance
  }
}
