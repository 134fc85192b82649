/*
 * Waits the given milliseconds, then exits the application with force and exit confirmation set
 * and restart turned off.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.ApplicationManager
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.milliseconds

internal suspend fun forceExitApplicationAfterDelay(millis : Int) {
  delay(millis.milliseconds)
  ApplicationManager.getApplication().exit(
    /*force*/ true,
    /*exitConfirmed*/ true,
    /*restart*/ false,
  )
}
