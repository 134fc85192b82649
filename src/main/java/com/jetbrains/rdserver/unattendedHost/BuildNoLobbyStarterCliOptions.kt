package com.jetbrains.rdserver.unattendedHost

import org.apache.commons.cli.Options

/** The starter's options: the common remote mode ones; those the starter reads under hidden names are not added. */
internal fun buildNoLobbyStarterCliOptions(): Options = UnattendedStarterUtil.buildCommonRemoteModeCliOptions()
