// Stand-in for the IDE host (not the real platform): only the members this plug-in calls.
package com.intellij.openapi.components

import com.intellij.openapi.application.Application

suspend inline fun <reified T : Any> Application.serviceAsync(): T = getService(T::class.java)
