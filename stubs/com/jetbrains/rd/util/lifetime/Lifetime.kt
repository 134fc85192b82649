// Stand-in for the reactive library's lifetimes: here every lifetime lasts as long as the process.
package com.jetbrains.rd.util.lifetime

open class Lifetime {
  companion object {
    @JvmField
    val Eternal: Lifetime = Lifetime()
  }
}
