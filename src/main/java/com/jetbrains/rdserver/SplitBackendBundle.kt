/*
 * Looks up a backend text by key in a resource bundle loaded on first use, then fills its
 * placeholders with MessageFormat.
 */
package com.jetbrains.rdserver

import java.text.MessageFormat
import java.util.ResourceBundle

/** The backend's texts, in messages/SplitBackendBundle.properties. */
object SplitBackendBundle {
  private val bundle: ResourceBundle by lazy { ResourceBundle.getBundle("messages.SplitBackendBundle") }

  fun message(key: String, vararg params: Any?): String = MessageFormat.format(bundle.getString(key), *params)
}
