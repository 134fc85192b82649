// Stand-in for the reactive library: properties, lists and signals whose handlers run on each change.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.CopyOnWriteArrayList

interface ISource<T> {
  fun advise(lifetime: Lifetime, handler: (T) -> Unit)
}

interface IPropertyView<T> : ISource<T> {
  val value: T
}

interface IProperty<T> : IPropertyView<T> {
  fun set(newValue: T)
}

/** A value whose handlers run at once with it, then on each change until their lifetime ends. */
open class Property<T>(initial: T) : IProperty<T> {
  private val handlers = CopyOnWriteArrayList<(T) -> Unit>()

  @Volatile
  override var value: T = initial
    protected set

  override fun set(newValue: T) {
    if (newValue == value) return
    value = newValue
    handlers.forEach { it(newValue) }
  }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    handlers.add(handler)
    lifetime.onTermination { handlers.remove(handler) }
    handler(value)
  }
}

interface IOptPropertyView<T : Any> : ISource<T>

interface IOptProperty<T : Any> : IOptPropertyView<T> {
  fun set(newValue: T)
}

/** A property that may have no value yet; its handlers run only once it has one. */
class OptProperty<T : Any>(initial: T? = null) : IOptProperty<T> {
  private val property = Property(initial)

  override fun set(newValue: T) = property.set(newValue)

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) =
    property.advise(lifetime) { if (it != null) handler(it) }
}

sealed class Maybe<out T> {
  abstract val asNullable: T?

  object None : Maybe<Nothing>() {
    override val asNullable: Nothing? get() = null
  }

  class Just<out T>(val value: T) : Maybe<T>() {
    override val asNullable: T get() = value
  }
}

fun <T> IPropertyView<T>.adviseWithPrev(lifetime: Lifetime, handler: (prev: Maybe<T>, cur: T) -> Unit) {
  var prev: Maybe<T> = Maybe.None
  advise(lifetime) { cur ->
    handler(prev, cur)
    prev = Maybe.Just(cur)
  }
}

fun <T> IPropertyView<T>.flowInto(lifetime: Lifetime, target: IProperty<T>) = advise(lifetime) { target.set(it) }

fun IPropertyView<Boolean>.whenTrue(lifetime: Lifetime, action: (Lifetime) -> Unit) =
  advise(lifetime) { if (it) action(lifetime) }

class Signal<T> : ISource<T> {
  private val handlers = CopyOnWriteArrayList<(T) -> Unit>()

  fun fire(value: T) = handlers.forEach { it(value) }

  /**
   * The lifetime is ignored, so the handler stays until the process ends, unlike the rd library,
   * which drops it when its lifetime ends.
   */
  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    handlers.add(handler)
  }
}

/** A list whose handlers run with each element on subscribing, then on each change. */
class ViewableList<T> : AbstractMutableList<T>() {
  class Event<T>(val index: Int, val oldValue: T?, val newValue: T?)

  private val elements = ArrayList<T>()
  private val handlers = CopyOnWriteArrayList<(Event<T>) -> Unit>()

  override val size: Int
    get() = elements.size

  override fun get(index: Int): T = elements[index]

  override fun add(index: Int, element: T) {
    elements.add(index, element)
    fire(Event(index, null, element))
  }

  override fun removeAt(index: Int): T {
    val removed = elements.removeAt(index)
    fire(Event(index, removed, null))
    return removed
  }

  override fun set(index: Int, element: T): T {
    val old = elements.set(index, element)
    fire(Event(index, old, element))
    return old
  }

  /**
   * The lifetime is ignored here too: the handler is never removed, where the rd library removes
   * it when its lifetime ends.
   */
  fun advise(lifetime: Lifetime, handler: (Event<T>) -> Unit) {
    handlers.add(handler)
    elements.forEachIndexed { index, element -> handler(Event(index, null, element)) }
  }

  private fun fire(event: Event<T>) = handlers.forEach { it(event) }
}
