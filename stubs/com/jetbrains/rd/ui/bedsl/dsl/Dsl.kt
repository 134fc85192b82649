// Stand-in for the host platform's UI DSL: controls, their layout and their validation.
package com.jetbrains.rd.ui.bedsl.dsl

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeIcon
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeMargin
import com.jetbrains.ide.model.uiautomation.BeRichText
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.ide.model.uiautomation.RichText
import com.jetbrains.ide.model.uiautomation.ValidationResult
import com.jetbrains.rd.ui.bedsl.dsl.util.ValidationCheckResult
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.IPropertyView
import javax.swing.Icon

fun horizontalGrid(init: BeGrid.() -> Unit): BeGrid = BeGrid().apply(init)

/** Makes [element] the grid's only element. */
fun BeGrid.setElement(element: BeControl) {
  items.clear()
  items.add(element)
}

fun Lifetime.icon(icon: IPropertyView<Icon?>): BeIcon = BeIcon(icon)

fun label(text: String): BeLabel = BeLabel(text)

fun richText(text: RichText): BeRichText = BeRichText(text)

fun textBox(text: IProperty<String>, lifetime: Lifetime): BeTextBox = BeTextBox(text)

fun <T : BeControl> T.withMargin(margin: BeMargin): T = apply { this.margin = margin }

/** Checks the text with [rule] now and on each change, and shows the result. */
fun BeTextBox.withValidationRule(lifetime: Lifetime, rule: (String) -> ValidationCheckResult): BeTextBox = apply {
  text.advise(lifetime) { value ->
    val result = rule(value)
    validationResult.set(ValidationResult(result.validationState, result.message))
  }
}
