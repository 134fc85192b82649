package com.jetbrains.rdserver.unattendedHost

/** An option's value, and what to tell about it where it was not given. */
internal data class OptionWithError(val value: String, val error: String? = null)
