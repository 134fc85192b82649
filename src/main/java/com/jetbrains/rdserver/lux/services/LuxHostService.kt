package com.jetbrains.rdserver.lux.services

/** The host's side of the client's windows. */
class LuxHostService {
  /** True once the welcome frame waits for a client instead of showing on the host. */
  @Volatile
  var isWelcomeFrameShowingPostponed: Boolean = false
    private set

  fun postponeWelcomeFrameShowing() {
    // One-way: nothing here sets it back to false.
    isWelcomeFrameShowingPostponed = true
  }

  companion object {
    private val instance = LuxHostService()

    fun getInstance(): LuxHostService = instance
  }
}
