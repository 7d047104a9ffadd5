// Stand-in for the IDE host (not the real platform): only the members this plug-in calls.
package com.jetbrains.rd.util.lifetime

open class Lifetime {
  private val actions = ArrayList<() -> Unit>()
  @Volatile var isAlive = true
    private set

  fun onTermination(action: () -> Unit) {
    synchronized(actions) { if (isAlive) { actions.add(action); return } }
    action()
  }

  fun createNested(): LifetimeDefinition = LifetimeDefinition().also { nested -> onTermination { nested.terminate() } }

  protected fun terminateActions() {
    val toRun = synchronized(actions) { if (!isAlive) return; isAlive = false; actions.reversed().also { actions.clear() } }
    toRun.forEach { it() }
  }

  companion object { val Eternal = Lifetime() }
}

class LifetimeDefinition : Lifetime() {
  fun terminate() = terminateActions()
}
