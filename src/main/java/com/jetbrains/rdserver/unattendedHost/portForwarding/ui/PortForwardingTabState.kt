package com.jetbrains.rdserver.unattendedHost.portForwarding.ui

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableList
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedDirectPortUiData
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedExposedPortUiData
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedPortUiData
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedReversePortUiData

/**
 * Describes state of single tab for port forwarding
 * @property isSaving says whether ports are being saved
 * @property hasPorts says whether there are ports
 * @property isRemote says whether is selected computer is remote
 * @property selectedPort is the currently selected port, if any
 * @property reverseForwardPorts is list with all user-defined reverse forward ports for current tab
 * @property directForwardPorts is list with all user-defined direct forward ports for current tab
 * @property exposedPorts is list with all user-defined exposed ports for current tab
 * @property allForwardedPorts is list with all reverse forward, direct forward and exposed ports of this state
 * @property allListsForForwardedPorts contains the reverse forward, direct forward and exposed port lists
 * @property hasUnsavedChanges says whether there are unsaved changes to the port data on the current tab
 * @property hasNoInputErrors says whether the input is free of errors
 */
data class PortForwardingTabState(
    var isSaving: Boolean = false,
    val hasPorts: Property<Boolean> = Property(false),
    val selectedPort: Property<ForwardedPortUiData?> = Property(null),
    val reverseForwardPorts: ViewableList<ForwardedPortUiData> = ViewableList(),
    val directForwardPorts: ViewableList<ForwardedPortUiData> = ViewableList(),
    val exposedPorts: ViewableList<ForwardedPortUiData> = ViewableList(),
    val allForwardedPorts: ViewableList<ForwardedPortUiData> = ViewableList(),
    val isRemote: Property<Boolean> = Property(false),
    val hasUnsavedChanges: OptProperty<Boolean> = OptProperty(false),
    var hasNoInputErrors: Property<Boolean> = Property(true),
) {
    val allListsForForwardedPorts = listOf(
        reverseForwardPorts,
        directForwardPorts,
        exposedPorts
    )

    init {
        allListsForForwardedPorts.forEach { it.advise(Lifetime.Eternal) {
            updateAllForwardedPortsList()
        } }
    }

    fun removeForwardedPortAt(index: Int): ForwardedPortUiData? {
        var remainingIndex = index
        allListsForForwardedPorts.forEach { listOfPorts ->
            if (remainingIndex < listOfPorts.size) {
                return listOfPorts.removeAt(remainingIndex)
            }
            remainingIndex -= listOfPorts.size
        }
        return null
    }

    fun addForwardedPort(portData: ForwardedPortUiData) {
        findTargetForwardedPortsList(portData).add(portData)
    }

    fun addForwardedPorts(portsData: List<ForwardedPortUiData>) {
        portsData.forEach {
            addForwardedPort(it)
        }
    }

    fun removeForwardedPort(portData: ForwardedPortUiData) {
        findTargetForwardedPortsList(portData).remove(portData)
    }

    private fun findTargetForwardedPortsList(portUiData: ForwardedPortUiData): ViewableList<ForwardedPortUiData> {
        return when(portUiData) {
            is ForwardedReversePortUiData -> reverseForwardPorts
            is ForwardedExposedPortUiData -> exposedPorts
            is ForwardedDirectPortUiData -> directForwardPorts
            else -> error("Unknown forwarded port type: ${portUiData.javaClass.simpleName}")
        }
    }

    private fun updateAllForwardedPortsList() {
        allForwardedPorts.clear()

        // order: reverse forward, direct forward, then exposed ports
        allForwardedPorts.addAll(reverseForwardPorts)
        allForwardedPorts.addAll(directForwardPorts)
        allForwardedPorts.addAll(exposedPorts)
    }

}
