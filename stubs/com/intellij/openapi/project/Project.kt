// Stand-in for the host platform's projects: a project is its base directory and its user data.
package com.intellij.openapi.project

import com.intellij.openapi.util.Key
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

class Project(val basePath: String?) {
  private val userData = ConcurrentHashMap<Key<*>, Any>()

  fun <T> putUserData(key: Key<T>, value: T?) {
    if (value == null) userData.remove(key) else userData[key] = value
  }
}

class ProjectManager {
  /** Opens the project in that directory; null where there is none. */
  fun loadAndOpenProject(path: String): Project? {
    val directory = Path.of(path).toAbsolutePath()
    return if (Files.isDirectory(directory)) Project(directory.toString()) else null
  }

  companion object {
    private val instance = ProjectManager()

    @JvmStatic
    fun getInstance(): ProjectManager = instance
  }
}
