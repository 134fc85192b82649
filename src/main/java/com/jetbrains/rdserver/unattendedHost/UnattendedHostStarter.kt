/*
 * Starts the IDE as an unattended remote-development host: it parses the command line, initializes
 * unattended mode on a chosen address and port, and logs and prints the connection links. After
 * that it either opens a project or postpones the welcome frame. premain and start run
 * UnattendedStarterUtil setup before the IdeStarter base steps. openProjectIfNeeded then passes
 * the startup arguments through processExternalCommandLine, and the returned CliResult decides
 * whether onConnectionInitialized runs or the application exits. SSH host, user and port values
 * are collected together with their error texts, which prettyPrintLinks shows beside the links.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.featureStatistics.fusCollectors.LifecycleUsageTriggerCollector
import com.intellij.ide.AppLifecycleListener
import com.intellij.ide.CliResult
import com.intellij.idea.IdeStarter
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.rd.util.lifetime
import com.intellij.openapi.ui.messages.MessagesService
import com.intellij.platform.diagnostic.telemetry.TelemetryManager
import com.intellij.platform.diagnostic.telemetry.impl.span
import com.intellij.remoteDev.tracing.RDCT
import com.intellij.remoteDev.util.RemoteDevProtocolUtil
import com.intellij.remoteDev.util.SshLinkConnectionDetails
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.HiddenCallResolver
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.runtime.InjectedRuntime
import com.jetbrains.rdserver.ports.DefaultPortValue
import com.jetbrains.rdserver.ports.FixedPortValue
import com.jetbrains.rdserver.ports.PortSettings
import com.jetbrains.rdserver.lux.services.LuxHostService
import com.jetbrains.rdserver.unattendedHost.connection.DirectConnectionDetails
import com.jetbrains.rdserver.unattendedHost.connection.UnattendedModeManagerImpl
import com.jetbrains.rdserver.unattendedHost.status.UnattendedHostRecentTrackingHelper
import io.opentelemetry.api.trace.StatusCode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.apache.commons.cli.CommandLine
import org.apache.commons.cli.DefaultParser
import org.apache.commons.cli.Options
import org.apache.commons.cli.ParseException
import java.lang.reflect.InvocationTargetException
import java.net.InetAddress
import java.nio.file.Paths
import java.util.concurrent.CancellationException

/**
 * Subclasses may override defaultPort, onConnectionInitialized and legacyCommandName, but not
 * isHeadless, which is final and false.
 */
open class UnattendedHostStarter : IdeStarter() {
  companion object {
    @JvmStatic
    protected val logger: Logger = Logger.getInstance(UnattendedHostStarter::class.java)
    /**
     * Built once with the companion object and shared by start and processExternalCommandLine, so
     * both see the same option set.
     */
    val cliOptions: Options = buildNoLobbyStarterCliOptions()

    const val cliPrefix: String = ""
    const val canonicalCommandName: String = ""

    /**
     * A null value passes through, so a missing positional argument stays null. A relative path
     * resolves against the process working directory, e.g. "proj" run from /home/u becomes
     * /home/u/proj.
     */
    private fun String?.ensureAbsolutePath(): String? {
      if (this == null) {
        return null
      }
      return Paths.get(this).toAbsolutePath().toString()
    }
  }

  /**
   * Used by start and processExternalCommandLine whenever no 'p' option is given.
   */
  open val defaultPort: PortSettings
    get() = DefaultPortValue

  override fun premain(args: List<String>) {
    // The utility's premain runs before the base class premain.
    UnattendedStarterUtil.premain()
    super.premain(args)
  }

  override suspend fun start(args: List<String>) {
    // Only subclasses that return a non-null legacyCommandName produce this warning.
    if (legacyCommandName != null) {
      logger.warn("$legacyCommandName")
    }

    UnattendedStarterUtil.start(defaultPort, args, cliOptions)
    super.start(args)
  }

  override suspend fun openProjectIfNeeded(args: List<String>, app: Application, coroutineScope: CoroutineScope, publisher: AppLifecycleListener) {
    span("") {
      publisher.appFrameCreated(args)
    }
    // Usage collection is launched without waiting, so it does not delay the command-line
    // processing below.
    coroutineScope.launch {
      LifecycleUsageTriggerCollector.onIdeStart()
    }

    // currentDirectory is null here, so relative paths are made absolute by ensureAbsolutePath
    // against the process working directory.
    val result = processExternalCommandLine(args, null)

    val linkToConnectTo = UnattendedModeManagerImpl.getInstance().remoteDevDirectLink()!!

    // The hook receives the application lifetime and the direct link only when processing returned
    // exit code 0.
    if (result.exitCode == 0) {
      onConnectionInitialized(application.lifetime, linkToConnectTo)
    }
    result.message?.let { message ->
      logger.info(message)
      println(message)
    }
    // On failure, exit is queued with invokeLater so the message above is printed first. The
    // arguments request a forced exit, already confirmed, without restart.
    if (result.exitCode != 0) {
      application.invokeLater {
        application.exit(true, true, false)
      }
    }
  }

