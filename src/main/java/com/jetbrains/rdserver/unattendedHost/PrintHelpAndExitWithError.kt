package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import org.apache.commons.cli.HelpFormatter
import org.apache.commons.cli.Options
import java.io.PrintWriter
import java.io.StringWriter

/** A failed result whose message is [message] followed by the help on [options]. */
internal fun printHelpAndExitWithError(message: String, options: Options): CliResult {
  val help = StringWriter()
  PrintWriter(help).use { writer ->
    val formatter = HelpFormatter()
    formatter.printOptions(writer, formatter.width, options, formatter.leftPadding, formatter.descPadding)
  }
  // Exit code 1 marks failure; the help follows the message on its own line. Nothing is printed
  // here.
  return CliResult(1, message + System.lineSeparator() + help)
}
