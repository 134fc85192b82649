// Stand-in for the host platform's icon set: blank placeholder icons.
package com.intellij.icons

import javax.swing.Icon
import javax.swing.ImageIcon

object AllIcons {
  object General {
    @JvmField
    val BalloonError: Icon = ImageIcon()

    @JvmField
    val InspectionsOK: Icon = ImageIcon()
  }
}