  override suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult {
    // Writes the message and stack trace to stderr, logs the exception and returns exit code 3, so
    // callers treat the startup as failed.
    fun reportStartupException(e: Throwable): CliResult {
      val exceptionMessage = e.message
      val stackTrace = e.stackTraceToString()

      val message = "$exceptionMessage$stackTrace"
      System.err.println("")
      System.err.println(message)
      System.err.println("")

      logStartupException(e)

      return CliResult(3, message)
    }

    val parser = DefaultParser()
    val line: CommandLine
    try {
      // A parse error returns the help result instead of throwing.
      line = parser.parse(cliOptions, args.toTypedArray())
    } catch (e: ParseException) {
      return printHelpAndExitWithError("", cliOptions)
    }
    if (line.hasOption("")) {
      return printHelpAndExitWithError("", cliOptions)
    }

    logger.info("")

    val unattendedMode = UnattendedModeManagerImpl.getInstance()

    // For example, "-p 5990" gives FixedPortValue(5990). A non-numeric value makes toInt throw
    // NumberFormatException, which is not caught in this method.
    val port = line.getOptionValue('p')?.let { FixedPortValue(it.toInt()) } ?: defaultPort

    // A missing 'l' option leaves the address null for initUnattendedMode. A given value may be a
    // host name or a literal address.
    val listenAddress: InetAddress? = line.getOptionValue('l')?.let { InetAddress.getByName(it) }

    // == SSH link
    val resultSshLinkErrors = mutableListOf<String>()
    // Host and user problems are collected instead of aborting, and the link is still built from
    // whatever values were found.
    val resultSshHost = getSshLinkHost(line)
    if (resultSshHost.error != null) {
      resultSshLinkErrors.add(resultSshHost.error)
    }
    val resultSshUserName = getSshLinkUser(line)
    if (resultSshUserName.error != null) {
      resultSshLinkErrors.add(resultSshUserName.error)
    }
    // If the option is absent, port 22 is used and the message is recorded among the link errors.
    val resultSshPort = line.getOptionValue("")?.toInt() ?: run {
      val message = ""
      logger.trace(message)
      resultSshLinkErrors.add(message)
      22
    }
    // == SSH link end

    // == Default Project
    val openDefaultProjectIfHomeWasSpecified = !line.hasOption("") && line.args.size > 1

    // More than three positional arguments throw IllegalStateException. Only positions 1 (home)
    // and 2 (project) are read below.
    check(line.args.size <= 3) { "" }

    val thinClientOfferedHome = line.args.getOrNull(1).ensureAbsolutePath()
    val thinClientOfferedProject = line.args.getOrNull(2).ensureAbsolutePath()

    // The span is started by hand so the finally block can end it on every exit path, including
    // the early return inside use.
    val span = TelemetryManager
        .getTracer(RDCT)
        .spanBuilder("").startSpan()

    try {
      // Making the span current lets spans created during initialization nest under it.
      span.makeCurrent().use {
        val connectionDetails: DirectConnectionDetails
        try {
          // An initialization failure ends processing with exit code 3. use closes the scope and
          // finally still ends the span.
          connectionDetails = unattendedMode.initUnattendedMode(listenAddress, port)
        } catch (e: Throwable) {
          return reportStartupException(e)
        }

        // The process id goes to stdout as well as the log.
        val pid = ProcessHandle.current().pid()
        System.out.println("$pid")
        logger.info("$pid")
        logger.info("${connectionDetails.address.second}")

        logger.info("${connectionDetails.joinToken}")
        val directLink: String = unattendedMode.remoteDevDirectLink()!!
        logger.info("$directLink")

        val homePath: String = PathManager.getHomePath()
        logger.info("$homePath")

        // With an offered home, the host's home path and the SSH values are combined into one
        // details object, which yields both the HTTP URL and the gateway URL.
        if (thinClientOfferedHome != null) {
          logger.info("$thinClientOfferedHome")

          val thinClientConnectionDetails = SshLinkConnectionDetails(homePath,
            thinClientOfferedHome,
            resultSshHost.value, resultSshPort, resultSshUserName.value)

          val jwtUrl = RemoteDevProtocolUtil.createHttpUrl(thinClientConnectionDetails.toParams())
          logger.info("$jwtUrl")

          val gatewayUrl: String = thinClientConnectionDetails.run { RemoteDevProtocolUtil.createGatewayUrl(toParams()) }
          logger.info("$gatewayUrl")

          // The injected runtime keeps both URLs.
          InjectedRuntime.getInjected().storeConnectionInfo(jwtUrl, gatewayUrl)

          prettyPrintLinks(directLink, jwtUrl, gatewayUrl, resultSshLinkErrors)
        } else {
          logger.info("")
          prettyPrintLinks(directLink, null, null, resultSshLinkErrors)
        }
      }
    } catch (e: CancellationException) {
      throw e
    } catch (e: Throwable) {
      span.setStatus(StatusCode.ERROR)
      throw e
    } finally {
      span.end()
    }

    // Failures in this second phase are also turned into exit code 3 rather than propagating.
    try {
      // The flag value comes from a static accessor that is resolved and invoked by reflection
      val flagArguments = HiddenCallResolver.packArguments("")
      val flagAccessor = HiddenCallResolver.resolveMethod(-3074137680351843616L, 120045784258483L)
      val flagValue = try {
        flagAccessor.invoke(null, *flagArguments) as String?
      } catch (e: InvocationTargetException) {
        // Unwrapping the reflective wrapper lets the outer catch report the accessor's own
        // exception.
        throw e.targetException
      }

      // Comparing with true means a null or false flag both skip the dialog.
      if (UnattendedModeManagerImpl.toBooleanWithNumerics(flagValue) == true) {
        // invokeAndWait blocks this coroutine until the dialog is closed, so the project is not
        // opened while it is showing.
        application.invokeAndWait {
          MessagesService.getInstance().showMessageDialog(
            project = null,
            message = "",
            title = "",
            options = arrayOf(""),
            icon = null,
            doNotAskOption = null,
          )
        }
      }

      // A project is opened only when the option is absent, more than one positional argument was
      // given and a home path exists. Otherwise showing the welcome frame is postponed on the UI
      // thread.
      if (!openDefaultProjectIfHomeWasSpecified || thinClientOfferedHome == null) {
        application.invokeLater {
          LuxHostService.getInstance().postponeWelcomeFrameShowing()
        }
      } else {
        UnattendedHostRecentTrackingHelper.startCommonStatusRenewal()

        val project = unattendedMode.openProject(thinClientOfferedHome)
        // The offered project path, which may be null, is kept on the opened project.
        project.putUserData(UnattendedModeManagerImpl.UNATTENDED_HOST_PROJECT_LINK_KEY, thinClientOfferedProject)
        logger.info("$thinClientOfferedHome${project.basePath}")
      }
    } catch (e: Throwable) {
      return reportStartupException(e)
    }

    return CliResult.OK
  }

