package com.jetbrains.rdserver.unattendedHost

import com.intellij.featureStatistics.fusCollectors.LifecycleUsageTriggerCollector
import com.intellij.ide.AppLifecycleListener
import com.intellij.ide.CliResult
import com.intellij.ide.getCommandNameFromExtension
import com.intellij.idea.IdeStarter
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.rd.util.lifetime
import com.intellij.openapi.ui.messages.MessagesService
import com.intellij.platform.diagnostic.telemetry.TelemetryManager
import com.intellij.platform.diagnostic.telemetry.impl.span
import com.intellij.remoteDev.tracing.RDCT
import com.intellij.remoteDev.util.RemoteDevProtocolUtil
import com.intellij.remoteDev.util.SshLinkConnectionDetails
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.ReflectionHelper
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ports.DefaultPorts
import com.jetbrains.rdserver.ports.FixedPortSpec
import com.jetbrains.rdserver.ports.PortSpec
import com.jetbrains.rdserver.lux.services.LuxHostService
import com.jetbrains.rdserver.registry.ServiceRegistry
import com.jetbrains.rdserver.unattendedHost.connection.UnattendedModeManagerImpl
import com.jetbrains.rdserver.unattendedHost.status.UnattendedHostRecentTrackingHelper
import io.opentelemetry.api.trace.StatusCode
import java.lang.reflect.InvocationTargetException
import java.net.InetAddress
import java.nio.file.Paths
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.apache.commons.cli.CommandLine
import org.apache.commons.cli.DefaultParser
import org.apache.commons.cli.Options
import org.apache.commons.cli.ParseException

@Suppress("UnstableApiUsage")
open class UnattendedHostStarter : IdeStarter() {
    protected open val isLegacy: Boolean
        get() = false

    final override val isHeadless: Boolean get() = false

    override fun premain(args: List<String>) {
        UnattendedStarterUtil.premain()
        super.premain(args)
    }

    override suspend fun start(args: List<String>) {
        val seed = 68988629323678L.toInt()
        if (isLegacy) {
            logger.warn(decodeString(1430330160, 1430332218, seed) +
                        getCommandNameFromExtension(this) +
                        decodeString(1430330163, -1430347299, seed))
        }

        val defaultPort = getDefaultPort()
        UnattendedStarterUtil.start(defaultPort, args, cliOptions)

        super.start(args)
    }

    open fun getDefaultPort(): PortSpec {
        return DefaultPorts.DEFAULT_PORT
    }

