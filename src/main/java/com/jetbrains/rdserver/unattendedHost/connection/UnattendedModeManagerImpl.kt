package com.jetbrains.rdserver.unattendedHost.connection

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Key
import com.jetbrains.rdserver.ports.PortSpec
import java.net.InetAddress
import java.net.ServerSocket
import java.security.SecureRandom
import java.util.HexFormat

/** Keeps the unattended mode and the server socket a client connects to. */
class UnattendedModeManagerImpl {
  /** [address] is (host, port); [token] is what a client must present. */
  data class DirectConnectionDetails(val address: Pair<String, Int>, val token: String)

  @Volatile var isUnattendedMode: Boolean = false
    private set
  private var details: DirectConnectionDetails? = null
  private var serverSocket: ServerSocket? = null

  fun setUnattendedMode(value: Boolean) {
    isUnattendedMode = value
  }

  /** Binds the server socket on [port] and [address] (loopback when null); later calls return the same details. */
  @Synchronized
  fun initUnattendedMode(address: InetAddress?, port: PortSpec): DirectConnectionDetails {
    details?.let { return it }
    val socket = port.bind(address ?: InetAddress.getLoopbackAddress())
    serverSocket = socket
    val token = HexFormat.of().formatHex(ByteArray(16).also { SecureRandom().nextBytes(it) })
    return DirectConnectionDetails(socket.inetAddress.hostAddress to socket.localPort, token).also { details = it }
  }

  fun remoteDevDirectLink(): String? = details?.let { "tcp://${it.address.first}:${it.address.second}#jt=${it.token}" }

  fun openProject(path: String): Project = ProjectManager.getInstance().loadAndOpenProject(path)

  companion object {
    private val instance = UnattendedModeManagerImpl()

    @JvmStatic
    fun getInstance(): UnattendedModeManagerImpl = instance

    val UNATTENDED_HOST_PROJECT_LINK_KEY = Key.create<String>("UNATTENDED_HOST_PROJECT_LINK")

    val shouldTrustAllProjects: Boolean
      get() = System.getenv("REMOTE_DEV_TRUST_PROJECTS").toBooleanWithNumerics() == true

    /** true or 1, false or 0 (any case), else null. */
    fun String?.toBooleanWithNumerics(): Boolean? = when (this?.trim()?.lowercase()) {
      "true", "1" -> true
      "false", "0" -> false
      else -> null
    }
  }
}
