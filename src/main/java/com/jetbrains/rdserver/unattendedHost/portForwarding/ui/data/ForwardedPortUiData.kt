/*
 * Holds the editable, reactive state of one forwarded-port row in the port forwarding control
 * panel and builds that row's controls, one per requested column. Setting a ForwardedPort and
 * calling reset copies its target port, name and description into properties, and later name and
 * description edits are written back to the port's presentation. Status changes decide what the
 * local-port cell shows: a validated text box while pending, an error label, or a link once
 * forwarding succeeds; exposed and read-only ports get a link and locked editing instead.
 * Subclasses supply the direction-specific prefixes, port properties and controls, while shared
 * validators check the port range and whether the per-client manager already forwards the port.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data

import com.intellij.icons.AllIcons
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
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
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.util.reactive.IOptPropertyView
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.adviseWithPrev
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.rd.util.reactive.whenTrue
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.core.protocol
import com.jetbrains.rdserver.portForwarding.PortForwardingConfiguration
import com.jetbrains.rdserver.portForwarding.internal.ForwardedPortsFilter
import com.jetbrains.rdserver.toRichText
import com.jetbrains.rdserver.unattendedHost.controllerSession
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingBackendControlCenterColumns
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingStatus
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingStatusProperty
import org.jetbrains.annotations.Nls
import javax.swing.Icon

/**
 * Base for one table row; the lifetime passed here scopes every subscription the row makes outside
 * asLineInTable, including the pending-state text boxes built later.
 */
