package com.jetbrains.rdserver.unattendedHost

/** Prints the links a client joins with, and why an SSH link may be wrong. */
internal fun prettyPrintLinks(directLink: String, jwtUrl: String?, gatewayUrl: String?, sshLinkErrors: List<String>) {
  val separator = "*".repeat(60)
  println(separator)
  println("Join link: $directLink")
  if (jwtUrl != null) println("Http link: $jwtUrl")
  if (gatewayUrl != null) println("Application link: $gatewayUrl")
  // Notes are dropped when only the direct link prints, as no SSH link is shown then.
  if (sshLinkErrors.isNotEmpty() && (jwtUrl != null || gatewayUrl != null)) {
    println("Notes on the SSH link:")
    sshLinkErrors.forEach { println("  $it") }
  }
  println(separator)
}
