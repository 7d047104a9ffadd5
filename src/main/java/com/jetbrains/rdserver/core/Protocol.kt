/*
 * Exposes a client session's rd Protocol through a public extension function.
 */
package com.jetbrains.rdserver.core

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.framework.Protocol

fun ClientAppSession.getProtocol(): Protocol = protocol
