// Stand-in for the IDE host (not the real platform): only the members this plug-in calls.
package com.intellij.platform.diagnostic.telemetry.impl

import io.opentelemetry.api.GlobalOpenTelemetry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

suspend fun <T> span(name: String, action: suspend CoroutineScope.() -> T): T {
  val span = GlobalOpenTelemetry.getTracer("platform").spanBuilder(name).startSpan()
  try { return coroutineScope(action) } finally { span.end() }
}
