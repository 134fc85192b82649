/*
 * Runs another application starter underneath the unattended host. Both premain and start first
 * run the matching UnattendedStarterUtil step, then look up the delegate and hand it the cleaned
 * arguments. Cleaning drops the first argument and strips remote-dev arguments; the first
 * remaining argument names the delegate. External command lines are cleaned the same way before
 * CommandLineProcessor handles them.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import com.intellij.ide.CommandLineProcessor
import com.intellij.idea.IdeStarter
import com.intellij.openapi.application.ApplicationStarter
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.ModernApplicationStarter
import com.intellij.openapi.application.asContextElement
import com.jetbrains.rdserver.ports.PortSettings
import com.jetbrains.rdserver.ports.PortDefaults
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

open class UnattendedHostUniversalStarter : ModernApplicationStarter() {
  override var isHeadless = false
    protected set

  private fun getCleanedArguments(args: List<String>): List<String> =
    UnattendedStarterUtil.stripRemoteDevArguments(args.drop(1)).toList()

  /**
   * An empty cleaned list or an unknown starter name yields null, so a new IdeStarter is used.
   */
  private fun getDelegateStarter(args: List<String>): ApplicationStarter =
    args.getOrNull(0)?.let { name ->
      ApplicationStarter.findStarter(name)
    } ?: IdeStarter()

  /**
   * Port settings handed to UnattendedStarterUtil.start; subclasses may override them.
   */
  open val defaultPort: PortSettings = PortDefaults.UNATTENDED_HOST

  override fun premain(args: List<String>) {
    UnattendedStarterUtil.premain()
    val cleanedArguments = getCleanedArguments(args)
    getDelegateStarter(cleanedArguments).premain(cleanedArguments)
  }

  /**
   * Runs after UnattendedStarterUtil.start and before the delegate is looked up.
   */
  open suspend fun beforeDelegatingInStart(args: List<String>) {}

  override suspend fun start(args: List<String>) {
    // Gets the arguments without their first entry, but before remote-dev stripping.
    UnattendedStarterUtil.start(defaultPort, args.drop(1))
    val cleanedArguments = getCleanedArguments(args)

    beforeDelegatingInStart(cleanedArguments)

    val delegateStarter = getDelegateStarter(cleanedArguments)
    if (delegateStarter is ModernApplicationStarter) {
      delegateStarter.start(cleanedArguments)
    }
    else {
      // Starters that are not ModernApplicationStarter run main in a context picked by
      // requiredModality: NOT_IN_EDT keeps the caller's context, ANY_MODALITY uses EDT with any
      // modality, and anything else uses plain EDT.
      val context = when (delegateStarter.requiredModality) {
        ApplicationStarter.NOT_IN_EDT -> EmptyCoroutineContext
        ApplicationStarter.ANY_MODALITY -> Dispatchers.EDT + ModalityState.any().asContextElement()
        else -> Dispatchers.EDT
      }
      withContext(context) {
        delegateStarter.main(cleanedArguments)
      }
    }
  }

  override fun canProcessExternalCommandLine(): Boolean = true
  override suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult = CommandLineProcessor.processExternalCommandLine(getCleanedArguments(args), currentDirectory).future.await()
}
