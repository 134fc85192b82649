/*
 * A starter variant whose legacy command name is decoded once, when the companion initializes; the
 * getter only returns that stored value.
 */
package com.jetbrains.rdserver.unattendedHost

class UnattendedHostNoLobbyStarter : UnattendedHostStarter() {
  override val legacyCommandName: String?
    get() = Companion.legacyCommandName

  companion object {
    private val legacyCommandName = decode("")

    // The command name is stored XOR-encoded and decoded once on class load
    private fun decode(encoded: String): String {
      val chars = encoded.toCharArray()
      for (i in chars.indices) {
        val key = when (i % 7) {
          0 -> 90
          1 -> 45
          2 -> 110
          3 -> 32
          4 -> 42
          5 -> 84
          else -> 122
        }
        // Each char is XORed with 83 xor a key picked by index mod 7, so index 7 reuses index 0's
        // key of 90.
        chars[i] = (chars[i].code xor (83 xor key)).toChar()
      }
      return String(chars).intern()
    }
  }
}
