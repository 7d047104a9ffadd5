// Stand-in for the IDE host (not the real platform): only the members this plug-in calls.
package com.intellij.openapi.project

import com.intellij.openapi.util.Key
import com.intellij.util.application
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class Project(val basePath: String?, val name: String) {
  private val userData = ConcurrentHashMap<Key<*>, Any>()
  fun <T> putUserData(key: Key<T>, value: T?) { if (value == null) userData.remove(key) else userData[key] = value }
  @Suppress("UNCHECKED_CAST")
  fun <T> getUserData(key: Key<T>): T? = userData[key] as T?
}

/** An application service: the default project and the projects opened by path. */
class ProjectManager {
  val defaultProject = Project(null, "Default")
  val openProjects = CopyOnWriteArrayList<Project>()

  fun loadAndOpenProject(path: String): Project {
    val dir = Path.of(path).toAbsolutePath().normalize()
    openProjects.firstOrNull { it.basePath == dir.toString() }?.let { return it }
    return Project(dir.toString(), dir.fileName?.toString() ?: dir.toString()).also {
      openProjects.add(it)
      println("Opened project ${it.basePath}")
    }
  }

  companion object {
    fun getInstance(): ProjectManager = application.getService(ProjectManager::class.java)
  }
}
