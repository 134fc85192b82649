// Stand-in for the host platform's editor color scheme.
package com.intellij.openapi.editor.colors

interface EditorColorsScheme {
  val name: String
}
