// Stand-in for the IDE host (not the real platform): only the members this plug-in calls.
package com.jetbrains.rd.platform.codeWithMe

import com.intellij.DynamicBundle

object PlatformSplitBundle : DynamicBundle("messages.PlatformSplitBundle")
