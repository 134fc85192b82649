// Stand-in for the host platform's UI DSL: links.
package com.jetbrains.rd.ui.bedsl

import com.jetbrains.ide.model.uiautomation.BeLink
import com.jetbrains.rd.util.lifetime.Lifetime

fun link(text: String, lifetime: Lifetime, url: String): BeLink = BeLink(text, url = url)

fun link(text: String, lifetime: Lifetime, action: () -> Unit): BeLink = BeLink(text, action = action)
