// Stand-in for the IDE host (not the real platform): only the members this plug-in calls.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.CopyOnWriteArrayList

interface ISource<T> {
  fun advise(lifetime: Lifetime, handler: (T) -> Unit)
}

open class Signal<T> : ISource<T> {
  private val listeners = CopyOnWriteArrayList<(T) -> Unit>()
  fun fire(value: T) = listeners.forEach { it(value) }
  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    if (!lifetime.isAlive) return
    listeners.add(handler)
    lifetime.onTermination { listeners.remove(handler) }
  }
}

interface IPropertyView<T> : ISource<T> { val value: T }
interface IProperty<T> : IPropertyView<T> { fun set(newValue: T) }

/** Fires on each change; a new handler gets the current value at once. */
open class Property<T>(initial: T) : IProperty<T> {
  private val changes = Signal<T>()
  override var value: T = initial
    set(newValue) { if (field != newValue) { field = newValue; changes.fire(newValue) } }
  override fun set(newValue: T) { value = newValue }
  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    if (!lifetime.isAlive) return
    changes.advise(lifetime, handler)
    handler(value)
  }
}

interface IOptPropertyView<T : Any> : ISource<T> { val valueOrNull: T? }
interface IOptProperty<T : Any> : IOptPropertyView<T> { fun set(newValue: T) }

class OptProperty<T : Any>(initial: T? = null) : IOptProperty<T> {
  private val property = Property(initial)
  override val valueOrNull: T? get() = property.value
  override fun set(newValue: T) = property.set(newValue)
  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) = property.advise(lifetime) { it?.let(handler) }
}

sealed class Maybe<out T> {
  abstract val asNullable: T?
  object None : Maybe<Nothing>() { override val asNullable: Nothing? get() = null }
  class Just<T>(val value: T) : Maybe<T>() { override val asNullable: T get() = value }
}

fun <T> IPropertyView<T>.adviseWithPrev(lifetime: Lifetime, handler: (prev: Maybe<T>, cur: T) -> Unit) {
  var prev: Maybe<T> = Maybe.None
  advise(lifetime) { cur -> handler(prev, cur); prev = Maybe.Just(cur) }
}

fun <T> IPropertyView<T>.flowInto(lifetime: Lifetime, target: IProperty<T>) = advise(lifetime) { target.set(it) }

/**
 * This stub passes the outer lifetime to the action, so whatever the action registers outlives the
 * value turning false again, unlike rd, whose whenTrue gives the action a nested lifetime that
 * ends on the next change of the value.
 */
fun IPropertyView<Boolean>.whenTrue(lifetime: Lifetime, action: (Lifetime) -> Unit) =
  advise(lifetime) { if (it) action(lifetime) }

/** A list that tells its listeners of each added, removed or replaced element. */
class ViewableList<T : Any> : AbstractMutableList<T>() {
  data class Event<T>(val index: Int, val oldValue: T?, val newValue: T?)

  private val storage = ArrayList<T>()
  private val changes = Signal<Event<T>>()
  override val size: Int get() = storage.size
  override fun get(index: Int): T = storage[index]
  override fun add(index: Int, element: T) { storage.add(index, element); changes.fire(Event(index, null, element)) }
  override fun removeAt(index: Int): T = storage.removeAt(index).also { changes.fire(Event(index, it, null)) }
  override fun set(index: Int, element: T): T = storage.set(index, element).also { changes.fire(Event(index, it, element)) }
  fun advise(lifetime: Lifetime, handler: (Event<T>) -> Unit) {
    changes.advise(lifetime, handler)
    storage.forEachIndexed { index, element -> handler(Event(index, null, element)) }
  }
}