    companion object {
        // Shift table used when decoding the stored strings
        private val STRING_SHIFTS = intArrayOf(
            26, 50, 111, 214, 39, 154, 251, 91, 67, 236, 107, 41, 95, 133, 21, 162,
            155, 242, 69, 230, 38, 59, 158, 148, 131, 175, 143, 235, 125, 5, 128, 94,
            173, 75, 73, 35, 110, 233, 11, 79, 24, 249, 118, 114, 243, 174, 228, 96,
            55, 10, 229, 54, 144, 240, 177, 22, 245, 170, 127, 168, 164, 129, 109, 15,
            132, 87, 81, 119, 208, 116, 180, 37, 204, 247, 191, 64, 181, 225, 30, 34,
            197, 226, 65, 78, 221, 80, 61, 49, 159, 17, 18, 211, 33, 241, 223, 188,
            135, 45, 104, 101, 76, 167, 31, 66, 202, 215, 98, 130, 146, 106, 238, 71,
            115, 89, 150, 113, 16, 203, 62, 145, 195, 190, 227, 156, 184, 183, 172, 44,
            68, 56, 185, 36, 2, 194, 58, 136, 171, 232, 163, 165, 8, 102, 100, 126,
            201, 196, 85, 237, 28, 193, 60, 74, 244, 248, 112, 20, 53, 25, 88, 206,
            213, 217, 178, 187, 117, 86, 147, 179, 149, 207, 142, 70, 176, 1, 151, 82,
            47, 6, 43, 234, 57, 210, 83, 153, 231, 105, 29, 77, 189, 205, 32, 84,
            92, 40, 134, 3, 137, 222, 253, 7, 123, 182, 93, 51, 97, 186, 157, 63,
            122, 254, 220, 198, 255, 218, 166, 52, 139, 48, 160, 250, 192, 4, 169, 138,
            200, 124, 46, 14, 23, 121, 152, 108, 19, 239, 99, 90, 141, 216, 246, 209,
            219, 0, 120, 72, 103, 199, 27, 224, 42, 13, 252, 12, 140, 161, 212, 9,
        )

        // Strings are stored encoded and decoded on first use
        private val encodedStrings: Array<String?> = decodeStringTable()
        private val decodedStrings = arrayOfNulls<String>(62)

        @JvmField
        val cliPrefix: String = decodeString(849098204, -849109084, 63019206025551L.toInt())

        @JvmField
        val canonicalCommandName: String = decodeString(849098205, 849094396, 63019206025551L.toInt())

        @JvmStatic
        protected val logger: Logger = Logger.getInstance(UnattendedHostStarter::class.java)

        val cliOptions: Options = buildNoLobbyStarterCliOptions()

        private const val RENEW_TIMEOUT: Long = 300_000

        private fun ensureAbsolutePath(path: String?): String? {
            path ?: return null
            return Paths.get(path).toAbsolutePath().toString()
        }

        private fun decodeStringTable(): Array<String?> {
            val masks = intArrayOf(117, 85, 10, 107, 116, 125, 63)
            val table = arrayOfNulls<String>(62)
            var count = 0
            for ((blob, firstLength, key) in listOf(Triple("", 4, 113), Triple("", 43, 88))) {
                var offset = 0
                var length = firstLength
                while (true) {
                    val chars = blob.substring(offset, offset + length).toCharArray()
                    for (i in chars.indices) {
                        chars[i] = (chars[i].code xor (key xor masks[i % 7])).toChar()
                    }
                    table[count++] = String(chars).intern()
                    offset += length
                    if (offset >= blob.length) break
                    // each following entry is prefixed by its length
                    length = blob[offset].code
                    offset++
                }
            }
            return table
        }

        private fun decodeString(id: Int, key: Int, seed: Int): String {
            val index = (id xor seed xor 0xffff94af.toInt()) and 0xffff
            decodedStrings[index]?.let { return it }

            val chars = encodedStrings[index]!!.toCharArray()
            val shift = STRING_SHIFTS[chars[0].code and 0xff]
            val mixed = key xor seed
            var evenKey = ((mixed and 0xff) - shift).let { if (it < 0) it + 256 else it }
            var oddKey = (((mixed and 0xffff) ushr 8) - shift).let { if (it < 0) it + 256 else it }
            for (i in chars.indices) {
                if (i % 2 == 0) {
                    chars[i] = (chars[i].code xor evenKey).toChar()
                    evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                } else {
                    chars[i] = (chars[i].code xor oddKey).toChar()
                    oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                }
            }
            return String(chars).intern().also { decodedStrings[index] = it }
        }
    }

    override fun canProcessExternalCommandLine(): Boolean = true

    override suspend fun openProjectIfNeeded(
        args: List<String>,
        app: Application,
        coroutineScope: CoroutineScope,
        publisher: AppLifecycleListener
    ) {
        val seed = 45468425919951L.toInt()
        span(decodeString(-1902147228, -1902144484, seed)) { publisher.appFrameCreated(args) }
        coroutineScope.launch { LifecycleUsageTriggerCollector.onIdeStart() }

        val result = processExternalCommandLine(args, null)
        val remoteDevLink = UnattendedModeManagerImpl.instance.remoteDevDirectLink()!!
        if (result.exitCode == 0) {
            onConnectionInitialized(application.lifetime, remoteDevLink)
        }
        result.message?.let {
            logger.info(it)
            println(it)
        }

        if (result.exitCode != 0) {
            application.invokeLater {
                application.exit(true, true, false)
            }
        }
    }

    protected open fun onConnectionInitialized(lifetime: Lifetime, tcpLink: String) { }


