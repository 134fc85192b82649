package com.jetbrains.rdserver.ports

/** How a server socket picks its port. */
sealed interface PortSettings
