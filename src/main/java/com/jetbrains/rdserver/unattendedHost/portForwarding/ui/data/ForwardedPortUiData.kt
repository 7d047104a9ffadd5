/*
 * Builds and maintains one table row that shows a single forwarded port, with its status icon,
 * editable name, target and counterpart port cells. Reactive properties hold the row's texts.
 * `reset` copies values from the current `ForwardedPort` into them and binds name and description
 * edits back to the port's presentation. `asLineInTable` creates the controls and returns them in
 * the requested column order. Status changes rebuild the local-port cell as an editable text box,
 * an error label or a link, and the port text box validators feed a combined error flag.
 * Subclasses decide which control is the target and which is the counterpart, while the companion
 * holds shared icons, message lookups and string tables that are unmasked on first use.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data

import com.intellij.icons.AllIcons
import com.intellij.openapi.diagnostic.Logger
import com.intellij.ui.SimpleTextAttributes
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.portForwardingModel
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeLink
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.ide.model.uiautomation.ValidationStates
import com.jetbrains.rd.platform.codeWithMe.PlatformSplitBundle
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isExposedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rd.ui.bedsl.link
import com.jetbrains.rd.ui.bedsl.dsl.horizontalGrid
import com.jetbrains.rd.ui.bedsl.dsl.icon
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.ui.bedsl.dsl.richText
import com.jetbrains.rd.ui.bedsl.dsl.setElement
import com.jetbrains.rd.ui.bedsl.dsl.textBox
import com.jetbrains.rd.ui.bedsl.dsl.withMargin
import com.jetbrains.rd.ui.bedsl.dsl.withValidationRule
import com.jetbrains.rd.ui.bedsl.dsl.util.BeMarginsBuilder
import com.jetbrains.rd.ui.bedsl.dsl.util.ValidationCheckResult
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.util.reactive.IOptPropertyView
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.adviseWithPrev
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.rd.util.reactive.whenTrue
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.core.getProtocol
import com.jetbrains.rdserver.portForwarding.PortForwardingConfiguration
import com.jetbrains.rdserver.portForwarding.internal.ForwardedPortsFilter
import com.jetbrains.rdserver.toRichText
import com.jetbrains.rdserver.unattendedHost.getControllerSession
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingBackendControlCenterColumns
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingStatus
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingStatusProperty
import javax.swing.Icon

/**
 * Base for one row; every subscription made with the constructor's lifetime lives as long as the
 * row, and the port may be absent at construction and supplied later through
 * `forwardedPortProperty`.
 */
abstract class ForwardedPortUiData(val lifetime: Lifetime, forwardedPort: ForwardedPort? = null) {
    /**
     * The port this row shows; null until one is assigned, and the init block calls `reset` when
     * it replaces an earlier non-null port.
     */
    val forwardedPortProperty = Property(forwardedPort)

    /**
     * Its status drives the local-port cell through `createLocalPortWithUrl`, and its icon is
     * shown by the status control built in `asLineInTable`.
     */
    val statusProperty = PortForwardingStatusProperty()

    /**
     * Text of the remote port as typed in the row's remote text box; it is also read when a direct
     * link is built, so the link uses the value current at that moment.
     */
    internal val remotePortValueProperty = Property("")

    /**
     * Text of the local port; edited by the text box shown while pending, and overwritten with the
     * exposed URL by `updateRowAsExposed`.
     */
    internal val localPortValueProperty = Property("")

    /**
     * Two-way with the port's presentation name: `reset` loads it and `updateNameProperty` writes
     * later edits back to the current port.
     */
    val nameProperty: IProperty<String> = Property("")

    /**
     * Once this becomes true, `createLocalPortWithUrl` disables the row's editable cells; nothing
     * in this class enables them again.
     */
    val isReadOnlyProperty: IProperty<Boolean> = Property(false)

    val descriptionProperty: IProperty<String> = Property("")

    /**
     * Tooltip of the status icon; written by `updatePortStatus` and `updateRowAsReadonly`, with
     * the later write winning.
     */
    val tooltipProperty = Property<String?>("")

    /**
     * Combined flag, true when either port text box last failed validation; recomputed from the
     * two flags below whenever either box reports a result.
     */
    private val myHasError: IOptProperty<Boolean> = OptProperty(false)

    /**
     * Last validation outcome of the remote port text box; kept so a change in one box does not
     * lose the other box's state.
     */
    private var remotePortHasError = false

    /**
     * Last validation outcome of the local port text box created in the pending state.
     */
    private var localPortHasError = false

    /**
     * Nested lifetime that owns the name and description write-back subscriptions for the current
     * port; terminated on the next `reset` so edits stop reaching a port the row no longer shows.
     */
    private var presentationLifetime: LifetimeDefinition? = null

    /**
     * Read-only view of the combined error flag for callers outside the row.
     */
    val hasError: IOptPropertyView<Boolean>
        get() = myHasError

    abstract val name: String

    /** Prefix describing the target port in human terms. */
    abstract val targetPortPrefix: String

    /** Target port value as text; refreshed from the forwarded port on [reset]. */
    abstract val targetPortValueProperty: IProperty<String>

    /** Prefix describing the counterpart port in human terms. */
    abstract val counterpartPortPrefix: String

    /** Counterpart port value as text; set once the server socket port gets assigned. */
    abstract val counterpartPortValueProperty: IProperty<String>

    abstract val isReadOnly: Boolean

    /**
     * Returns the control for the target port column; it is given the local-port grid and
     * remote-port text box so it can return one of them.
     */
    abstract fun getTargetPortControl(localPortUrl: BeGrid, remotePortTextBox: BeTextBox): BeControl

    /**
     * Returns the control for the counterpart port column from the same two controls passed to
     * `getTargetPortControl`.
     */
    abstract fun getCounterpartPortControl(localPortUrl: BeGrid, remotePortTextBox: BeTextBox): BeControl

