// Stand-in for the IDE host (not the real platform): only the members this plug-in calls.
package com.jetbrains.ide.model.uiautomation

import com.intellij.ui.SimpleTextAttributes
import com.jetbrains.rd.ui.bedsl.dsl.util.ValidationCheckResult
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import javax.swing.Icon

/** A plain control tree; toString shows what the client would draw. */
open class BeControl {
  val enabled: IProperty<Boolean> = Property(true)
  val tooltip: IProperty<String?> = Property(null)
}

class RichText(val text: String, val attributes: SimpleTextAttributes)

class BeLabel(val text: String) : BeControl() { override fun toString() = text }
class BeRichText(val richText: RichText) : BeControl() { override fun toString() = richText.text }
class BeIcon(val icon: IPropertyView<Icon>) : BeControl() { override fun toString() = "(${icon.value})" }

class BeLink(val text: String, val url: String?, val action: (() -> Unit)?) : BeControl() {
  fun click() { action?.invoke() }
  override fun toString() = if (url != null) "$text <$url>" else "$text <action>"
}

class BeGrid : BeControl() {
  val elements = ArrayList<BeControl>()
  override fun toString() = elements.joinToString(" ")
}

enum class ValidationStates { validationPassed, validationWarning, validationError }

class BeValidationResult(val state: ValidationStates, val message: String?)

/** A text box bound to a property; the rules run when the client edits the text. */
class BeTextBox(val text: IProperty<String>) : BeControl() {
  val validationResult: IProperty<BeValidationResult> = Property(BeValidationResult(ValidationStates.validationPassed, null))
  val rules = ArrayList<(String) -> ValidationCheckResult>()

  fun edit(newText: String) {
    text.set(newText)
    val failed = rules.map { it(newText) }.firstOrNull { it.states != ValidationStates.validationPassed }
    validationResult.set(BeValidationResult(failed?.states ?: ValidationStates.validationPassed, failed?.message))
  }

  override fun toString() = "[${text.value}]" + (validationResult.value.message?.let { " !$it" } ?: "")
}
