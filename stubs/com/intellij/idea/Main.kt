// Stand-in for the host platform's launcher and its default IDE starter. Like the host's own
// launcher, main takes the command first (here a starter's class name), creates that starter and
// calls premain, then start, with the whole argument list; a failure ends the process with its
// stack trace.
package com.intellij.idea

import com.intellij.ide.AppLifecycleListener
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ApplicationStarter
import com.intellij.openapi.application.ModernApplicationStarter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking

open class IdeStarter : ModernApplicationStarter() {
  override suspend fun start(args: List<String>) {
    coroutineScope {
      openProjectIfNeeded(args, ApplicationManager.getApplication(), this, object : AppLifecycleListener {})
    }
  }

  protected open suspend fun openProjectIfNeeded(
    args: List<String>,
    app: Application,
    coroutineScope: CoroutineScope,
    publisher: AppLifecycleListener,
  ) {
  }
}

fun main(args: Array<String>) {
  val command = args.firstOrNull() ?: error("Usage: <starter> [arguments]")
  val starter = ApplicationStarter.findStarter(command) ?: error("Unknown starter: $command")
  val arguments = args.toList()
  starter.premain(arguments)
  runBlocking {
    (starter as ModernApplicationStarter).start(arguments)
  }
}
