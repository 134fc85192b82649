/*
 * Suspends the calling coroutine for the given number of milliseconds, then asks the application
 * to exit normally.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.ApplicationManager
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.milliseconds

internal suspend fun exitApplicationAfterDelay(millis : Int) {
  delay(millis.milliseconds)
  ApplicationManager.getApplication().exit()
}
