package com.jetbrains.rdserver.unattendedHost

import java.nio.file.Files
import java.nio.file.Path

import kotlinx.coroutines.CoroutineScope

/**
 * Creates a symbolic link at [linkPath] that points to [ideHome].
 *
 * @param linkPath Path of the link to create.
 * @param ideHome Path the link points to.
 * @return The path of the created symbolic link.
 */
internal suspend fun CoroutineScope.createIdeSymbolicLink(linkPath: Path, ideHome: Path): Path {
    return Files.createSymbolicLink(linkPath, ideHome)
}
