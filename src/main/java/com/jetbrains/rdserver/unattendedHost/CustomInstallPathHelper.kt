/*
 * Acts only when the install path property is set. The directory is created, the link to the IDE
 * home is made once and kept on later runs, and any exception is logged and ends the application.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.Logger
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import kotlinx.coroutines.coroutineScope

/** Where the system property names a custom install path, creates it and links the IDE home there. */
internal object CustomInstallPathHelper {
  const val CUSTOM_INSTALL_PATH_PROPERTY = "remote.dev.custom.install.path"
  private val logger = Logger.getInstance(CustomInstallPathHelper::class.java)

  suspend fun checkPath() = coroutineScope {
    val customPath = System.getProperty(CUSTOM_INSTALL_PATH_PROPERTY) ?: return@coroutineScope
    try {
      val directory = createUserProvidedDirectories(Path.of(customPath))
      val ideHome = Path.of(PathManager.getHomePath())
      val link = directory.resolve(ideHome.fileName)
      // NOFOLLOW_LINKS counts the link itself even when its target is gone, so a later run never
      // recreates it.
      if (!Files.exists(link, LinkOption.NOFOLLOW_LINKS)) {
        createIdeSymbolicLink(link, ideHome)
      }
    }
    catch (e: Exception) {
      logger.error("Cannot use the custom install path $customPath", e)
      // The tests reach this with a path placed under a regular file.
      exitApplication()
    }
  }
}
