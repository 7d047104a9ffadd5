// Stand-in for the IDE host (not the real platform): only the members this plug-in calls.
package com.intellij.idea

import com.intellij.ide.AppLifecycleListener
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ModernApplicationStarter
import com.intellij.openapi.project.ProjectManager
import com.intellij.util.application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

open class IdeStarter : ModernApplicationStarter() {
  override val isHeadless: Boolean get() = false

  override suspend fun start(args: List<String>) = coroutineScope {
    openProjectIfNeeded(args, application, this, object : AppLifecycleListener {})
  }

  /** By default opens the first path found in [args]. */
  protected open suspend fun openProjectIfNeeded(args: List<String>, app: Application, coroutineScope: CoroutineScope,
                                                 publisher: AppLifecycleListener) {
    publisher.appFrameCreated(args)
    args.firstOrNull { !it.startsWith("-") }?.let { ProjectManager.getInstance().loadAndOpenProject(it) }
  }
}
