package com.jetbrains.rdserver.unattendedHost

/** The user the host runs as, to log in over SSH with. */
internal fun getUserName(): String = checkNotNull(System.getProperty("user.name")?.takeIf { it.isNotBlank() }) { "The user name is unknown" }
