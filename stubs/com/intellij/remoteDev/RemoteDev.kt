// Stand-in for the IDE host (not the real platform): only the members this plug-in calls.
package com.intellij.remoteDev.tracing

import com.intellij.platform.diagnostic.telemetry.Scope

val RDCT = Scope("rdct")
