// Stand-in for the host platform's application layer: the application, its starters, the UI
// thread and the paths of the installation. Only what the plug-in calls.
package com.intellij.openapi.application

import com.intellij.ide.CliResult
import com.jetbrains.rdserver.unattendedHost.UnattendedHostNoLobbyStarter
import com.jetbrains.rdserver.unattendedHost.UnattendedHostStarter
import com.jetbrains.rdserver.unattendedHost.UnattendedHostUniversalStarter
import java.awt.GraphicsEnvironment
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher

class Application {
  data class ExitRequest(val force: Boolean, val exitConfirmed: Boolean, val restart: Boolean)

  /** Every exit asked for; the stand-in host records them and goes on running. */
  val exitRequests: MutableList<ExitRequest> = CopyOnWriteArrayList()

  val isHeadlessEnvironment: Boolean
    get() = GraphicsEnvironment.isHeadless()

  fun exit() = exit(false, false, false)

  fun exit(force: Boolean, exitConfirmed: Boolean, restart: Boolean) {
    exitRequests.add(ExitRequest(force, exitConfirmed, restart))
  }

  /**
   * Runs the runnable at once on the calling thread, where the platform queues it to run later on
   * the event dispatch thread.
   */
  fun invokeLater(runnable: Runnable) = runnable.run()

  /**
   * Runs on the calling thread, where the platform runs the runnable on the event dispatch thread
   * and waits for it.
   */
  fun invokeAndWait(runnable: Runnable) = runnable.run()
}

object ApplicationManager {
  private val application = Application()

  @JvmStatic
  fun getApplication(): Application = application
}

interface ApplicationStarter {
  val isHeadless: Boolean
    get() = false

  val requiredModality: Int
    get() = NOT_IN_EDT

  fun premain(args: List<String>) {}

  fun main(args: List<String>) {}

  fun canProcessExternalCommandLine(): Boolean = false

  suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult =
    CliResult(1, "This command cannot process an external command line")

  companion object {
    const val NOT_IN_EDT: Int = -1
    const val ANY_MODALITY: Int = 1

    // The starters this host knows, by command name.
    private val starters: Map<String, () -> ApplicationStarter> = mapOf(
      "UnattendedHostStarter" to ::UnattendedHostStarter,
      "UnattendedHostNoLobbyStarter" to ::UnattendedHostNoLobbyStarter,
      "UnattendedHostUniversalStarter" to ::UnattendedHostUniversalStarter,
    )

    fun findStarter(name: String): ApplicationStarter? = starters[name]?.invoke()
  }
}

abstract class ModernApplicationStarter : ApplicationStarter {
  abstract suspend fun start(args: List<String>)
}

class ModalityState private constructor() : AbstractCoroutineContextElement(ModalityState) {
  companion object Key : CoroutineContext.Key<ModalityState> {
    private val any = ModalityState()

    @JvmStatic
    fun any(): ModalityState = any
  }
}

fun ModalityState.asContextElement(): CoroutineContext = this

private val edtDispatcher: CoroutineDispatcher =
  Executors.newSingleThreadExecutor { Thread(it, "EDT").apply { isDaemon = true } }.asCoroutineDispatcher()

/** The UI thread: one daemon thread here. */
@Suppress("UnusedReceiverParameter")
val Dispatchers.EDT: CoroutineContext
  get() = edtDispatcher

object PathManager {
  /**
   * The working directory, where the platform gives the installation's home.
   */
  @JvmStatic
  fun getHomePath(): String = System.getProperty("user.dir")

  @JvmStatic
  fun getConfigDir(): Path = Path.of(System.getProperty("java.io.tmpdir"), "unattended-host-config")
}
