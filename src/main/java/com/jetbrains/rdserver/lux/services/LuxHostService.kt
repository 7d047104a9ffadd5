package com.jetbrains.rdserver.lux.services

import com.intellij.openapi.diagnostic.Logger

/** Keeps the welcome frame hidden while the host waits for a client. */
class LuxHostService {
  @Volatile var isWelcomeFramePostponed: Boolean = false
    private set

  fun postponeWelcomeFrameShowing() {
    isWelcomeFramePostponed = true
    logger.info("Welcome frame postponed until a client connects")
  }

  companion object {
    private val logger = Logger.getInstance(LuxHostService::class.java)
    val instance = LuxHostService()
  }
}
