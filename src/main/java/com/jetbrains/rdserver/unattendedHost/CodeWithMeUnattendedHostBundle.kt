/*
 * Gives access to the messages.CodeWithMeUnattendedHostBundle resource bundle.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.DynamicBundle

object CodeWithMeUnattendedHostBundle : DynamicBundle("messages.CodeWithMeUnattendedHostBundle")
