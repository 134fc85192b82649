// Stand-in for the host platform's application accessors and its restarter.
package com.intellij.util

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager

@get:JvmName("application")
val application: Application
  get() = ApplicationManager.getApplication()

fun getApplication(): Application = ApplicationManager.getApplication()

object Restarter {
  /** The arguments a restart starts the application with. */
  @Volatile
  var mainAppArgs: List<String> = emptyList()
    private set

  @JvmStatic
  fun setMainAppArgs(args: List<String>) {
    mainAppArgs = args.toList()
  }
}
