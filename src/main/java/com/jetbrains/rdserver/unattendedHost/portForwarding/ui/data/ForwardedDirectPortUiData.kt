/*
 * Describes a direct forwarding's row: the target column shows the remote port and the counterpart
 * column the local one. The port to forward and the preferred server socket port are parsed from
 * whatever the target and counterpart properties hold. A subclass that swaps those properties
 * therefore swaps these numbers too, without overriding them.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rdserver.SplitBackendBundle

/**
 * A backend's port served on the client: the remote port is forwarded, to the local port.
 */
open class ForwardedDirectPortUiData(
  lifetime: Lifetime,
  forwardedPort: ForwardedPort? = null
) : ForwardedPortUiData(lifetime, forwardedPort) {

  override val name: String
    get() = SplitBackendBundle.message("portForwarding.kind.direct")

  override val targetPortPrefix: String
    get() = SplitBackendBundle.message("portForwarding.side.remote")

  override val targetPortValueProperty: IProperty<String>
    get() = remotePortValueProperty

  override val counterpartPortPrefix: String
    get() = SplitBackendBundle.message("portForwarding.side.local")

  override val counterpartPortValueProperty: IProperty<String>
    get() = localPortValueProperty

  /**
   * Follows the read-only property's current value; the exposed kind overrides this to be always
   * read-only.
   */
  override val isReadOnly: Boolean
    get() = isReadOnlyProperty.value

  /**
   * Of the two controls offered, the remote port's text box goes in the target column and the
   * local port's grid in the counterpart column.
   */
  override fun getTargetPortControl(localPortUrl: BeGrid, remotePortTextBox: BeTextBox): BeControl = remotePortTextBox

  override fun getCounterpartPortControl(localPortUrl: BeGrid, remotePortTextBox: BeTextBox): BeControl = localPortUrl

  /**
   * Read from the target column's current text; null where getValidPortNumberOrNull finds no valid
   * port in it.
   */
  override val portToForwardOrNull: Int?
    get() = getValidPortNumberOrNull(targetPortValueProperty.value)

  /**
   * Taken from the counterpart column's text, so a reverse row reads the remote text here instead
   * of the local one.
   */
  override val preferedServerSocketPortNumberOrNull: Int?
    get() = getValidPortNumberOrNull(counterpartPortValueProperty.value)

  // The counterpart port comes with the server socket's state, not with the port.
  override fun onReset(forwardedPort: ForwardedPort) {}
}
