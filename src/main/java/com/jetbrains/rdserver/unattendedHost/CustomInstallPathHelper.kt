package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.Logger
import java.nio.file.Files
import java.nio.file.Path

internal object CustomInstallPathHelper {
  private val logger = Logger.getInstance(CustomInstallPathHelper::class.java)

  /** Warns where the host runs from an installation path that is not a directory. */
  fun checkPath() {
    val homePath = Path.of(PathManager.getHomePath())
    // Only logs, so the host keeps starting from a missing or non-directory path.
    if (!Files.isDirectory(homePath)) {
      logger.warn("The installation path is not a directory: $homePath")
    }
  }
}
