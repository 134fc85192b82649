package com.jetbrains.rdserver.unattendedHost.connection

import java.net.InetAddress

/** Where a thin client joins the host directly, and the token it joins with. */
data class DirectConnectionDetails(val address: Pair<InetAddress, Int>, val joinToken: String)
