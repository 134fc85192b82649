/*
 * A port setting that asks for one given port number.
 */
package com.jetbrains.rdserver.ports

data class FixedPortValue(val port: Int) : PortSettings
