// Stand-in for the IDE host (not the real platform): only the members this plug-in calls.
package com.intellij.openapi.application

import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.util.concurrent.Executors
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

private var edtThread: Thread? = null
private val edtExecutor = Executors.newSingleThreadExecutor { Thread(it, "EDT").apply { isDaemon = true; edtThread = this } }
private val edtDispatcher = edtExecutor.asCoroutineDispatcher()

@Suppress("UnusedReceiverParameter")
val Dispatchers.EDT: CoroutineDispatcher get() = edtDispatcher

class ModalityState private constructor() {
  companion object { fun any() = ModalityState() }
}

/**
 * Gives an empty context, unlike the platform, whose element carries the modality state.
 */
@Suppress("UnusedReceiverParameter")
fun ModalityState.asContextElement(): CoroutineContext = EmptyCoroutineContext

/** One UI thread; ends its lifetime and completes [exited] on exit. */
open class Application {
  val isHeadlessEnvironment: Boolean = java.awt.GraphicsEnvironment.isHeadless()
  val lifetime = LifetimeDefinition()
  val exited = CompletableDeferred<Boolean>()
  private val services = HashMap<Class<*>, Any>()

  fun exit(force: Boolean, exitConfirmed: Boolean, restart: Boolean) {
    lifetime.terminate()
    exited.complete(restart)
  }

  fun invokeLater(runnable: Runnable) { edtExecutor.execute(runnable) }

  fun invokeAndWait(runnable: Runnable) {
    if (Thread.currentThread() == edtThread) runnable.run() else edtExecutor.submit(runnable).get()
  }

  /**
   * Creates and caches any class with a no-argument constructor, unlike the platform, which gives
   * null for unregistered services.
   */
  @Synchronized
  fun <T : Any> getService(serviceClass: Class<T>): T =
    serviceClass.cast(services.getOrPut(serviceClass) { serviceClass.getDeclaredConstructor().newInstance() })
}

object ApplicationManager {
  @Volatile private var application = Application()
  fun getApplication(): Application = application
  fun setApplication(newApplication: Application) { application = newApplication }
}

object PathManager {
  fun getHomePath(): String = System.getProperty("idea.home.path") ?: System.getProperty("user.dir")
  fun getConfigDir(): java.nio.file.Path =
    java.nio.file.Path.of(System.getProperty("idea.config.path") ?: (System.getProperty("user.home") + "/.remoteDevHost/config"))
}
