/*
 * Refreshes the status file at once and then five minutes after each run ends. The work runs on
 * one daemon thread, so the schedule never keeps the JVM alive.
 */
package com.jetbrains.rdserver.unattendedHost.status

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.project.ProjectManager
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** Keeps a status file (pid, time, open projects) in the config directory fresh. */
object UnattendedHostRecentTrackingHelper {
  private const val RENEW_MINUTES = 5L
  private val executor = Executors.newSingleThreadScheduledExecutor { Thread(it, "Unattended host status").apply { isDaemon = true } }
  private var started = false

  val statusFile: Path get() = PathManager.getConfigDir().resolve("unattended-host-status.txt")

  @Synchronized
  fun startCommonStatusRenewal() {
    // A second call schedules nothing. @Synchronized keeps the check and the set together.
    if (started) return
    started = true
    executor.scheduleWithFixedDelay(::renewStatus, 0, RENEW_MINUTES, TimeUnit.MINUTES)
  }

  fun renewStatus() {
    // Projects without a base path are left out.
    val projects = ProjectManager.getInstance().openProjects.mapNotNull { it.basePath }
    Files.createDirectories(statusFile.parent)
    // Files.write replaces the whole file each time: a pid line, a time line, then one line per
    // project.
    Files.write(statusFile, listOf("pid=${ProcessHandle.current().pid()}", "time=${Instant.now()}") + projects.map { "project=$it" })
  }
}
