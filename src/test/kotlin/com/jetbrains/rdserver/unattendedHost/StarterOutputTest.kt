/*
 * Checks the starter's console output: the help result's exit code and message, and which links
 * prettyPrintLinks prints. Printed text is captured by swapping System.out for an in-memory
 * stream.
 */
package com.jetbrains.rdserver.unattendedHost

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.apache.commons.cli.Option
import org.apache.commons.cli.Options
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class StarterOutputTest {
  /**
   * Restores the real System.out in finally, so a failing action cannot leave the capture in
   * place.
   */
  private fun printed(action: () -> Unit): String {
    val out = ByteArrayOutputStream()
    val original = System.out
    System.setOut(PrintStream(out, true))
    try {
      action()
    }
    finally {
      System.setOut(original)
    }
    return out.toString()
  }

  @Test
  fun `help result fails with the message and the options`() {
    val options = Options().addOption(Option.builder("p").longOpt("port").hasArg().desc("port to listen on").build())
    val result = printHelpAndExitWithError("Unknown option", options)
    // Any nonzero code passes; the helper returns 1.
    assertNotEquals(0, result.exitCode)
    assertTrue(result.message!!.startsWith("Unknown option"))
    // The help text lists each option by its long name.
    assertTrue(result.message!!.contains("--port"))
  }

  @Test
  fun `links are printed, with the SSH notes only beside SSH links`() {
    val withSsh = printed { prettyPrintLinks("tcp://127.0.0.1:1#jt=t", "https://h/#x", "app://c#x", listOf("no host given")) }
    listOf("tcp://127.0.0.1:1#jt=t", "https://h/#x", "app://c#x", "no host given").forEach { assertTrue(withSsh.contains(it)) }

    // With only the direct link, the SSH notes are left out even though errors are given.
    val directOnly = printed { prettyPrintLinks("tcp://127.0.0.1:1#jt=t", null, null, listOf("no host given")) }
    assertTrue(directOnly.contains("tcp://127.0.0.1:1#jt=t"))
    assertFalse(directOnly.contains("no host given"))
  }
}