    abstract fun getPortToForwardOrNull(): Int?

    abstract fun getPreferedServerSocketPortNumberOrNull(): Int?
    abstract fun onReset(forwardedPort: ForwardedPort)

    /**
     * `adviseWithPrev` reports no previous value on the first notification, so the initial port
     * does not trigger a reset here; only switching away from an earlier non-null port does.
     */
    init {
        forwardedPortProperty.adviseWithPrev(lifetime) { prev, _ ->
            if (prev.asNullable != null) {
                reset()
            }
        }
    }

    /**
     * Does nothing when no port is set. The old presentation lifetime is ended before the new name
     * is written, because otherwise the old subscription would copy the new port's name into the
     * old port. `onReset` runs last, so subclasses see the refreshed properties.
     */
    fun reset() {
        forwardedPortProperty.value?.let {
            presentationLifetime?.terminate()
            // The nested lifetime also ends when the row's lifetime ends, so write-back
            // subscriptions never outlive the row.
            val portLifetime = lifetime.createNested().also { nested -> presentationLifetime = nested }
            updateTargetPortValueProperty(it)
            updateNameProperty(it, portLifetime)
            updateDescriptionProperty(it, portLifetime)
            onReset(it)
        }
    }

    /**
     * Every control is created on each call whether or not its column is requested, and the result
     * follows the iteration order of `columns`. A null set gives an empty list, and a set of
     * STATUS and NAME gives the status icon followed by the name text box.
     */
    fun asLineInTable(lifetime: Lifetime, columns: Set<PortForwardingBackendControlCenterColumns>?): List<BeControl> {
        // The icon follows `statusProperty.icon`, and its tooltip mirrors `tooltipProperty` for
        // the given lifetime.
        val portForwardingStatusControl = icon(lifetime, statusProperty.icon).also { forwardingStatusIcon ->
            tooltipProperty.flowInto(lifetime, forwardingStatusIcon.tooltip)
        }

        // name

        val nameTextBox = textBox(nameProperty, lifetime)

        // target port label

        val targetPortLabel = withMargin(richText(targetPortPrefix.lowercase().replaceFirstChar { it.titlecaseChar() }.toRichText(SimpleTextAttributes.GRAY_ATTRIBUTES)), BeMarginsBuilder.margin(20, 0, 20, 0))

        // counterpart port label and arrow

        val prefix = withMargin(richText(counterpartPortPrefix.lowercase().toRichText(SimpleTextAttributes.GRAY_ATTRIBUTES)), BeMarginsBuilder.margin(20, 0, 20, 0))
        val arrow = richText("".toRichText(SimpleTextAttributes.GRAY_ATTRIBUTES))

        // remote port text box and local port (with url if applicable)

        val leftPort = createRemotePortTextBox(lifetime, remotePortValueProperty)
        // Built after the remote text box because the local cell disables that box once forwarding
        // succeeds, the row turns read-only or the port is exposed.
        val rightPort = createLocalPortWithUrl(lifetime, leftPort, nameTextBox)

        // Both port controls come from the same two instances, so the target and counterpart cells
        // share one remote box and one local grid.
        val targetPort = getTargetPortControl(rightPort, leftPort)

        val counterpartPort = getCounterpartPortControl(rightPort, leftPort)

        // The `when` covers every column constant, so adding a column requires a new branch here.
        return columns?.map { column ->
            when (column) {
                PortForwardingBackendControlCenterColumns.STATUS -> portForwardingStatusControl
                PortForwardingBackendControlCenterColumns.NAME -> nameTextBox
                PortForwardingBackendControlCenterColumns.TARGET_PORT_PREFIX_TEXT -> targetPortLabel
                PortForwardingBackendControlCenterColumns.TARGET_PORT_VALUE -> targetPort
                PortForwardingBackendControlCenterColumns.ARROW_TEXT -> arrow
                PortForwardingBackendControlCenterColumns.COUNTERPART_PORT_PREFIX_TEXT -> prefix
                PortForwardingBackendControlCenterColumns.COUNTERPART_PORT_VALUE -> counterpartPort
            }
        } ?: emptyList()
    }

    /**
     * Maps the server socket state to a row status. For Assigned with port 8080, "8080" is written
     * into the counterpart value before the status becomes Success, so status subscribers already
     * see the port number when they rebuild the cell.
     */
    fun updateStateDependentData(newState: ServerSocketPortState) {
        val status = when (newState) {
            is ServerSocketPortState.Assigned -> {
                counterpartPortValueProperty.set(newState.port.toString())
                PortForwardingStatus.Success
            }
            is ServerSocketPortState.FailedToAssign -> PortForwardingStatus.Error(newState.reason)
            is ServerSocketPortState.NotAssigned -> PortForwardingStatus.Pending
        }
        statusProperty.status.set(status)
    }

    /**
     * A missing presentation name is shown as an empty string. The write-back subscription is tied
     * to the port's nested lifetime so that it ends on the next reset.
     */
    private fun updateNameProperty(forwardedPort: ForwardedPort, portLifetime: Lifetime) {
        val name = forwardedPort.presentation.name ?: ""
        nameProperty.set(name)

        nameProperty.advise(portLifetime) { newName ->
            forwardedPort.presentation.name = newName
        }
    }

    /**
     * Same pattern as the name: a missing description becomes empty and edits flow back to the
     * current port's presentation until the next reset.
     */
    private fun updateDescriptionProperty(forwardedPort: ForwardedPort, portLifetime: Lifetime) {
        val description = forwardedPort.presentation.description ?: ""
        descriptionProperty.set(description)

        descriptionProperty.advise(portLifetime) { newDescription ->
            forwardedPort.presentation.description = newDescription
        }
    }

