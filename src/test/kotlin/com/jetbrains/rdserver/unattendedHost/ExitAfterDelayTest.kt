/*
 * Checks the exit helpers through the exit requests the application records. A plain delayed exit
 * must ask only after its delay, and as a non-forced, unconfirmed request. A forced one must ask a
 * confirmed, non-restarting forced exit.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.Application.ExitRequest
import com.intellij.openapi.application.ApplicationManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class ExitAfterDelayTest {
  private val application = ApplicationManager.getApplication()

  /**
   * Clears the recorded requests so each test sees only its own.
   */
  @BeforeEach
  fun clearExits() = application.exitRequests.clear()

  @Test
  fun `exit is asked after the delay, not before`() = runBlocking {
    val exit = launch { exitApplicationAfterDelay(500) }
    // At 100 ms into the 500 ms delay, no request may be recorded yet.
    delay(100)
    assertTrue(application.exitRequests.isEmpty())
    // Waiting for the launched exit lets the delay run out before the request is checked.
    exit.join()
    assertEquals(listOf(ExitRequest(force = false, exitConfirmed = false, restart = false)), application.exitRequests)
  }

  @Test
  fun `forced exit is confirmed and does not restart`() = runBlocking {
    forceExitApplicationAfterDelay(10)
    assertEquals(listOf(ExitRequest(force = true, exitConfirmed = true, restart = false)), application.exitRequests)
  }
}
