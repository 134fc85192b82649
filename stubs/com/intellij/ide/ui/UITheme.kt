// Stand-in for the host platform's UI theme.
package com.intellij.ide.ui

class UITheme(val name: String)