    override suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult {
        val seed = 90939348467724L.toInt()
        val parser = DefaultParser()

        val cliResult: CommandLine = try {
            parser.parse(cliOptions, args.toTypedArray())
        } catch (e: ParseException) {
            return printHelpAndExitWithError(decodeString(-2005904219, -2005916009, seed), cliOptions)
        }

        if (cliResult.hasOption(decodeString(-2005904220, 2005913571, seed))) {
            return printHelpAndExitWithError(decodeString(-2005904213, 2005901689, seed), cliOptions)
        }
        logger.info(decodeString(-2005904214, 2005922442, seed))

        val unattendedHostManager = UnattendedModeManagerImpl.instance

        val port: PortSpec = cliResult.getOptionValue('p')?.toInt()?.let { FixedPortSpec(it) } ?: getDefaultPort()
        val listenAddress = cliResult.getOptionValue('l')?.let { InetAddress.getByName(it) }

        val lobbyParams = mutableListOf<String>()

        val host = getSshLinkHost(cliResult).apply {
            error?.let { lobbyParams.add(it) } }.value

        val user = getSshLinkUser(cliResult).apply {
            error?.let { lobbyParams.add(it) } }.value

        val sshPort = if (cliResult.getOptionValue(decodeString(-2005904215, -2005894539, seed))?.toInt() == null) {
            val message = decodeString(-2005904216, -2005899366, seed)
            logger.trace(message)
            lobbyParams.add(message)
            22
        } else {
            cliResult.getOptionValue(decodeString(-2005904209, -2005895740, seed))?.toInt()!!
        }

        val forceConnectOption = cliResult.hasOption(decodeString(-2005904210, 2005901075, seed)) || cliResult.args.size <= 1

        if (cliResult.args.size > 3) {
            throw IllegalStateException(decodeString(-2005904211, -2005916346, seed))
        }

        val projectPath = ensureAbsolutePath(cliResult.args.getOrNull(1))
        val projectLink = ensureAbsolutePath(cliResult.args.getOrNull(2))

        val unattendedHostSpan = TelemetryManager.getTracer(RDCT)
            .spanBuilder(decodeString(-2005904206, -2005911555, seed))
            .startSpan()

        try {
            unattendedHostSpan.makeCurrent().use {
                val directConnectionDetails = try {
                    unattendedHostManager.initUnattendedMode(listenAddress, port)
                } catch (t: Throwable) {
                    return reportStartupException(t)
                }

                val pid = ProcessHandle.current().pid()
                println(decodeString(-2005904201, 2005895006, seed) + pid)

                logger.info(decodeString(-2005904202, 2005913518, seed) + pid)
                logger.info(decodeString(-2005904203, 2005893611, seed) + directConnectionDetails.address.second)
                logger.info(decodeString(-2005904204, -2005894411, seed) + "<hidden>")

                val tcpLink = unattendedHostManager.remoteDevDirectLink()!!.also {
                    logger.info(decodeString(-2005904197, 2005912660, seed) + it)
                }

                val idePath = PathManager.getHomePath()
                logger.info(decodeString(-2005904199, 2005897793, seed) + idePath)
                if (projectPath != null) {
                    logger.info(decodeString(-2005904200, 2005893317, seed) + projectPath)

                    val sshUrlDetails = SshLinkConnectionDetails(
                        idePath,
                        projectPath,
                        host,
                        sshPort,
                        user
                    )

                    val httpUrl = RemoteDevProtocolUtil.createHttpUrl(sshUrlDetails.toParams())
                    logger.info(decodeString(-2005904193, 2005925157, seed) + httpUrl)
                    val gatewayUrl = RemoteDevProtocolUtil.createGatewayUrl(sshUrlDetails.toParams())
                    logger.info(decodeString(-2005904194, 2005898591, seed) + gatewayUrl)

                    ServiceRegistry.instance.cwmLobbyService.registerLinks(httpUrl, gatewayUrl)

                    prettyPrintLinks(tcpLink, httpUrl, gatewayUrl, lobbyParams)
                } else {
                    logger.info(decodeString(-2005904195, 2005895366, seed))

                    prettyPrintLinks(tcpLink, null, null, lobbyParams)
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            unattendedHostSpan.setStatus(StatusCode.ERROR)
            throw e
        } finally {
            unattendedHostSpan.end()
        }

        try {
            val initializeNoLobbyHostInstance = ReflectionHelper.packArguments(decodeString(-2005904196, -2005913299, seed))
            val registerRecentlyOpenedProjectsStorageListener = ReflectionHelper.resolveMethod(-4411354239566479404L, 90939348467724L)
            val isLaxRunning = try {
                registerRecentlyOpenedProjectsStorageListener.invoke(null, *initializeNoLobbyHostInstance) as String?
            } catch (e: InvocationTargetException) {
                throw e.targetException
            }
            if (UnattendedModeManagerImpl.run { isLaxRunning.toBooleanWithNumerics() } == true) {
                application.invokeAndWait {
                    val dialogSeed = 23916136184298L.toInt()
                    MessagesService.getInstance().showMessageDialog(
                        project = null,
                        message = decodeString(-1758286468, 1758288440, dialogSeed),
                        title = decodeString(-1758286465, 1758266246, dialogSeed),
                        options = arrayOf(decodeString(-1758286467, 1758296772, dialogSeed)),
                        icon = null,
                        doNotAskOption = null,
                    )
                }
            }

            if (forceConnectOption || projectPath == null) {
                application.invokeLater {
                    LuxHostService.instance.postponeWelcomeFrameShowing()
                }
            } else {
                // start status renewal
                UnattendedHostRecentTrackingHelper.startCommonStatusRenewal()
                val project = unattendedHostManager.openProject(
                    projectPath)

                project.putUserData(UnattendedModeManagerImpl.UNATTENDED_HOST_PROJECT_LINK_KEY, projectLink)

                logger.info(decodeString(-2005904253, -2005898027, seed) + projectPath +
                            decodeString(-2005904254, 2005911652, seed) + project.basePath)
            }
        } catch (t: Throwable) {
            return reportStartupException(t)
        }

        return CliResult.OK
    }


    private fun getSshLinkHost(cliResult: CommandLine): OptionWithError {
        val seed = 73526970119512L.toInt()
        val host = cliResult.getOptionValue(decodeString(-1424956974, -1424981281, seed))

        if (host != null) {
            return OptionWithError(host)
        }

        var error: String? = null
        var finalHost = host
        try {
            finalHost = getSshHostAddress()
            val message = decodeString(-1424956975, -1424980750, seed) + finalHost + decodeString(-1424956976, 1424974764, seed)
            error = message
            logger.trace(message)
        } catch (e: IllegalStateException) {
            logger.warn(decodeString(-1424956961, -1424970215, seed) + e.message)
        } catch (e: Throwable) {
            logger.error(decodeString(-1424956962, 1424979046, seed), e)
        }

        if (finalHost == null) {
            finalHost = decodeString(-1424956963, -1424960687, seed)
        }

        return OptionWithError(finalHost, error)
    }

    private fun getSshLinkUser(cliResult: CommandLine): OptionWithError {
        val seed = 99926686283875L.toInt()
        val user = cliResult.getOptionValue(decodeString(22818023, 22809337, seed))

        if (user != null) {
            return OptionWithError(user)
        }

        var error: String? = null
        var finalUser = user
        try {
            finalUser = getUserName()
            val message = decodeString(22818016, 22813113, seed) + finalUser + decodeString(22818017, -22810932, seed)
            error = message
            logger.trace(message)
        } catch (e: IllegalStateException) {
            logger.warn(decodeString(22818018, 22824628, seed) + e.message)
        } catch (e: Throwable) {
            logger.error(decodeString(22818019, -22813131, seed), e)
        }

        if (finalUser == null) {
            finalUser = decodeString(22818044, 22833937, seed)
        }

        return OptionWithError(finalUser, error)
    }

    private fun logStartupException(t: Throwable) {
        val seed = 91721901376575L.toInt()
        if (t is ProcessCanceledException) {
            logger.error(decodeString(1420169377, 1420191913, seed))
            return
        }
        if (t is ControlFlowException) {
            logger.error(decodeString(1420169378, -1420167332, seed))
            return
        }
        logger.error(decodeString(1420169379, 1420178690, seed), t)
    }

    private fun reportStartupException(e: Throwable): CliResult {
        val seed = 16613374101786L.toInt()
        val message = e.message
        val stacktrace = e.stackTraceToString()
        val stacktraceString = decodeString(-440623743, -440612000, seed) + message +
                               decodeString(-440623744, 440602569, seed) + stacktrace
        System.err.println(decodeString(-440623741, -440606302, seed))
        System.err.println(stacktraceString)
        System.err.println(decodeString(-440623742, 440608037, seed))
        logStartupException(e)
        return CliResult(3, stacktraceString)
    }
}
