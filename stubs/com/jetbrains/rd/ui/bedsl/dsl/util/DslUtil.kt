// Stand-in for the host platform's UI DSL helpers: margins and the result of a validation rule.
package com.jetbrains.rd.ui.bedsl.dsl.util

import com.jetbrains.ide.model.uiautomation.BeMargin
import com.jetbrains.ide.model.uiautomation.ValidationStates

object BeMarginsBuilder {
  fun margin(left: Int, top: Int, right: Int, bottom: Int): BeMargin = BeMargin(left, top, right, bottom)
}

data class ValidationCheckResult(val message: String? = null, val validationState: ValidationStates)
