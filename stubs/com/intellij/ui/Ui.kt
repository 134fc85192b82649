// Stand-in for the host platform's UI settings: the new-UI switch, icon loading and text attributes.
package com.intellij.ui

import java.awt.Color

object NewUiValue {
  /** The stored choice, and the one for this session only. */
  @Volatile
  internal var stored: Boolean = true

  @Volatile
  private var sessionOverride: Boolean? = null

  fun isEnabled(): Boolean = sessionOverride ?: stored

  fun overrideNewUiForOneRemDevSession(value: Boolean) {
    sessionOverride = value
  }
}

object ExperimentalUI {
  @JvmStatic
  fun isNewUI(): Boolean = NewUiValue.isEnabled()

  /** Stores the choice for the next starts. */
  @JvmStatic
  fun setNewUI(value: Boolean) {
    NewUiValue.stored = value
  }
}

object IconManager {
  fun activate(loader: Any?) {}
}

class SimpleTextAttributes(val fgColor: Color?) {
  companion object {
    @JvmField
    val GRAY_ATTRIBUTES: SimpleTextAttributes = SimpleTextAttributes(Color.GRAY)
  }
}
