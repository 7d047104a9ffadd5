/*
 * Shuts down the running IntelliJ platform application when called from a coroutine scope.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.ApplicationManager

import kotlinx.coroutines.CoroutineScope

/**
 * Exits the application instance.
 */
internal suspend fun CoroutineScope.exitApplication() {
    // Flags ask for a non-forced exit that counts as already confirmed and does not restart.
    ApplicationManager.getApplication().exit(
        false, true, false
    )
}
