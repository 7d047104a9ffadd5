// Stand-in for the IDE host (not the real platform): only the members this plug-in calls.
package com.intellij.openapi.rd.util

import com.intellij.openapi.application.Application
import com.jetbrains.rd.util.lifetime.Lifetime

val Application.lifetime: Lifetime get() = this.lifetime