  /**
   * Called from openProjectIfNeeded only after a successful start. The default does nothing.
   */
  protected open fun onConnectionInitialized(lifetime: Lifetime, tcpLink: String) {
  }

  /**
   * An explicit option wins and carries no error. Otherwise the detected address is used, and its
   * text is also set as the error, so it appears among the link errors. IllegalStateException is
   * logged as a warning and any other throwable as an error, and neither is rethrown.
   */
  private fun getSshLinkHost(cliResult: CommandLine): OptionWithError {
    val optionSshLinkHost = cliResult.getOptionValue("")
    if (optionSshLinkHost != null) {
      return OptionWithError(optionSshLinkHost)
    }

    var sshHostAddress: String? = null
    var error: String? = null
    try {
      sshHostAddress = getSshHostAddress()
      error = "$sshHostAddress"
      logger.trace(error)
    } catch (e: IllegalStateException) {
      logger.warn("${e.message}")
    } catch (e: Throwable) {
      logger.error("", e)
    }

    return OptionWithError(sshHostAddress ?: "", error)
  }

  /**
   * Follows the same rules as getSshLinkHost, applied to the SSH user name.
   */
  private fun getSshLinkUser(cliResult: CommandLine): OptionWithError {
    val optionSshLinkUser = cliResult.getOptionValue("")
    if (optionSshLinkUser != null) {
      return OptionWithError(optionSshLinkUser)
    }

    var userName: String? = null
    var error: String? = null
    try {
      userName = getUserName()
      error = "$userName"
      logger.trace(error)
    } catch (e: IllegalStateException) {
      logger.warn("${e.message}")
    } catch (e: Throwable) {
      logger.error("", e)
    }

    return OptionWithError(userName ?: "", error)
  }

  /**
   * Cancellation and control-flow exceptions are logged without the throwable attached. Every
   * other exception is logged with its stack trace.
   */
  private fun logStartupException(t: Throwable) {
    when (t) {
      is ProcessCanceledException -> logger.error("")
      is ControlFlowException -> logger.error("")
      else -> logger.error("", t)
    }
  }

  override fun canProcessExternalCommandLine(): Boolean = true

  final override val isHeadless: Boolean
    get() = false

  /**
   * Defaults to null, so start logs no warning unless a subclass supplies a name.
   */
  protected open val legacyCommandName: String?
    get() = null
}