    /**
     * Copies the numeric target port as text; it runs before the name and description so that
     * `onReset` sees all three updated.
     */
    private fun updateTargetPortValueProperty(forwardedPort: ForwardedPort) {
        targetPortValueProperty.set(forwardedPort.targetPortNumber.toString())
    }

    /**
     * Mirrors one port text into another only when it parses and lies in the valid range,
     * otherwise clears the target. With "80a" the target becomes empty, and with an in-range
     * "8080" it becomes "8080".
     */
    protected fun advisePortValueUpdate(
        lifetime: Lifetime,
        sourcePortProperty: IProperty<String>,
        portToUpdateProperty: IProperty<String>,
    ) {
        sourcePortProperty.advise(lifetime) { local ->
            val portNumber = local.toIntOrNull()
            val newServiceRemotePort = if (portNumber != null && isPortNumberValid(portNumber)) local else ""

            portToUpdateProperty.set(newServiceRemotePort)
        }
    }

    /**
     * Returns the parsed number only when the text is an integer inside `validPortsRange`,
     * otherwise null; for example "abc" gives null after the first check. Every debug message is
     * built only when debug logging is enabled, so its string lookup is skipped otherwise.
     */
    protected fun getValidPortNumberOrNull(portString: String): Int? {
        val num = portString.toIntOrNull()

        if (logger.isDebugEnabled) {
            logger.debug(decryptString(-646937705, -646915783, 71312990050376L.toInt()) + num)
        }

        if (num == null) {
            if (logger.isDebugEnabled) {
                logger.debug(decryptString(-646937712, -646909525, 71312990050376L.toInt()) + portString)
            }
            return null
        }

        val isPortNumberValid = isPortNumberValid(num)

        if (logger.isDebugEnabled) {
            logger.debug(decryptString(-646937711, 646917096, 71312990050376L.toInt()) + portString +
                         decryptString(-646937710, 646906657, 71312990050376L.toInt()) + isPortNumberValid)
        }

        if (!isPortNumberValid) {
            return null
        }

        if (logger.isDebugEnabled) {
            logger.debug(decryptString(-646937709, -646922479, 71312990050376L.toInt()) + num)
        }

        return num
    }

    /**
     * Chooses how the local port becomes clickable: per-client reversed ports open through the
     * client session, and all other ports get a link with a fixed target.
     */
    private fun createLocalUrlLink(
        lifetime: Lifetime,
        forwardedPort: ForwardedPort,
        localPortValue: String,
        remotePortValue: String,
    ): BeLink {
        return if (forwardedPort.configuration.isPerClientReversedForwardedPort())
            createReversePortLocalUrlLink(lifetime, localPortValue)
        else
            createDirectPortLocalUrlLink(lifetime, localPortValue, remotePortValue)
    }

    /**
     * The link shows the local port but its target is built from a fixed prefix plus the remote
     * port value, both captured when the link is created.
     */
    private fun createDirectPortLocalUrlLink(
        lifetime: Lifetime,
        localPortValue: String,
        remotePortValue: String,
    ): BeLink {
        return link(localPortValue, lifetime, decryptString(309454984, -309454028, 4286686819148L.toInt()) + remotePortValue)
    }

    /**
     * The address is built only when the link is clicked, and it is sent through the controller
     * session's protocol model signal instead of being opened on this side.
     */
    private fun createReversePortLocalUrlLink(lifetime: Lifetime, localPortValue: String): BeLink {
        return link(localPortValue, lifetime) {
            val localAddressUrl = decryptString(-639808335, -639809281, 89450644068222L.toInt()) + localPortValue
            application.getControllerSession().getProtocol().portForwardingModel.openUrlInBrowser.fire(localAddressUrl)
        }
    }

    /**
     * Binds the remote port text box to its property and validator; each validation result updates
     * the remote flag and recomputes the combined error flag.
     */
    private fun createRemotePortTextBox(
        lifetime: Lifetime,
        portProperty: IProperty<String>,
    ): BeTextBox {
        return textBox(portProperty, lifetime)
            .withValidationRule(lifetime, remotePortTextBoxValidator)
            .apply {
                validationResult.advise(lifetime) {
                    remotePortHasError = it.state != ValidationStates.validationPassed
                    myHasError.set(remotePortHasError || localPortHasError)
                }
            }
    }

    /**
     * The returned grid starts empty and is filled by three subscriptions. Status changes first
     * call `reset` and then rebuild the cell. Port changes either show an exposed URL or redraw
     * for the current status. Read-only mode disables the cells. Whichever subscription fires last
     * decides what the cell shows.
     */
    protected fun createLocalPortWithUrl(lifetime: Lifetime, remotePortValueTextBox: BeTextBox, nameTextBox: BeTextBox): BeGrid {
        val localPortWithUrlGrid = horizontalGrid {}

        statusProperty.status.advise(lifetime) { newStatus ->
            reset()
            updatePortStatus(newStatus, remotePortValueTextBox, localPortWithUrlGrid)
        }

        forwardedPortProperty.advise(lifetime) { forwardedPort ->
            if (forwardedPort != null && forwardedPort.configuration.isExposedPort()) {
                // `isExposedPort` is taken to mean the configuration is a `UrlExposure`; the cast
                // throws otherwise.
                updateRowAsExposed(forwardedPort.configuration as PortConfiguration.UrlExposure, remotePortValueTextBox, localPortWithUrlGrid)
            }
            else {
                // Without an exposed URL the cell is redrawn for the status already stored, so
                // swapping ports refreshes the link for the new port.
                updatePortStatus(statusProperty.status.value, remotePortValueTextBox, localPortWithUrlGrid)
            }
        }

        isReadOnlyProperty.whenTrue(lifetime) {
            updateRowAsReadonly(remotePortValueTextBox, localPortWithUrlGrid, nameTextBox)
        }

        return localPortWithUrlGrid
    }