public abstract class ForwardedPortUiData(
  public val lifetime: Lifetime,
  forwardedPort: ForwardedPort? = null
) {

  /**
   * Replacing a non-null port with another value triggers reset through the subscription in init.
   */
  public val forwardedPortProperty: Property<ForwardedPort?> = Property(forwardedPort)
  /**
   * Carries both the current status and the status icon; each status change rebuilds the
   * local-port cell through createLocalPortWithUrl.
   */
  public val statusProperty: PortForwardingStatusProperty = PortForwardingStatusProperty()

  /**
   * Bound to the remote-port text box built in asLineInTable and appended to the link target for
   * direct forwards.
   */
  internal val remotePortValueProperty: Property<String> = Property("")

  @Nls
  internal val localPortValueProperty: Property<String> = Property("")

  public val nameProperty: IProperty<String> = Property("")
  /**
   * Once it becomes true the row is switched to read-only through whenTrue in
   * createLocalPortWithUrl.
   */
  public val isReadOnlyProperty: IProperty<Boolean> = Property(false)

  public val descriptionProperty: IProperty<String> = Property("")

  /**
   * Flows into the status icon's tooltip; written by updatePortStatus and updateRowAsReadonly.
   */
  public val tooltipProperty: Property<String?> = Property("")

  /**
   * Set from whichever validated text box (remote or local) reported last, so a later passing
   * result clears an earlier error from the other box.
   */
  private val myHasError: IOptProperty<Boolean> = OptProperty(false)

  public val hasError: IOptPropertyView<Boolean> get() = myHasError

  /**
   * Each reset takes the next lifetime, which ends the previous write-back subscription; without
   * this, name edits would also keep flowing into previously shown ports.
   */
  private val nameLifetimes = SequentialLifetimes(lifetime)
  private val descriptionLifetimes = SequentialLifetimes(lifetime)

  init {
    // Resets only when a previous non-null port existed; the initial port is synced when
    // createLocalPortWithUrl subscribes to the status and calls reset.
    forwardedPortProperty.adviseWithPrev(lifetime) { prev, _ ->
      if (prev.asNullable != null) reset()
    }
  }

  abstract val name: String
  abstract val targetPortPrefix: String
  abstract val targetPortValueProperty: IProperty<String>
  abstract val counterpartPortPrefix: String
  abstract val counterpartPortValueProperty: IProperty<String>
  abstract val isReadOnly: Boolean

  /**
   * Subclasses return either the local-port grid or the remote-port text box here, depending on
   * which side is the target.
   */
  abstract fun getTargetPortControl(localPortUrl: BeGrid, remotePortTextBox: BeTextBox): BeControl
  abstract fun getCounterpartPortControl(localPortUrl: BeGrid, remotePortTextBox: BeTextBox): BeControl

  /**
   * Numeric values the subclass derives from its port properties, or null when none can be used.
   */
  abstract val portToForwardOrNull: Int?
  abstract val preferedServerSocketPortNumberOrNull: Int?

  abstract fun onReset(forwardedPort: ForwardedPort)

  /**
   * Does nothing while no port is set; the subclass hook runs last so it sees the freshly synced
   * target port, name and description.
   */
  fun reset() {
    val forwardedPort = forwardedPortProperty.value ?: return
    updateTargetPortValueProperty(forwardedPort)
    updateNameProperty(forwardedPort)
    updateDescriptionProperty(forwardedPort)
    onReset(forwardedPort)
  }

  /**
   * Builds every control even when columns omits some, because building the local-port grid also
   * installs the status, port and read-only subscriptions; a null column set gives an empty row,
   * otherwise cells follow the set's iteration order.
   */
  fun asLineInTable(lifetime: Lifetime, columns: Set<PortForwardingBackendControlCenterColumns>?): List<BeControl> {
    val status = lifetime.icon(statusProperty.icon).apply {
      tooltipProperty.flowInto(lifetime, tooltip)
    }

    val name = textBox(nameProperty, lifetime)
    // Capitalizes only the first character after lowercasing, so "TARGET PORT" becomes "Target
    // port"; the counterpart prefix below stays fully lowercase.
    val targetPortPrefix = richText(this.targetPortPrefix.lowercase().replaceFirstChar { it.titlecaseChar() }.toRichText(SimpleTextAttributes.GRAY_ATTRIBUTES))
      .withMargin(BeMarginsBuilder.margin(20, 0, 20, 0))
    val counterPortPrefix = richText(counterpartPortPrefix.lowercase().toRichText(SimpleTextAttributes.GRAY_ATTRIBUTES))
      .withMargin(BeMarginsBuilder.margin(20, 0, 20, 0))
    val arrow = richText("".toRichText(SimpleTextAttributes.GRAY_ATTRIBUTES)) // empty placeholder for the arrow column

    val remotePortTextBox = createRemotePortTextBox(lifetime, remotePortValueProperty)
    val localPortWithUrlGrid = createLocalPortWithUrl(lifetime, remotePortTextBox, name)
    val targetPort = getTargetPortControl(localPortWithUrlGrid, remotePortTextBox)
    val targetCounterpart = getCounterpartPortControl(localPortWithUrlGrid, remotePortTextBox)

    return columns?.map { column ->
      when (column) {
        PortForwardingBackendControlCenterColumns.STATUS -> status
        PortForwardingBackendControlCenterColumns.TARGET_PORT_PREFIX_TEXT -> targetPortPrefix
        PortForwardingBackendControlCenterColumns.TARGET_PORT_VALUE -> targetPort
        PortForwardingBackendControlCenterColumns.ARROW_TEXT -> arrow
        PortForwardingBackendControlCenterColumns.COUNTERPART_PORT_PREFIX_TEXT -> counterPortPrefix
        PortForwardingBackendControlCenterColumns.COUNTERPART_PORT_VALUE -> targetCounterpart
        PortForwardingBackendControlCenterColumns.NAME -> name
      }
    } ?: emptyList()
  }

  /**
   * Maps a server-socket state onto the row status; the counterpart port is written before the
   * status changes, so status subscribers already see the assigned number.
   */
  fun updateStateDependentData(newState: ServerSocketPortState) {
    val newStatus = when (newState) {
      is ServerSocketPortState.Assigned -> {
        // An Assigned state with port 8081 puts "8081" into the counterpart property.
        counterpartPortValueProperty.set(newState.port.toString())
        PortForwardingStatus.Success
      }
      is ServerSocketPortState.FailedToAssign -> PortForwardingStatus.Error(newState.reason)
      is ServerSocketPortState.NotAssigned -> PortForwardingStatus.Pending
    }
    statusProperty.status.set(newStatus)
  }

  private fun updateTargetPortValueProperty(forwardedPort: ForwardedPort) {
    // Shows the port's target number as plain decimal text.
    targetPortValueProperty.set(forwardedPort.targetPortNumber.toString())
  }

  private fun updateNameProperty(forwardedPort: ForwardedPort) {
    // A missing presentation name shows as an empty string; the write-back subscription is tied to
    // this port through the sequential lifetime.
    val nameValue = forwardedPort.presentation.name ?: ""
    nameProperty.set(nameValue)
    nameProperty.advise(nameLifetimes.next()) {
      forwardedPort.presentation.name = it
    }
  }

  private fun updateDescriptionProperty(forwardedPort: ForwardedPort) {
    val description = forwardedPort.presentation.description ?: ""
    descriptionProperty.set(description)
    // Same pattern as the name: empty text for a missing description, edits written back to the
    // current port's presentation.
    descriptionProperty.advise(descriptionLifetimes.next()) { forwardedPort.presentation.description = it }
  }

  /**
   * Mirrors the source text into the target property only when it parses to a port inside the
   * valid range; otherwise the target is cleared, so "80a" and an out-of-range number both give
   * "".
   */
  protected fun advisePortValueUpdate(
    lifetime: Lifetime,
    sourcePortProperty: IProperty<String>,
    portToUpdateProperty: IProperty<String>
  ) {
    sourcePortProperty.advise(lifetime) { newPortValue ->
      val port = newPortValue.toIntOrNull()
      portToUpdateProperty.set(if (port != null && isPortNumberValid(port)) newPortValue else "")
    }
  }

  /**
   * Parses the text and applies the range check, returning null for non-numeric or out-of-range
   * input; each step is logged at debug level only.
   */
  protected fun getValidPortNumberOrNull(portString: String): Int? {
    val port = portString.toIntOrNull()
    logger.debug { decodedString(-1659260661, -1659255653, 55987534427812L.toInt()) + port }
    if (port == null) {
      logger.debug { decodedString(-1659260660, 1659248829, 55987534427812L.toInt()) + portString }
      return null
    }
    val isValid = isPortNumberValid(port)
    logger.debug {
      decodedString(-1659260659, -1659272349, 55987534427812L.toInt()) + portString +
        decodedString(-1659260658, 1659269575, 55987534427812L.toInt()) + isValid
    }
    if (!isValid) return null
    logger.debug { decodedString(-1659260657, 1659245588, 55987534427812L.toInt()) + port }
    return port
  }

  /**
   * Per-client reversed forwards open the URL on the client side; all other forwards get a plain
   * link built from the remote port.
   */
  private fun createLocalUrlLink(
    lifetime: Lifetime,
    forwardedPort: ForwardedPort,
    localPortValue: @Nls String,
    remotePortValue: String
  ) =
    if (forwardedPort.configuration.isPerClientReversedForwardedPort)
      createReversePortLocalUrlLink(lifetime, localPortValue)
    else
      createDirectPortLocalUrlLink(lifetime, localPortValue, remotePortValue)


  /**
   * The link shows the local port value while its target is a fixed prefix followed by the remote
   * port value.
   */
  private fun createDirectPortLocalUrlLink(
    lifetime: Lifetime,
    localPortValue: @Nls String,
    remotePortValue: String,
  ): BeLink = link(localPortValue, lifetime, decodedString(-673948005, -673955190, 64677238544687L.toInt()) + remotePortValue)

  private fun createReversePortLocalUrlLink(
    lifetime: Lifetime,
    localPortValue: @Nls String,
  ): BeLink {
    // Clicking fires openUrlInBrowser on the controller session's port forwarding model, so the
    // browser is opened by the connected client rather than by a direct link target.
    return link(localPortValue, lifetime) {
      application.controllerSession.protocol.portForwardingModel.openUrlInBrowser
        .fire(decodedString(-91021839, -91013457, 38628844853838L.toInt()) + localPortValue)
    }
  }

  /**
   * Any validation result other than passed marks the row as having an error.
   */
  private fun createRemotePortTextBox(lifetime: Lifetime, portProperty: IProperty<String>): BeTextBox {
    val remotePortTextBoxValidator = getRemotePortTextBoxValidator()
    val remotePortTextBox = textBox(portProperty, lifetime).withValidationRule(lifetime, remotePortTextBoxValidator)
    remotePortTextBox.validationResult.advise(lifetime) { result ->
      myHasError.set(result.state != ValidationStates.validationPassed)
    }
    return remotePortTextBox
  }

  /**
   * The status subscription fires at once, resetting the row and drawing the cell; the port
   * subscription then runs and, for exposed ports, replaces that cell with the exposed link, so
   * exposure wins when the row is first built.
   */
  protected fun createLocalPortWithUrl(
    lifetime: Lifetime,
    remotePortValueTextBox: BeTextBox,
    nameTextBox: BeTextBox,
  ): BeGrid {
    val portUrlGrid = horizontalGrid { }

    //Hide local port and show url if status is success
    statusProperty.status.advise(lifetime) { newStatus ->
      reset()
      updatePortStatus(newStatus, remotePortValueTextBox, portUrlGrid)
    }

    forwardedPortProperty.advise(lifetime) { port ->
      if (port != null && port.configuration.isExposedPort) {
        updateRowAsExposed(port.configuration as PortConfiguration.UrlExposure, remotePortValueTextBox, portUrlGrid)
      }
      else {
        updatePortStatus(statusProperty.status.value, remotePortValueTextBox, portUrlGrid)
      }
    }

    isReadOnlyProperty.whenTrue(lifetime) {
      updateRowAsReadonly(remotePortValueTextBox, portUrlGrid, nameTextBox)
    }
    return portUrlGrid
  }

  /**
   * Non-numeric text and numbers outside validPortsRange give an error result; the range error
   * message includes both the port and the range text.
   */
  protected fun validatePortString(portString: String): ValidationCheckResult {
    val port = portString.toIntOrNull() ?: return ValidationCheckResult(
      message = SplitBackendBundle.message(decodedString(1694735100 + 20210, 1694735100 - 3730, 81322605522526L.toInt())),
      validationState = ValidationStates.validationError
    )

    if (!isPortNumberValid(port))
      return ValidationCheckResult(
        PlatformSplitBundle.message(
          decodedString(1694735100 + 20211, 1694735100 - 2078, 81322605522526L.toInt()),
          port,
          PortForwardingConfiguration.validPortsRange.toString()
        ),
        validationState = ValidationStates.validationError
      )

    return ValidationCheckResult(
      validationState = ValidationStates.validationPassed
    )
  }

  /**
   * A blank local port passes, so the field may be left empty; otherwise the range check comes
   * first and then a check that the frontend port is not already forwarded.
   */
  open fun getLocalPortTextBoxValidator(): (String) -> ValidationCheckResult = validator@{ portString ->
    if (portString.isBlank()) return@validator ValidationCheckResult(validationState = ValidationStates.validationPassed)

    val result = validatePortString(portString)
    if (result.validationState != ValidationStates.validationPassed) return@validator result

    val port = portString.toIntOrNull() ?: return@validator ValidationCheckResult(
      SplitBackendBundle.message(decodedString(-1594864402, 1594877257, 78935609052011L.toInt())),
      validationState = ValidationStates.validationError
    )

    if (isFrontendPortAlreadyForwarded(port))
      return@validator ValidationCheckResult(
        SplitBackendBundle.message(decodedString(-1594864403, -1594866988, 78935609052011L.toInt())),
        validationState = ValidationStates.validationError
      )

    ValidationCheckResult(validationState = ValidationStates.validationPassed)
  }

  /**
   * Unlike the local validator, blank text fails here because validatePortString rejects it; toInt
   * cannot throw once that check has passed.
   */
  open fun getRemotePortTextBoxValidator(): (String) -> ValidationCheckResult = validator@{ portString ->
    val result = validatePortString(portString)
    if (result.validationState != ValidationStates.validationPassed) return@validator result

    if (isBackendPortAlreadyForwarded(portString.toInt()))
      return@validator ValidationCheckResult(
        SplitBackendBundle.message(decodedString(1515803164, -1515783913, 103411443373467L.toInt())),
        validationState = ValidationStates.validationError
      )

    ValidationCheckResult(validationState = ValidationStates.validationPassed)
  }

  /**
   * Queries the manager for the controller session on every call, so validation reflects the ports
   * forwarded at that moment.
   */
  private fun isBackendPortAlreadyForwarded(port: Int) = ForwardedPortsFilter.filterBackendForwardedPorts(
    PerClientPortForwardingManager.getInstance(application.controllerSession).ports,
    port
  ).isNotEmpty()

  private fun isFrontendPortAlreadyForwarded(port: Int) = ForwardedPortsFilter.filterFrontendForwardedPorts(
    PerClientPortForwardingManager.getInstance(application.controllerSession).ports,
    port
  ).isNotEmpty()

  /**
   * Starts from the error icon and tooltip, so a Success status with no port set still shows the
   * error look.
   */
  private fun updatePortStatus(
    status: PortForwardingStatus,
    remotePortValueTextBox: BeTextBox,
    localPortWithUrlGrid: BeGrid
  ) {
    var newStatusIcon = errorIcon
    var tooltipMessage = errorTooltipMessage

    val forwardedPort = forwardedPortProperty.value
    val localPortValue = localPortValueProperty.value
    val remotePortValue = remotePortValueProperty.value

    when (status) {
      is PortForwardingStatus.Error -> {
        newStatusIcon = errorIcon
        tooltipMessage = errorTooltipMessage
        localPortWithUrlGrid.setElement(label(errorTooltipMessage))
        tooltipProperty.set(tooltipMessage)
        statusProperty.icon.set(newStatusIcon)
      }
      is PortForwardingStatus.Pending -> {
        // Pending takes its icon and message from the status itself, the message depending on the
        // current port.
        newStatusIcon = status.defaultIcon
        tooltipMessage = status.getMessage(forwardedPort)

        // A new validated text box is created on each pending status and replaces the previous
        // cell content.
        val localPortWithConnectTextBox =
          textBox(localPortValueProperty, lifetime).withValidationRule(lifetime, getLocalPortTextBoxValidator())
        localPortWithConnectTextBox.validationResult.advise(lifetime) { result ->
          myHasError.set(result.state != ValidationStates.validationPassed)
        }

        localPortWithUrlGrid.setElement(localPortWithConnectTextBox)
        tooltipProperty.set(tooltipMessage)
        statusProperty.icon.set(newStatusIcon)
      }

      is PortForwardingStatus.Success -> {
        //Hide Local port and show the link
        remotePortValueTextBox.enabled.set(false)
        // A port's presentation icon and tooltip override the default forwarded icon and tooltip
        // when present.
        forwardedPort?.let {
          localPortWithUrlGrid.setElement(createLocalUrlLink(lifetime, it, localPortValue, remotePortValue))
          newStatusIcon = it.presentation.icon ?: forwardedIcon
          tooltipMessage = it.presentation.tooltip ?: forwardedStateTooltipMessage
        }

        tooltipProperty.set(tooltipMessage)
        statusProperty.icon.set(newStatusIcon)
      }
    }
  }

  private fun updateRowAsReadonly(
    remotePortValueTextBox: BeTextBox,
    localPortWithUrlGrid: BeGrid,
    nameTextBox: BeTextBox
  ) {
    // Shows a link for the current port, if any, then disables the remote port box, the local cell
    // and the name box.
    tooltipProperty.set(readOnlyTooltipText)
    forwardedPortProperty.value?.let {
      localPortWithUrlGrid.setElement(
        createLocalUrlLink(lifetime, it, localPortValueProperty.value, remotePortValueProperty.value)
      )
    }
    remotePortValueTextBox.enabled.set(false)
    localPortWithUrlGrid.enabled.set(false)
    nameTextBox.enabled.set(false)
  }

  private fun updateRowAsExposed(
    portConfiguration: PortConfiguration.UrlExposure,
    remotePortValueTextBox: BeTextBox,
    localPortUrlGrid: BeGrid
  ) {
    // The exposed URL becomes both the link text and its target, and both port cells are disabled.
    localPortValueProperty.set(portConfiguration.exposedUrl)
    localPortUrlGrid.setElement(link(localPortValueProperty.value, lifetime, portConfiguration.exposedUrl))
    remotePortValueTextBox.enabled.set(false)
    localPortUrlGrid.enabled.set(false)
  }

  companion object {
    /**
     * Seven keys, cycled by character index modulo 7 when table entries are unpacked.
     */
    private val stringKeys = intArrayOf(18, 103, 27, 110, 9, 17, 108)

    /**
     * Indexed by the low byte of an entry's first character to get the shift applied to both
     * decode keys.
     */
    private val stringSubstitution = intArrayOf(
      114, 170, 49, 243, 171, 238, 201, 41, 60, 68, 6, 136, 121, 100, 9, 245,
      84, 191, 237, 25, 209, 219, 33, 218, 29, 138, 169, 98, 155, 180, 212, 3,
      96, 47, 0, 213, 223, 120, 194, 82, 32, 217, 78, 235, 189, 21, 190, 187,
      123, 30, 101, 211, 185, 153, 22, 159, 15, 88, 147, 206, 85, 46, 149, 197,
      193, 106, 167, 198, 24, 203, 118, 112, 157, 20, 65, 162, 124, 176, 192, 94,
      250, 184, 70, 188, 86, 255, 71, 173, 14, 53, 122, 248, 69, 179, 63, 67,
      207, 54, 164, 58, 141, 55, 81, 231, 39, 247, 145, 242, 42, 43, 97, 75,
      38, 91, 230, 93, 249, 80, 37, 104, 229, 158, 8, 18, 117, 77, 251, 137,
      73, 154, 253, 146, 130, 163, 225, 252, 236, 232, 36, 150, 27, 125, 126, 35,
      142, 90, 119, 182, 59, 16, 205, 95, 239, 74, 102, 199, 7, 214, 152, 107,
      83, 99, 174, 28, 31, 108, 128, 132, 196, 168, 228, 160, 139, 216, 4, 5,
      233, 175, 244, 148, 57, 115, 140, 45, 64, 200, 51, 111, 50, 92, 44, 156,
      2, 204, 178, 10, 19, 215, 79, 224, 76, 56, 221, 241, 34, 1, 109, 12,
      234, 40, 131, 222, 210, 220, 195, 226, 110, 61, 208, 129, 227, 165, 133, 48,
      13, 144, 143, 103, 62, 166, 186, 240, 183, 151, 87, 135, 246, 172, 89, 116,
      72, 161, 52, 134, 127, 105, 254, 66, 23, 177, 202, 26, 17, 11, 113, 181
    )

    // Encoded strings, unpacked when the class loads and decoded on first use.
    private val strings: Array<String?> = arrayOfNulls<String>(40).also {
      // The first call returns the next free slot, so the second run continues filling the same
      // table after it.
      val next = unpackStrings("", 8, 108, stringKeys, it, 0)
      unpackStrings("", 12, 125, stringKeys, it, next)
    }
    /**
     * Parallel to strings; holds each entry once decoded so later lookups skip the work.
     */
    private val decodedStrings = arrayOfNulls<String>(40)

    private val companionStringKeys = intArrayOf(27, 45, 53, 9, 6, 71, 77)

    private val companionStringSubstitution = intArrayOf(
      83, 103, 74, 9, 193, 250, 157, 148, 126, 80, 102, 163, 39, 236, 31, 48,
      255, 173, 214, 87, 140, 41, 81, 142, 60, 21, 88, 158, 197, 241, 238, 85,
      29, 169, 134, 78, 65, 57, 46, 164, 246, 18, 224, 119, 206, 66, 230, 123,
      114, 43, 223, 8, 19, 61, 133, 217, 244, 13, 192, 23, 36, 24, 77, 108,
      95, 242, 249, 188, 115, 215, 4, 120, 208, 136, 27, 184, 226, 99, 64, 139,
      239, 100, 183, 227, 196, 96, 194, 125, 152, 205, 2, 30, 71, 6, 14, 135,
      141, 35, 52, 97, 86, 202, 5, 33, 243, 69, 84, 37, 76, 111, 248, 82,
      231, 229, 190, 63, 150, 90, 237, 104, 153, 105, 106, 116, 79, 168, 180, 247,
      56, 181, 175, 121, 161, 185, 50, 144, 94, 176, 91, 254, 40, 143, 155, 44,
      245, 47, 189, 221, 156, 177, 211, 113, 0, 212, 182, 216, 200, 20, 167, 253,
      70, 171, 22, 234, 199, 59, 233, 147, 207, 198, 149, 118, 11, 138, 154, 186,
      109, 124, 93, 131, 1, 128, 75, 201, 235, 98, 160, 219, 7, 165, 159, 32,
      42, 17, 251, 12, 68, 195, 213, 127, 101, 107, 170, 162, 146, 145, 58, 137,
      89, 122, 218, 151, 225, 132, 49, 72, 117, 130, 178, 53, 16, 252, 179, 25,
      26, 112, 10, 55, 15, 203, 166, 172, 187, 62, 222, 220, 38, 45, 92, 210,
      34, 240, 110, 191, 54, 232, 228, 204, 209, 67, 3, 28, 174, 73, 51, 129
    )

    /**
     * Separate table, keys and cache used by the companion's tooltip getters.
     */
    private val companionStrings: Array<String?> = arrayOfNulls<String>(3).also {
      unpackStrings("", 59, 69, companionStringKeys, it, 0)
    }
    private val decodedCompanionStrings = arrayOfNulls<String>(3)

    private val logger: Logger = Logger.getInstance(Companion::class.java)

    private val errorIcon: Icon = AllIcons.General.BalloonError
    private val forwardedIcon: Icon = AllIcons.General.InspectionsOK

    /**
     * These getters look up the bundle message on every access rather than storing it.
     */
    private val errorTooltipMessage: String
      get() = SplitBackendBundle.message(decodedCompanionString(-1572886824, 1572881068, 36942586594469L.toInt()))

    private val forwardedStateTooltipMessage: String
      get() = SplitBackendBundle.message(decodedCompanionString(746903628, -746895667, 77532002728496L.toInt()))

    private val readOnlyTooltipText: String
      get() = SplitBackendBundle.message(decodedCompanionString(1120255290 - 21314, 1120255290 - 20722, 135651126840199L.toInt()))

    /**
     * Shared range check used by the validators, getValidPortNumberOrNull and
     * advisePortValueUpdate.
     */
    private fun isPortNumberValid(port: Int): Boolean {
      return port in PortForwardingConfiguration.validPortsRange
    }

    // Splits a run of masked chunks, each preceded by its length (the first length is given), into the table.
    private fun unpackStrings(packed: String, firstLength: Int, mask: Int, keys: IntArray, into: Array<String?>, start: Int): Int {
      // Reads chunks back to back: after each chunk, the character at the next position gives the
      // following chunk's length, and position starts at -1 so the increment skips that length
      // character.
      var count = start
      var position = -1
      var length = firstLength
      while (true) {
        position++
        val chunk = packed.substring(position, position + length).toCharArray()
        for (j in chunk.indices) {
          // Each character is xored with the mask combined with one of the seven keys, chosen by
          // its index in the chunk.
          chunk[j] = (chunk[j].code xor (mask xor keys[j % 7])).toChar()
        }
        into[count++] = String(chunk).intern()
        position += length
        // Returns the next free table index once the packed text is used up.
        if (position >= packed.length) return count
        length = packed[position].code
      }
    }

    // Decodes a table entry with a rolling xor key and caches the result.
    private fun decodeString(table: Array<String?>, cache: Array<String?>, substitution: IntArray, index: Int, key: Int): String {
      // Decodes an entry only once; later calls return the cached string.
      if (cache[index] == null) {
        val chars = table[index]!!.toCharArray()
        val shift = substitution[chars[0].code and 0xff]
        // Splits the key into two bytes, each reduced by the shift and wrapped into 0..255; for a
        // key of 0x1234 and a shift of 0x40, the even key becomes 244 and the odd key 210.
        var evenKey = (key and 0xff) - shift
        if (evenKey < 0) evenKey += 256
        var oddKey = ((key and 0xffff) ushr 8) - shift
        if (oddKey < 0) oddKey += 256
        // Even and odd positions use separate keys; after each character its key is rotated right
        // by three bits within a byte and mixed with that decoded character.
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        cache[index] = String(chars).intern()
      }
      return cache[index]!!
    }

    /**
     * The table index is the low 16 bits of id xor seed xor a constant, and the decode key is salt
     * xor seed.
     */
    private fun decodedString(id: Int, salt: Int, seed: Int): String =
      decodeString(strings, decodedStrings, stringSubstitution, (id xor seed xor 0x47a4) and 0xffff, salt xor seed)

    /**
     * Same scheme as decodedString, with the companion tables and a different constant.
     */
    private fun decodedCompanionString(id: Int, salt: Int, seed: Int): String =
      decodeString(
        companionStrings,
        decodedCompanionStrings,
        companionStringSubstitution,
        (id xor seed xor 0xffffe27d.toInt()) and 0xffff,
        salt xor seed
      )
  }
}
