package com.jetbrains.rdserver.unattendedHost.portForwarding.ui

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortForwardingManager
import com.jetbrains.rd.util.lifetime.Lifetime

/**
 * The port-forwarding tab of a client [session]: its [state] follows the session's port events for [lifetime].
 */
class PortForwardingTab(private val lifetime: Lifetime, session: ClientAppSession) {
    val state = PortForwardingTabState()

    init {
        val updater = PortForwardingTabStateUpdater(lifetime, state)
        val manager = PerClientPortForwardingManager.getInstance(session)
        // Subscribing before replaying the current ports means a port added in between still
        // arrives, though it may reach the updater twice.
        manager.subscribe(lifetime, updater)
        manager.ports.forEach { updater.portAdded(session, it) }
    }

    /** The rows of the table: the controls of each forwarded port, one for each column. */
    fun rows(): List<List<BeControl>> {
        // Every column, so each row holds one control per column.
        val columns = PortForwardingBackendControlCenterColumns.entries.toSet()
        return state.allForwardedPorts.map { it.asLineInTable(lifetime, columns) }
    }
}