    /**
     * Rebuilds the local-port cell and the status icon and tooltip for one status. Pending shows
     * an editable, validated local port box. Error shows a label. Success disables the remote box
     * and shows a link. When the status is Success but no port is set, the error icon and tooltip
     * defaults stay in place.
     */
    private fun updatePortStatus(
        status: PortForwardingStatus,
        remotePortValueTextBox: BeTextBox,
        localPortWithUrlGrid: BeGrid,
    ) {
        val forwardedPort = forwardedPortProperty.value
        val localPortValue = localPortValueProperty.value
        val remotePortValue = remotePortValueProperty.value

        // Defaults that remain when no branch below replaces them.
        var tooltip = errorTooltipMessage
        var icon: Icon = errorIcon
        when (status) {
            is PortForwardingStatus.Pending -> {
                tooltip = status.getMessage(forwardedPort)
                icon = status.defaultIcon

                // A new text box is created on each pending update and bound to the row's
                // lifetime, not to the lifetime given to `asLineInTable`.
                val localPortTextBox = textBox(localPortValueProperty, lifetime)
                    .withValidationRule(lifetime, localPortTextBoxValidator)
                    .apply {
                        validationResult.advise(lifetime) {
                            localPortHasError = it.state != ValidationStates.validationPassed
                            myHasError.set(remotePortHasError || localPortHasError)
                        }
                    }

                localPortWithUrlGrid.setElement(localPortTextBox)
            }

            is PortForwardingStatus.Error -> {
                icon = errorIcon
                tooltip = errorTooltipMessage

                localPortWithUrlGrid.setElement(label(errorTooltipMessage))
            }

            is PortForwardingStatus.Success -> {
                // Once forwarding succeeded, the remote port can no longer be edited.
                remotePortValueTextBox.enabled.set(false)

                if (forwardedPort != null) {
                    localPortWithUrlGrid.setElement(createLocalUrlLink(lifetime, forwardedPort, localPortValue, remotePortValue))
                    // The port's own presentation icon and tooltip take precedence, and the shared
                    // forwarded icon and message are used only when they are absent.
                    icon = forwardedPort.presentation.icon ?: forwardedIcon
                    tooltip = forwardedPort.presentation.tooltip ?: forwardedStateTooltipMessage
                }
            }
        }

        // Published after the branch so that only one icon and tooltip write happens per update.
        tooltipProperty.set(tooltip)
        statusProperty.icon.set(icon)
    }

    /**
     * Shows the link if a port is set, then disables the remote box, the local grid and the name
     * box; the read-only tooltip replaces the status tooltip.
     */
    private fun updateRowAsReadonly(remotePortValueTextBox: BeTextBox,
                                    localPortWithUrlGrid: BeGrid,
                                    nameTextBox: BeTextBox) {
        tooltipProperty.set(readOnlyTooltipText)

        val forwardedPort = forwardedPortProperty.value
        val localPortValue = localPortValueProperty.value
        val remotePortValue = remotePortValueProperty.value

        if (forwardedPort != null) {
            localPortWithUrlGrid.setElement(createLocalUrlLink(lifetime, forwardedPort, localPortValue, remotePortValue))
        }

        remotePortValueTextBox.enabled.set(false)
        localPortWithUrlGrid.enabled.set(false)
        nameTextBox.enabled.set(false)
    }

    /**
     * Replaces the local port text with the exposed URL and shows a link whose text and target are
     * both that URL; both port cells are disabled.
     */
    private fun updateRowAsExposed(portConfiguration: PortConfiguration.UrlExposure, remotePortValueTextBox: BeTextBox,
                                   localPortUrlGrid: BeGrid) {
        localPortValueProperty.set(portConfiguration.exposedUrl)
        localPortUrlGrid.setElement(link(localPortValueProperty.value, lifetime, portConfiguration.exposedUrl))
        remotePortValueTextBox.enabled.set(false)
        localPortUrlGrid.enabled.set(false)
    }

    /**
     * Three outcomes: text that does not parse gives one error message, a number outside
     * `validPortsRange` gives a message carrying the number and the range, and anything else
     * passes.
     */
    protected fun validatePortString(portString: String): ValidationCheckResult {
        val portNumber = portString.toIntOrNull()
        return if (portNumber == null) {
            ValidationCheckResult(SplitBackendBundle.message(decryptString(-865631976, -865608074, 26018046253784L.toInt())),
                                  states = ValidationStates.validationError)
        }
        else if (!isPortNumberValid(portNumber)) {
            ValidationCheckResult(PlatformSplitBundle.message(decryptString(-865631975, -865610600, 26018046253784L.toInt()), portNumber,
                                                              PortForwardingConfiguration.validPortsRange.toString()),
                                  states = ValidationStates.validationError)
        }
        else ValidationCheckResult(states = ValidationStates.validationPassed)
    }

    /**
     * A blank local port passes, so the field may stay empty. Otherwise the shared range check
     * runs first, and only a valid number is checked against ports already forwarded on the
     * frontend side.
     */
    open val localPortTextBoxValidator: (String) -> ValidationCheckResult
        get() = { portString ->
            if (portString.isBlank())
                ValidationCheckResult(states = ValidationStates.validationPassed)
            else {
                val baseCheckResult = validatePortString(portString)

                if (baseCheckResult.states != ValidationStates.validationPassed)
                    baseCheckResult
                else {
                    val portNumber = portString.toIntOrNull()
                    when {
                        portNumber == null -> ValidationCheckResult(SplitBackendBundle.message(decryptString(-645213750, -645233313, 92624619489855L.toInt())),
                                                                    states = ValidationStates.validationError)
                        isFrontendPortAlreadyForwarded(portNumber) -> ValidationCheckResult(SplitBackendBundle.message(
                            decryptString(-645213751, 645232056, 92624619489855L.toInt())),
                                                                                             states = ValidationStates.validationError)
                        else -> ValidationCheckResult(states = ValidationStates.validationPassed)
                    }
                }
            }
        }

