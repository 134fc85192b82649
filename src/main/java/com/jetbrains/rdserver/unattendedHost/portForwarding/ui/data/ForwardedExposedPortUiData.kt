package com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data

import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.SplitBackendBundle

/**
 * A backend's port exposed under a URL, which the local port column shows; it is not edited.
 */
class ForwardedExposedPortUiData(
  lifetime: Lifetime,
  forwardedPort: ForwardedPort? = null
) : ForwardedDirectPortUiData(lifetime, forwardedPort) {

  override val name: String
    get() = SplitBackendBundle.message("portForwarding.kind.exposed")

  /**
   * The local port column shows the URL, under the URL label.
   */
  override val counterpartPortPrefix: String
    get() = SplitBackendBundle.message("portForwarding.side.url")

  /**
   * Always read-only, whatever isReadOnlyProperty holds.
   */
  override val isReadOnly: Boolean
    get() = true
}
