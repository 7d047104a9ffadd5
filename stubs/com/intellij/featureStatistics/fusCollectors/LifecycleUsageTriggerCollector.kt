// Stand-in for the IDE host (not the real platform): only the members this plug-in calls.
package com.intellij.featureStatistics.fusCollectors

/** Usage statistics are not collected by the stand-in. */
object LifecycleUsageTriggerCollector {
  fun onIdeStart() {}
}
