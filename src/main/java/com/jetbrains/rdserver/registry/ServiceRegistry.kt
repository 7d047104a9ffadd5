/*
 * One shared ServiceRegistry holds a CwmLobbyService. Both of its join links stay null until
 * registerLinks sets them together.
 */
package com.jetbrains.rdserver.registry

/** Keeps the join links the lobby hands to clients. */
class CwmLobbyService {
  @Volatile var httpLink: String? = null
    private set
  @Volatile var gatewayLink: String? = null
    private set

  fun registerLinks(httpLink: String, gatewayLink: String) {
    this.httpLink = httpLink
    this.gatewayLink = gatewayLink
  }
}

class ServiceRegistry {
  val cwmLobbyService = CwmLobbyService()

  companion object {
    val instance = ServiceRegistry()
  }
}
