// Stand-in for the IDE host (not the real platform): only the members this plug-in calls.
package com.intellij

import java.text.MessageFormat
import java.util.ResourceBundle

open class DynamicBundle(private val path: String) {
  fun message(key: String, vararg params: Any?): String =
    MessageFormat.format(ResourceBundle.getBundle(path).getString(key), *params)
}

object CommonBundle : DynamicBundle("messages.CommonBundle")