    /**
     * Unlike the local validator, a blank remote port fails, because it does not parse. `toInt`
     * cannot throw here, since the base check already confirmed the text parses.
     */
    open val remotePortTextBoxValidator: (String) -> ValidationCheckResult
        get() = { portString ->
            val baseCheckResult = validatePortString(portString)

            if (baseCheckResult.states != ValidationStates.validationPassed)
                baseCheckResult
            else {
                val portNumber = portString.toInt()

                if (isBackendPortAlreadyForwarded(portNumber))
                    ValidationCheckResult(SplitBackendBundle.message(decryptString(622352162, -622354053, 1795918679253L.toInt())),
                                          states = ValidationStates.validationError)
                else
                    ValidationCheckResult(states = ValidationStates.validationPassed)
            }
        }

    /**
     * True when the filter finds at least one port of the controller session's per-client manager
     * that uses this backend port.
     */
    private fun isBackendPortAlreadyForwarded(port: Int): Boolean {
        return !ForwardedPortsFilter.filterBackendForwardedPorts(
            PerClientPortForwardingManager.getInstance(application.getControllerSession()).getPorts(), port).isEmpty()
    }

    /**
     * Checks whether a forwarded port with this frontend port already exists.
     */
    private fun isFrontendPortAlreadyForwarded(port: Int): Boolean {
        // Same lookup as the backend check, but filtered by the frontend side of each forwarded
        // port.
        return !ForwardedPortsFilter.filterFrontendForwardedPorts(
            PerClientPortForwardingManager.getInstance(application.getControllerSession()).getPorts(), port).isEmpty()
    }

