// Stand-in for the host platform's protocol model: the port forwarding model of a client's
// protocol, and the resolvers of hidden calls, which resolve nothing here.
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.util.reactive.Signal
import java.lang.reflect.Method
import java.util.concurrent.ConcurrentHashMap

/** The protocol the backend talks to one client over. */
class Protocol

class PortForwardingModel {
  /** Asks the client to open a URL in its browser. */
  val openUrlInBrowser: Signal<String> = Signal()
}

private val portForwardingModels = ConcurrentHashMap<Protocol, PortForwardingModel>()

val Protocol.portForwardingModel: PortForwardingModel
  get() = portForwardingModels.getOrPut(this) { PortForwardingModel() }

object HiddenCallResolver {
  fun packArguments(vararg arguments: Any?): Array<Any?> = arrayOf(*arguments)

  fun resolveMethod(id: Long, key: Long): Method =
    throw UnsupportedOperationException("The call $id is hidden: the stand-in host resolves no hidden call")

  fun lookupMethod(id: Long, key: Long): Method = resolveMethod(id, key)
}

/** The same resolver, under the name the starter utilities call it by. */
typealias ReflectiveCall = HiddenCallResolver
