package com.jetbrains.rdserver.unattendedHost.portForwarding.ui

/**
 * The columns of a row in the table of forwarded ports.
 */
enum class PortForwardingBackendControlCenterColumns {
    /**
     * PortForwardingTab.rows passes every entry, so an added one reaches each row.
     */
    STATUS,
    TARGET_PORT_PREFIX_TEXT,
    TARGET_PORT_VALUE,
    ARROW_TEXT,
    COUNTERPART_PORT_PREFIX_TEXT,
    COUNTERPART_PORT_VALUE,
    NAME,
}
