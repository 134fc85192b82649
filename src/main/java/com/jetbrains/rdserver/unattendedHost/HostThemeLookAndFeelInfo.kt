/*
 * Look-and-feel info for a UI theme that reports the given editor scheme's name as its scheme id,
 * or null without one.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.ui.UITheme
import com.intellij.ide.ui.laf.UIThemeLookAndFeelInfoImpl
import com.intellij.openapi.editor.colors.EditorColorsScheme

internal class HostThemeLookAndFeelInfo(uiTheme: UITheme, private val scheme: EditorColorsScheme?) : UIThemeLookAndFeelInfoImpl(uiTheme) {
  override fun getEditorSchemeId(): String? = scheme?.name
}