    /**
     * Shared by all rows: logger, icons, message lookups, the range check and the string tables
     * with their unpacking and unmasking helpers.
     */
    companion object {
        /**
         * Masked strings for `decryptString`; any index it derives must fall in 0..39, and the two
         * unpack calls below fill slots from 0 onward.
         */
        private val encryptedStrings = arrayOfNulls<String>(40)
        /**
         * Cache parallel to the masked array; a filled slot is returned without recomputation.
         */
        private val decryptedStrings = arrayOfNulls<String>(40)
        /**
         * Masked strings for `decryptCompanionString`, filled by the third unpack call.
         */
        private val companionEncryptedStrings = arrayOfNulls<String>(3)
        private val companionDecryptedStrings = arrayOfNulls<String>(3)

        // Strings are stored masked and unpacked when the class is loaded.
        init {
            // The first call fills `encryptedStrings` from slot 0 and returns the next free slot,
            // and the second call continues from that slot; each call passes its own first chunk
            // length and key.
            val next = unpackStrings(encryptedStrings, 0, "\u001cO7}[#u\u001c\u0001\u001c\u0001\u001c\u0001\u001c\u0001\u001c\u0001\u001c\u0001\u001c\u0001\u001c\u0001\u001c\u0001\u001c\u0001\u001c\u0022\u00f9\u00e1\u00d0\u00a0\u00b3u0+\u0013ly\u00d8k]*\u00ad\u0085\u00c1\u001e\u00b1 `\u0011\u00b0L\u0016Bq\u000f?f\u007f\u008d\u0008\u0013\u009ah@\u00ea\u00d0D0%\u00ce\u00ea\u00f0\u00a7?\u00d5ohUe|\u0005\u00e4\u00b7\u00b1%&\u000b\u0024\u00c0\u00d6Y\u00bdS\u00cc\u0087L\u008bd\u0012^uX\u00f8\u0024\u00a1\u00d0\u00b6F%\u00f1<R\u00e6:)\u001e\u00e9\u0011/\u00d0\u00f1\u00b5\u00f2\u00da\u00a34\u0081\u0001\u00f6O\u00c6\u00c8\u0007\u00bf\u00c2", 8, 20, ::stringChunkSalt)
            unpackStrings(encryptedStrings, next, "\u0011B:pV.x\u0011B:pV\u0001\u0011\u0001\u0011!\u00ac\u001a0<\u00b4\u008a\u0011\u00ec+i\u0007\u00a4\u0024\u0011\u00c2S\u000ag\u00ed\u008b\u00ac\u0080\u00edn\u0098\u00f6G\u00fe\u0013\u00edr\u0091\u00b2!\u0017EG\u00d7Z\u00f7\u00ccC\u0090\u009cp\u001a\u00ca\u00c6\u001f\u00a9\u00b18\u009a`B\u00fc*\u00c09-;\u000a\u00da7\u00a0Er\u0001\u0011\u0001\u0011\u0001\u0011\u0001\u0011\u0001\u0011\u0011\u0015\u00f8\u001a\u001c#C5\u00ab\u00ff^\u0095\u0008\u0006\u008c\u00b3\u009b\u00f8\u0001\u0011\u0001\u0011\u0001\u0011\u0001\u0011\u0001\u0011'\u0086\u00dbu\u0004\u001c\u008d\u0004\u000c\u0089uS'\u00aea\u0093]<\u00a6\u00a5\u00a6\u00d4\u00d2\u00f7w{\u00b8\u00ec\u0080|;\u008au4\u001c\u001b(&\u0009\u0011,\u00f4p;q\u00d5#=\u00d9\u00ae\u00cf\u00b7p2\u008b\u0000\u0000N\u000d\u00eb\u00d3\u001d|\u00ce\u00a2\u005c\u0002\u0008\u00d8\u00e3\u00d8Q\u00cf'\u005c!\u00de\u005c\u00aa\u00f7\u00a8\u0084?\u00ac\u0097-\u00ac\u00a10K\u00b4d\u00111+\u00d2\u0007\u00d3\u0024\u00ff\u00c2\u008e\u0008\u00d6\u00f0\u00ed\u00a9?\u001d\u00f7\u00aeR\u00b2[\u00a8\u0010\u0083\u000f\u008d\u00dd\u0086\u0018\u001c.\u00d2\u0090\u0096\u00fa\u009e\u00fa\u00f6", 12, 25, ::stringChunkSalt)
            unpackStrings(companionEncryptedStrings, 0, "\u0084\u008f\u0024\u0093\u00d9\u0090t\u00ce.<\u00ba\u00e1|q\u00a8\u00f6U\u00d5\u0099J\u00c0\u00c4\u00b8X\u001a\u00ffnzeR\u0090K\u00b3\u00e15\u00b2\u0099\u00e0#_\u00ec2\u0000\u0097\u00c2\u0088\u00a8\u00a0X\u0094\u0089\u0086=\u0011\u00d9U\u00a7A5(\u00d0\u0085\u00ae\u00d2\u0088\u00b8^\u00cbk\u009c\u0012\u00f5i\u00f3\u000a\u00a6\u0001\u00df\u0013\u000b\u0091\u00ec\u0092^B\u005c\u00c3\u001d\u0097\u00df\u0013\u00e3\u00ca\u009e\u0016By\u00063\u0005(\u00d0\u0011\u00ae@\u0088\u00ea^\u0081k\u00d5\u0012\u00dci\u00d6\u000a\u0002\u0001K\u0013\u0099\u0091\u00be\u0092\u0000H\u0012\u00da\u00ea\u00d8\u008dM\u00ff)\u00a3j\u00e5\u00f6\u00f2\u00c2\u009b", 59, 125, ::companionStringChunkSalt)
        }

        /**
         * Created after the string tables in the companion's initialization order, but it does not
         * depend on them.
         */
        private val logger = Logger.getInstance(ForwardedPortUiData::class.java)

        /**
         * Also the default icon in `updatePortStatus` when no status branch replaces it.
         */
        private val errorIcon: Icon = AllIcons.General.BalloonError

        private val forwardedIcon: Icon = AllIcons.General.InspectionsOK

        /**
         * A getter rather than a stored value, so the bundle lookup runs on each access.
         */
        private val errorTooltipMessage: String
            get() = SplitBackendBundle.message(decryptCompanionString(980695737, -980710436, 133918060992565L.toInt()))

        private val forwardedStateTooltipMessage: String
            get() = SplitBackendBundle.message(decryptCompanionString(1716420571, 1716412443, 131466370358614L.toInt()))

        private val readOnlyTooltipText: String
            get() = SplitBackendBundle.message(decryptCompanionString(676273897, -676293334, 79796873690215L.toInt()))

        /**
         * The single range rule shared by parsing, mirroring and validation, so a change to
         * `validPortsRange` affects all of them.
         */
        private fun isPortNumberValid(port: Int): Boolean {
            return port in PortForwardingConfiguration.validPortsRange
        }

        /** Splits [blob] into length-prefixed chunks, unmasks each and stores it from [start]; returns the next free slot. */
        private fun unpackStrings(target: Array<String?>, start: Int, blob: String, firstLength: Int, key: Int, salt: (Int) -> Int): Int {
            // The first chunk has length `firstLength`; every later chunk is preceded by one char
            // holding its length. With a first length of 8, chars 0 to 7 form the first string and
            // char 8 gives the length of the next.
            var count = start
            var offset = 0
            var chunkLength = firstLength
            while (true) {
                val chars = blob.substring(offset, offset + chunkLength).toCharArray()
                var index = 0
                // A do-while unmasks at least one char, so every chunk length must be at least
                // one.
                do {
                    // Each char is XORed with the key combined with a salt chosen by its position
                    // inside the chunk, so the salt restarts at index 0 for every chunk.
                    chars[index] = (chars[index].code xor (key xor salt(index))).toChar()
                    index++
                } while (index < chars.size)
                // Interned before storing, so equal strings share one instance.
                target[count++] = String(chars).intern()
                offset += chunkLength
                // Stops when the offset reaches the end of the blob and returns the slot after the
                // last one written.
                if (offset >= blob.length) return count
                chunkLength = blob[offset].code
                offset++
            }
        }

        /**
         * Salt that repeats every seven positions within a chunk.
         */
        private fun stringChunkSalt(index: Int): Int = when (index % 7) {
            0 -> 118; 1 -> 37; 2 -> 93; 3 -> 23; 4 -> 49; 5 -> 73; else -> 31
        }

        /**
         * Separate salt sequence used only for the companion table.
         */
        private fun companionStringChunkSalt(index: Int): Int = when (index % 7) {
            0 -> 122; 1 -> 64; 2 -> 37; 3 -> 78; 4 -> 57; 5 -> 101; else -> 62
        }

        /**
         * Derives a slot from id, seed and a fixed mask, then unmasks and caches that slot's
         * string on first use. A table chooses a shift from the low byte of the first masked char.
         * Two running keys come from the low byte and the second byte of `keyBits xor seed`, each
         * reduced by the shift.
         */
        private fun decryptString(id: Int, keyBits: Int, seed: Int): String {
            val index = (id xor seed xor 0x1bd4) and 0xffff
            if (decryptedStrings[index] == null) {
                val chars = encryptedStrings[index]!!.toCharArray()
                val shift = when (chars[0].code and 0xff) {
                    0 -> 140; 1 -> 217; 2 -> 0; 3 -> 70; 4 -> 159; 5 -> 84; 6 -> 131; 7 -> 160
                    8 -> 91; 9 -> 150; 10 -> 249; 11 -> 105; 12 -> 23; 13 -> 58; 14 -> 109; 15 -> 187
                    16 -> 63; 17 -> 106; 18 -> 158; 19 -> 177; 20 -> 178; 21 -> 253; 22 -> 226; 23 -> 117
                    24 -> 34; 25 -> 16; 26 -> 118; 27 -> 205; 28 -> 61; 29 -> 207; 30 -> 146; 31 -> 245
                    32 -> 124; 33 -> 88; 34 -> 219; 35 -> 96; 36 -> 67; 37 -> 162; 38 -> 72; 39 -> 43
                    40 -> 64; 41 -> 49; 42 -> 234; 43 -> 191; 44 -> 138; 45 -> 170; 46 -> 137; 47 -> 27
                    48 -> 115; 49 -> 89; 50 -> 134; 51 -> 224; 52 -> 15; 53 -> 103; 54 -> 26; 55 -> 235
                    56 -> 47; 57 -> 21; 58 -> 220; 59 -> 241; 60 -> 240; 61 -> 153; 62 -> 90; 63 -> 189
                    64 -> 28; 65 -> 144; 66 -> 152; 67 -> 254; 68 -> 210; 69 -> 175; 70 -> 3; 71 -> 44
                    72 -> 20; 73 -> 100; 74 -> 237; 75 -> 127; 76 -> 102; 77 -> 83; 78 -> 125; 79 -> 142
                    80 -> 247; 81 -> 218; 82 -> 181; 83 -> 112; 84 -> 94; 85 -> 60; 86 -> 132; 87 -> 172
                    88 -> 80; 89 -> 149; 90 -> 123; 91 -> 166; 92 -> 126; 93 -> 33; 94 -> 190; 95 -> 40
                    96 -> 206; 97 -> 167; 98 -> 143; 99 -> 232; 100 -> 165; 101 -> 59; 102 -> 145; 103 -> 24
                    104 -> 154; 105 -> 87; 106 -> 174; 107 -> 198; 108 -> 161; 109 -> 250; 110 -> 236; 111 -> 1
                    112 -> 13; 113 -> 65; 114 -> 209; 115 -> 164; 116 -> 38; 117 -> 99; 118 -> 55; 119 -> 52
                    120 -> 56; 121 -> 230; 122 -> 111; 123 -> 228; 124 -> 188; 125 -> 71; 126 -> 66; 127 -> 168
                    128 -> 215; 129 -> 203; 130 -> 211; 131 -> 239; 132 -> 14; 133 -> 6; 134 -> 202; 135 -> 32
                    136 -> 248; 137 -> 57; 138 -> 157; 139 -> 4; 140 -> 180; 141 -> 79; 142 -> 197; 143 -> 119
                    144 -> 82; 145 -> 35; 146 -> 30; 147 -> 54; 148 -> 193; 149 -> 194; 150 -> 255; 151 -> 73
                    152 -> 242; 153 -> 192; 154 -> 46; 155 -> 156; 156 -> 69; 157 -> 204; 158 -> 129; 159 -> 155
                    160 -> 10; 161 -> 121; 162 -> 114; 163 -> 122; 164 -> 22; 165 -> 252; 166 -> 81; 167 -> 179
                    168 -> 75; 169 -> 151; 170 -> 231; 171 -> 171; 172 -> 17; 173 -> 173; 174 -> 227; 175 -> 196
                    176 -> 201; 177 -> 214; 178 -> 98; 179 -> 9; 180 -> 229; 181 -> 222; 182 -> 223; 183 -> 77
                    184 -> 41; 185 -> 195; 186 -> 97; 187 -> 186; 188 -> 184; 189 -> 11; 190 -> 238; 191 -> 233
                    192 -> 39; 193 -> 31; 194 -> 148; 195 -> 251; 196 -> 182; 197 -> 185; 198 -> 176; 199 -> 135
                    200 -> 7; 201 -> 18; 202 -> 85; 203 -> 42; 204 -> 107; 205 -> 116; 206 -> 53; 207 -> 5
                    208 -> 101; 209 -> 8; 210 -> 92; 211 -> 183; 212 -> 200; 213 -> 104; 214 -> 37; 215 -> 163
                    216 -> 12; 217 -> 25; 218 -> 48; 219 -> 45; 220 -> 130; 221 -> 169; 222 -> 2; 223 -> 244
                    224 -> 74; 225 -> 133; 226 -> 95; 227 -> 141; 228 -> 78; 229 -> 29; 230 -> 213; 231 -> 221
                    232 -> 19; 233 -> 199; 234 -> 120; 235 -> 36; 236 -> 108; 237 -> 246; 238 -> 93; 239 -> 86
                    240 -> 62; 241 -> 136; 242 -> 139; 243 -> 212; 244 -> 68; 245 -> 243; 246 -> 76; 247 -> 128
                    248 -> 50; 249 -> 225; 250 -> 110; 251 -> 147; 252 -> 208; 253 -> 51; 254 -> 113
                    else -> 216
                }
                val mixed = keyBits xor seed
                var evenKey = (mixed and 0xff) - shift
                // Wraps the subtraction into 0..255; a low byte of 10 with a shift of 20 gives
                // -10, which becomes 246.
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((mixed and 0xffff) ushr 8) - shift
                if (oddKey < 0) {
                    oddKey += 256
                }
                // Even and odd positions are unmasked with separate keys, so neighbouring chars
                // never share a key value.
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor evenKey).toChar()
                        // Rotates the 8-bit key right by three and mixes in the char just
                        // unmasked, so each key depends on all earlier chars at that parity; a key
                        // of 1 rotates to 32 before the XOR.
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (chars[i].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                    }
                }
                // Cached and interned so later calls with the same slot return the same instance.
                decryptedStrings[index] = String(chars).intern()
            }
            return decryptedStrings[index]!!
        }

        /**
         * Same unmasking scheme as `decryptString`, but with its own slot mask, shift table and
         * three-slot arrays; a derived index outside 0..2 throws.
         */
        private fun decryptCompanionString(id: Int, keyBits: Int, seed: Int): String {
            val index = (id xor seed xor 0x628c) and 0xffff
            if (companionDecryptedStrings[index] == null) {
                val chars = companionEncryptedStrings[index]!!.toCharArray()
                val shift = when (chars[0].code and 0xff) {
                    0 -> 180; 1 -> 56; 2 -> 20; 3 -> 31; 4 -> 145; 5 -> 172; 6 -> 8; 7 -> 232
                    8 -> 76; 9 -> 252; 10 -> 13; 11 -> 136; 12 -> 43; 13 -> 139; 14 -> 181; 15 -> 248
                    16 -> 78; 17 -> 184; 18 -> 116; 19 -> 250; 20 -> 152; 21 -> 144; 22 -> 123; 23 -> 18
                    24 -> 192; 25 -> 47; 26 -> 199; 27 -> 226; 28 -> 161; 29 -> 101; 30 -> 216; 31 -> 174
                    32 -> 213; 33 -> 74; 34 -> 215; 35 -> 5; 36 -> 11; 37 -> 131; 38 -> 179; 39 -> 228
                    40 -> 237; 41 -> 197; 42 -> 26; 43 -> 168; 44 -> 68; 45 -> 229; 46 -> 72; 47 -> 100
                    48 -> 240; 49 -> 133; 50 -> 217; 51 -> 24; 52 -> 38; 53 -> 45; 54 -> 169; 55 -> 183
                    56 -> 104; 57 -> 77; 58 -> 188; 59 -> 64; 60 -> 96; 61 -> 201; 62 -> 251; 63 -> 61
                    64 -> 239; 65 -> 35; 66 -> 75; 67 -> 146; 68 -> 19; 69 -> 114; 70 -> 158; 71 -> 175
                    72 -> 170; 73 -> 27; 74 -> 23; 75 -> 120; 76 -> 244; 77 -> 149; 78 -> 154; 79 -> 177
                    80 -> 103; 81 -> 223; 82 -> 40; 83 -> 134; 84 -> 220; 85 -> 14; 86 -> 221; 87 -> 132
                    88 -> 165; 89 -> 107; 90 -> 71; 91 -> 208; 92 -> 83; 93 -> 255; 94 -> 126; 95 -> 127
                    96 -> 54; 97 -> 218; 98 -> 195; 99 -> 111; 100 -> 51; 101 -> 137; 102 -> 167; 103 -> 147
                    104 -> 50; 105 -> 66; 106 -> 176; 107 -> 173; 108 -> 236; 109 -> 80; 110 -> 15; 111 -> 190
                    112 -> 99; 113 -> 135; 114 -> 42; 115 -> 63; 116 -> 138; 117 -> 37; 118 -> 7; 119 -> 122
                    120 -> 87; 121 -> 238; 122 -> 112; 123 -> 143; 124 -> 187; 125 -> 121; 126 -> 53; 127 -> 65
                    128 -> 21; 129 -> 3; 130 -> 6; 131 -> 246; 132 -> 128; 133 -> 142; 134 -> 204; 135 -> 202
                    136 -> 200; 137 -> 130; 138 -> 57; 139 -> 219; 140 -> 194; 141 -> 241; 142 -> 108; 143 -> 243
                    144 -> 39; 145 -> 118; 146 -> 22; 147 -> 98; 148 -> 115; 149 -> 233; 150 -> 33; 151 -> 235
                    152 -> 191; 153 -> 230; 154 -> 97; 155 -> 12; 156 -> 148; 157 -> 150; 158 -> 193; 159 -> 178
                    160 -> 17; 161 -> 105; 162 -> 55; 163 -> 247; 164 -> 242; 165 -> 140; 166 -> 70; 167 -> 91
                    168 -> 164; 169 -> 155; 170 -> 49; 171 -> 151; 172 -> 227; 173 -> 25; 174 -> 249; 175 -> 198
                    176 -> 92; 177 -> 59; 178 -> 253; 179 -> 41; 180 -> 109; 181 -> 48; 182 -> 46; 183 -> 224
                    184 -> 209; 185 -> 124; 186 -> 225; 187 -> 69; 188 -> 196; 189 -> 32; 190 -> 106; 191 -> 62
                    192 -> 4; 193 -> 1; 194 -> 93; 195 -> 203; 196 -> 234; 197 -> 28; 198 -> 73; 199 -> 86
                    200 -> 254; 201 -> 67; 202 -> 0; 203 -> 34; 204 -> 30; 205 -> 231; 206 -> 186; 207 -> 212
                    208 -> 182; 209 -> 163; 210 -> 141; 211 -> 210; 212 -> 81; 213 -> 159; 214 -> 189; 215 -> 166
                    216 -> 207; 217 -> 36; 218 -> 245; 219 -> 52; 220 -> 206; 221 -> 90; 222 -> 82; 223 -> 156
                    224 -> 29; 225 -> 117; 226 -> 60; 227 -> 211; 228 -> 222; 229 -> 9; 230 -> 94; 231 -> 125
                    232 -> 84; 233 -> 44; 234 -> 205; 235 -> 160; 236 -> 129; 237 -> 157; 238 -> 162; 239 -> 85
                    240 -> 113; 241 -> 16; 242 -> 88; 243 -> 214; 244 -> 110; 245 -> 95; 246 -> 102; 247 -> 58
                    248 -> 79; 249 -> 10; 250 -> 171; 251 -> 89; 252 -> 153; 253 -> 185; 254 -> 2
                    else -> 119
                }
                val mixed = keyBits xor seed
                var evenKey = (mixed and 0xff) - shift
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((mixed and 0xffff) ushr 8) - shift
                if (oddKey < 0) {
                    oddKey += 256
                }
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor evenKey).toChar()
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (chars[i].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                    }
                }
                companionDecryptedStrings[index] = String(chars).intern()
            }
            return companionDecryptedStrings[index]!!
        }
    }
}
