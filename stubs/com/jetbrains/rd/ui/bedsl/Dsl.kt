// Stand-in for the IDE host (not the real platform): only the members this plug-in calls.
package com.jetbrains.rd.ui.bedsl

import com.jetbrains.ide.model.uiautomation.BeLink
import com.jetbrains.rd.util.lifetime.Lifetime

fun link(text: String, lifetime: Lifetime, url: String) = BeLink(text, url, null)
fun link(text: String, lifetime: Lifetime, action: () -> Unit) = BeLink(text, null, action)
