package com.jetbrains.rdserver.ports

import java.net.BindException
import java.net.InetAddress
import java.net.ServerSocket

/** Says which port the host listens on. */
sealed interface PortSpec {
  fun bind(address: InetAddress): ServerSocket
}

/** Exactly this port; binding fails when it is taken. */
data class FixedPortSpec(val port: Int) : PortSpec {
  override fun bind(address: InetAddress) = ServerSocket(port, 50, address)
}

/** The default port, else the next free one above it. */
data class HostPort(val defaultPort: Int, val attempts: Int = 100) : PortSpec {
  override fun bind(address: InetAddress): ServerSocket {
    for (port in defaultPort until defaultPort + attempts) {
      try {
        return ServerSocket(port, 50, address)
      }
      catch (_: BindException) {
      }
    }
    throw BindException("No free port in $defaultPort..${defaultPort + attempts - 1}")
  }
}

object DefaultPorts {
  val UNATTENDED_HOST = HostPort(5990)
  val DEFAULT_PORT: PortSpec = UNATTENDED_HOST
}
