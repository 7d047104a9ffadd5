// Stand-in for the IDE host (not the real platform): only the members this plug-in calls.
package com.intellij.platform.diagnostic.telemetry

import io.opentelemetry.api.GlobalOpenTelemetry
import io.opentelemetry.api.trace.Tracer

class Scope(val name: String)

object TelemetryManager {
  fun getTracer(scope: Scope): Tracer = GlobalOpenTelemetry.getTracer(scope.name)
}
