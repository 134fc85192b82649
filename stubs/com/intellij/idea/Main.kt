// Stand-in for the host platform's launcher and its default IDE starter. Like the host's own
// launcher, main takes the command first (here a starter's class name), creates that starter and
// calls premain, then start, with the whole argument list; a failure ends the process with its
// stack trace. The command PortForwardingTab instead has a controller client join and opens its
// port-forwarding tab.
package com.intellij.idea

import com.intellij.ide.AppLifecycleListener
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ApplicationStarter
import com.intellij.openapi.application.ModernApplicationStarter
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeLink
import com.jetbrains.ide.model.uiautomation.BeRichText
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingTab
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking

open class IdeStarter : ModernApplicationStarter() {
  override suspend fun start(args: List<String>) {
    coroutineScope {
      openProjectIfNeeded(args, ApplicationManager.getApplication(), this, object : AppLifecycleListener {})
    }
  }

  /**
   * The empty body opens no project, unlike the platform's starter, which opens the projects named
   * in the arguments.
   */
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
  if (command == "PortForwardingTab") return openPortForwardingTab()
  val starter = ApplicationStarter.findStarter(command) ?: error("Unknown starter: $command")
  val arguments = args.toList()
  starter.premain(arguments)
  runBlocking {
    (starter as ModernApplicationStarter).start(arguments)
  }
}

/** A controller client joins with a direct and a reversed port and opens the tab; then its ports change. */
private fun openPortForwardingTab() {
  val session = ClientAppSession(ClientKind.CONTROLLER)
  ClientSessionsManager.appSessions.add(session)
  val manager = PerClientPortForwardingManager.getInstance(session)
  val direct = ForwardedPort(8080, PortConfiguration.PerClientTcpForwarding())
  manager.addPort(direct)
  manager.addPort(ForwardedPort(5005, PortConfiguration.PerClientTcpForwarding(reversed = true)))
  val tab = PortForwardingTab(Lifetime.Eternal, session)
  printRows("Opened", tab)
  manager.addPort(ForwardedPort(3000, PortConfiguration.PerClientTcpForwarding()))
  printRows("Port 3000 added", tab)
  manager.removePort(direct)
  printRows("Port 8080 removed", tab)
}

private fun printRows(step: String, tab: PortForwardingTab) {
  println("$step:")
  tab.rows().forEach { row -> println(row.joinToString(" | ") { describe(it) }) }
}

private fun describe(control: BeControl): String = when (control) {
  is BeTextBox -> control.text.value
  is BeRichText -> control.text.text
  is BeLabel -> control.text
  is BeLink -> control.text
  is BeGrid -> control.items.joinToString(" ") { describe(it) }
  else -> control.javaClass.simpleName
}
