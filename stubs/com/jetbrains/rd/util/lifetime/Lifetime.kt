// Stand-in for the reactive library's lifetimes: Eternal lasts as long as the process; a
// lifetime of a sequence ends when the next one begins.
package com.jetbrains.rd.util.lifetime

import java.util.concurrent.CopyOnWriteArrayList

open class Lifetime {
  /** Runs [action] when this lifetime ends; the base lifetime never ends. */
  open fun onTermination(action: () -> Unit) {}

  companion object {
    @JvmField
    val Eternal: Lifetime = Lifetime()
  }
}

/** Hands out lifetimes one at a time: each ends when the next begins, or when [parent] ends. */
class SequentialLifetimes(parent: Lifetime) {
  private var current: Ending? = null

  init {
    parent.onTermination { current?.terminate() }
  }

  fun next(): Lifetime {
    current?.terminate()
    return Ending().also { current = it }
  }

  private class Ending : Lifetime() {
    private val actions = CopyOnWriteArrayList<() -> Unit>()

    override fun onTermination(action: () -> Unit) {
      actions.add(action)
    }

    fun terminate() {
      actions.forEach { it() }
      actions.clear()
    }
  }
}
