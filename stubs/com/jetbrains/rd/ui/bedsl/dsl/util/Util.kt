// Stand-in for the IDE host (not the real platform): only the members this plug-in calls.
package com.jetbrains.rd.ui.bedsl.dsl.util

import com.jetbrains.ide.model.uiautomation.ValidationStates

class ValidationCheckResult(val message: String? = null, val states: ValidationStates)

class BeMargin(val left: Int, val top: Int, val right: Int, val bottom: Int)

object BeMarginsBuilder {
  fun margin(left: Int, top: Int, right: Int, bottom: Int) = BeMargin(left, top, right, bottom)
}
