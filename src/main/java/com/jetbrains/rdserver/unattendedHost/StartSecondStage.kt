package com.jetbrains.rdserver.unattendedHost

import com.intellij.ui.ExperimentalUI

/** Stores the new-UI choice that premain made, for the next starts. */
internal fun startSecondStage() {
  // Reads the current choice and writes it back so it persists.
  ExperimentalUI.setNewUI(ExperimentalUI.isNewUI())
}
