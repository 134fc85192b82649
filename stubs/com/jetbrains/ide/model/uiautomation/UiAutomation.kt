// Stand-in for the host platform's UI model: the controls a client renders.
package com.jetbrains.ide.model.uiautomation

import com.intellij.ui.SimpleTextAttributes
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableList
import javax.swing.Icon

class BeMargin(val left: Int, val top: Int, val right: Int, val bottom: Int)

open class BeControl {
  val enabled: IProperty<Boolean> = Property(true)
  val tooltip: IProperty<String?> = Property(null)
  var margin: BeMargin? = null
}

class BeGrid : BeControl() {
  val items: ViewableList<BeControl> = ViewableList()
}

/** A link that opens [url], or runs [action]. */
class BeLink(val text: String, val url: String? = null, val action: (() -> Unit)? = null) : BeControl()

enum class ValidationStates { validationPassed, validationError }

class ValidationResult(val state: ValidationStates, val message: String?)

class BeTextBox(val text: IProperty<String>) : BeControl() {
  val validationResult: IProperty<ValidationResult> = Property(ValidationResult(ValidationStates.validationPassed, null))
}

class BeLabel(val text: String) : BeControl()

class RichText(val text: String, val attributes: SimpleTextAttributes)

class BeRichText(val text: RichText) : BeControl()

class BeIcon(val icon: IPropertyView<Icon?>) : BeControl()
