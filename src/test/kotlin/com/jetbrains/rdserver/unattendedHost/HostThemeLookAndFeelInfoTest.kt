/*
 * Checks that a host theme's editor scheme id is the scheme's name, and is null when there is no
 * scheme.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.ui.UITheme
import com.intellij.openapi.editor.colors.EditorColorsScheme
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class HostThemeLookAndFeelInfoTest {
  private val theme = UITheme("Dark")

  @Test
  fun `editor scheme id is the scheme's name, null without a scheme`() {
    // A minimal scheme that supplies only a name.
    val scheme = object : EditorColorsScheme {
      override val name = "Dark Scheme"
    }
    assertEquals("Dark Scheme", HostThemeLookAndFeelInfo(theme, scheme).getEditorSchemeId())
    assertNull(HostThemeLookAndFeelInfo(theme, null).getEditorSchemeId())
  }
}
