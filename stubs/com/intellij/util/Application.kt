// Stand-in for the IDE host (not the real platform): only the members this plug-in calls.
package com.intellij.util

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager

val application: Application get() = ApplicationManager.getApplication()

object Restarter {
  @Volatile var mainAppArgs: List<String> = emptyList()
    private set
  @JvmName("storeMainAppArgs") fun setMainAppArgs(args: List<String>) { mainAppArgs = args }
}
