// Stand-in for the host platform's message bundle: the stand-in host ships no texts, so a message
// is its key with its parameters.
package com.jetbrains.rd.platform.codeWithMe

object PlatformSplitBundle {
  fun message(key: String, vararg params: Any): String =
    if (params.isEmpty()) key else key + params.joinToString(prefix = " (", postfix = ")")
}
