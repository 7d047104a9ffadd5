package com.jetbrains.rdserver.unattendedHost

import java.nio.file.Files
import java.nio.file.Path

import kotlinx.coroutines.CoroutineScope

/**
 * Creates user provided directories.
 *
 * @param userProvidedDist Path to user provided dist directories.
 * @return The path of the created directory.
 */
internal suspend fun CoroutineScope.createUserProvidedDirectories(userProvidedDist: Path): Path {
    return Files.createDirectories(userProvidedDist)
}
