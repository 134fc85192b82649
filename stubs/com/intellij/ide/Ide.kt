// Stand-in for the host platform's command-line results and application lifecycle events.
package com.intellij.ide

import com.intellij.openapi.application.ApplicationStarter
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

data class CliResult(val exitCode: Int, val message: String?) {
  companion object {
    @JvmField
    val OK: CliResult = CliResult(0, null)
  }
}

object CommandLineProcessor {
  class Result(val future: Deferred<CliResult>)

  /** Hands a command line to the starter it names; the stand-in host has nothing else to open. */
  suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): Result {
    val starter = args.firstOrNull()?.let { ApplicationStarter.findStarter(it) }
    val result = if (starter != null && starter.canProcessExternalCommandLine()) {
      starter.processExternalCommandLine(args, currentDirectory)
    }
    else {
      CliResult(1, "No starter processes: $args")
    }
    return Result(CompletableDeferred(result))
  }
}

interface AppLifecycleListener {
  fun appFrameCreated(commandLineArgs: List<String>) {}
}
