// Stand-in for the IDE host (not the real platform): only the members this plug-in calls.
package com.intellij.openapi.progress

import com.intellij.openapi.diagnostic.ControlFlowException

class ProcessCanceledException : RuntimeException(), ControlFlowException
