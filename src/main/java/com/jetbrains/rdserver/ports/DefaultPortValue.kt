package com.jetbrains.rdserver.ports

/** The system picks a free port. */
object DefaultPortValue : PortSettings
