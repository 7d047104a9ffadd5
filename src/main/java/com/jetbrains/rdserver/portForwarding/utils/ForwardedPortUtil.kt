package com.jetbrains.rdserver.portForwarding.utils

import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isExposedPort

object ForwardedPortUtil {
  /** A TCP port the host forwards for itself, not one a user asked for. */
  fun isNonUserTcpPort(port: ForwardedPort): Boolean = !port.isUserPort && !port.configuration.isExposedPort()
}
