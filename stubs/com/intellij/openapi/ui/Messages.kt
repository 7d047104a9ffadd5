// Stand-in for the IDE host (not the real platform): only the members this plug-in calls.
package com.intellij.openapi.ui

import com.intellij.openapi.ui.messages.MessagesService

object Messages {
  fun showErrorDialog(message: String, title: String) {
    MessagesService.getInstance().showMessageDialog(null, message, title, arrayOf("OK"), null, null)
  }
}
