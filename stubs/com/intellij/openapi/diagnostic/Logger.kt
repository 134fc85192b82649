// Stand-in for the host platform's logger: writes to standard error; debug and trace only when
// the system property "log.debug" is true.
package com.intellij.openapi.diagnostic

class Logger private constructor(private val category: String) {
  val isDebugEnabled: Boolean
    get() = System.getProperty("log.debug").toBoolean()

  fun trace(message: String) {
    if (isDebugEnabled) log("TRACE", message, null)
  }

  fun debug(message: String) {
    if (isDebugEnabled) log("DEBUG", message, null)
  }

  fun info(message: String) = log("INFO", message, null)

  fun warn(message: String) = log("WARN", message, null)

  fun error(message: String, t: Throwable? = null) = log("ERROR", message, t)

  private fun log(level: String, message: String, t: Throwable?) {
    System.err.println("$level - $category - $message")
    t?.printStackTrace()
  }

  companion object {
    @JvmStatic
    fun getInstance(cl: Class<*>): Logger = Logger(cl.name)
  }
}

inline fun Logger.debug(lazyMessage: () -> String) {
  if (isDebugEnabled) debug(lazyMessage())
}

interface ControlFlowException
