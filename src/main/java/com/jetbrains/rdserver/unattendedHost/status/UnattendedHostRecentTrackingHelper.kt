package com.jetbrains.rdserver.unattendedHost.status

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.Logger
import java.io.IOException
import java.nio.file.Files
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/** Keeps the host's status file fresh, so that tools beside the host see it running. */
object UnattendedHostRecentTrackingHelper {
  private val logger = Logger.getInstance(UnattendedHostRecentTrackingHelper::class.java)
  private const val RENEWAL_PERIOD_SECONDS = 30L
  private var renewal: ScheduledExecutorService? = null

  /** Writes the status now and then every [RENEWAL_PERIOD_SECONDS]; a second call changes nothing. */
  @Synchronized
  fun startCommonStatusRenewal() {
    if (renewal != null) return
    // A daemon thread, so the renewal never keeps the JVM from exiting.
    renewal = Executors.newSingleThreadScheduledExecutor { Thread(it, "unattended host status").apply { isDaemon = true } }.apply {
      // Delay 0 writes at once, then 30 s between starts.
      scheduleAtFixedRate(::renewStatus, 0, RENEWAL_PERIOD_SECONDS, TimeUnit.SECONDS)
    }
  }

  private fun renewStatus() {
    try {
      val statusFile = Files.createDirectories(PathManager.getConfigDir()).resolve("unattended-host.status")
      // Content is the pid, a space, and epoch milliseconds.
      Files.writeString(statusFile, "${ProcessHandle.current().pid()} ${System.currentTimeMillis()}\n")
    }
    catch (e: IOException) {
      logger.warn("Cannot renew the host status: ${e.message}")
    }
  }
}
