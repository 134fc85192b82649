/*
 * Turns the direct row around for a reverse forwarding. Target and counterpart swap both their
 * column prefixes and their value properties, so the local port is the one forwarded and the
 * remote port the one served. The inherited port-number getters follow the swap, reading the local
 * and remote texts.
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
 * A client's port served on the backend: the local port is forwarded, to the remote port.
 */
class ForwardedReversePortUiData(
  lifetime: Lifetime,
  forwardedPort: ForwardedPort? = null
) : ForwardedDirectPortUiData(lifetime, forwardedPort) {

  override val name: String
    get() = SplitBackendBundle.message("portForwarding.kind.reverse")

  override val targetPortPrefix: String
    get() = SplitBackendBundle.message("portForwarding.side.local")

  override val targetPortValueProperty: IProperty<String>
    get() = localPortValueProperty

  override val counterpartPortPrefix: String
    get() = SplitBackendBundle.message("portForwarding.side.remote")

  override val counterpartPortValueProperty: IProperty<String>
    get() = remotePortValueProperty

  /**
   * The local port's grid now fills the target column and the remote text box the counterpart
   * column.
   */
  override fun getTargetPortControl(localPortUrl: BeGrid, remotePortTextBox: BeTextBox): BeControl = localPortUrl

  override fun getCounterpartPortControl(localPortUrl: BeGrid, remotePortTextBox: BeTextBox): BeControl = remotePortTextBox
}
