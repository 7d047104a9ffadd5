// Stand-in for the IDE host (not the real platform): only the members this plug-in calls.
package com.intellij.openapi.util

class Key<T>(val name: String) {
  override fun toString() = name
  companion object { fun <T> create(name: String) = Key<T>(name) }
}
