package com.jetbrains.rdserver.runtime

/** The runtime the host runs in, which is handed the links a client joins with. */
class InjectedRuntime {
  /**
   * Both stay null until storeConnectionInfo runs; later calls overwrite both.
   */
  @Volatile
  var jwtUrl: String? = null
    private set

  @Volatile
  var gatewayUrl: String? = null
    private set

  fun storeConnectionInfo(jwtUrl: String, gatewayUrl: String) {
    this.jwtUrl = jwtUrl
    this.gatewayUrl = gatewayUrl
  }

  companion object {
    private val injected = InjectedRuntime()

    fun getInjected(): InjectedRuntime = injected
  }
}
