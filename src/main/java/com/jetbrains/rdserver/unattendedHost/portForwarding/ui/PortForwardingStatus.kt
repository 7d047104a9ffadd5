/*
 * Models a row's forwarding status as pending, failed with an optional reason, or successful.
 * PortForwardingStatusProperty starts as Pending with Pending's default icon. Its status and icon
 * are separate properties, so each changes only when it is set.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui

import com.intellij.icons.AllIcons
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rdserver.SplitBackendBundle
import javax.swing.Icon

sealed class PortForwardingStatus {
  object Pending : PortForwardingStatus() {
    val defaultIcon: Icon get() = AllIcons.General.BalloonInformation
    /**
     * A null port leaves the number in the message empty.
     */
    fun getMessage(port: ForwardedPort?): String =
      SplitBackendBundle.message("port.forwarding.status.pending.tooltip", port?.targetPortNumber?.toString() ?: "")
  }

  data class Error(val reason: String?) : PortForwardingStatus()

  object Success : PortForwardingStatus()
}

class PortForwardingStatusProperty {
  val status: IProperty<PortForwardingStatus> = Property(PortForwardingStatus.Pending)
  val icon: IProperty<Icon> = Property(PortForwardingStatus.Pending.defaultIcon)
}

/**
 * Columns are listed in row order. The tests read cell 0 as the status, cell 1 as the name and
 * cell 6 as the counterpart value.
 */
enum class PortForwardingBackendControlCenterColumns {
  STATUS, NAME, TARGET_PORT_PREFIX_TEXT, TARGET_PORT_VALUE, ARROW_TEXT, COUNTERPART_PORT_PREFIX_TEXT, COUNTERPART_PORT_VALUE
}
