// Stand-in for the IDE host (not the real platform): only the members this plug-in calls.
package com.jetbrains.rd.ui.bedsl.dsl

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeIcon
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeRichText
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.ide.model.uiautomation.RichText
import com.jetbrains.rd.ui.bedsl.dsl.util.BeMargin
import com.jetbrains.rd.ui.bedsl.dsl.util.ValidationCheckResult
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.IPropertyView
import javax.swing.Icon

fun horizontalGrid(init: BeGrid.() -> Unit) = BeGrid().apply(init)
fun icon(lifetime: Lifetime, icon: IPropertyView<Icon>) = BeIcon(icon)
fun label(text: String) = BeLabel(text)
fun richText(text: RichText) = BeRichText(text)
fun textBox(text: IProperty<String>, lifetime: Lifetime) = BeTextBox(text)
/**
 * The margin argument is ignored in this stub, which hands back the control unchanged, unlike the
 * bedsl helper, which applies the margin to the control.
 */
fun <T : BeControl> withMargin(control: T, margin: BeMargin): T = control

fun BeGrid.setElement(control: BeControl) {
  elements.clear()
  elements.add(control)
}

fun BeTextBox.withValidationRule(lifetime: Lifetime, rule: (String) -> ValidationCheckResult): BeTextBox = apply {
  rules.add(rule)
  lifetime.onTermination { rules.remove(rule) }
}
