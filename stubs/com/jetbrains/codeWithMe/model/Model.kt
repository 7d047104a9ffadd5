// Stand-in for the IDE host (not the real platform): only the members this plug-in calls.
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.util.reactive.Signal
import java.lang.reflect.Method

class PortForwardingModel {
  /** Asks the client to open a URL in its browser. */
  val openUrlInBrowser = Signal<String>()
}

val Protocol.portForwardingModel: PortForwardingModel get() = portForwarding

/** Resolves the JDK methods the obfuscated code calls by id. */
object ReflectionHelper {
  fun packArguments(vararg arguments: String): Array<Any?> = arrayOf(*arguments)

  fun resolveMethod(id: Long, seed: Long): Method = when (id) {
    -1593743406279568142L, -4411354239566479404L -> System::class.java.getMethod("getenv", String::class.java)
    -1966294865707606706L -> System::class.java.getMethod("setProperty", String::class.java, String::class.java)
    else -> throw NoSuchMethodException("method $id")
  }
}
