/*
 * Starts the IDE as an unattended host. premain and start prepare the environment with a port and
 * the shared CLI options. openProjectIfNeeded then runs processExternalCommandLine on the launch
 * arguments and shuts the application down if it fails. processExternalCommandLine parses the
 * arguments and fills in missing SSH host, user and port, collecting a notice for each value it
 * had to supply. It starts unattended mode inside a telemetry span, logs and prints the connection
 * links, then either postpones the welcome frame or opens the project. Log, help and dialog texts
 * come from decodeString, which caches each decoded entry by index, and startup failures become a
 * CliResult with exit code 3.
 */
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
    /**
     * Subclasses override this to true; start then logs a warning built around the command name
     * returned by getCommandNameFromExtension.
     */
    protected open val isLegacy: Boolean
        get() = false

    /**
     * Final, so no subclass can switch the host into headless mode.
     */
    final override val isHeadless: Boolean get() = false

    /**
     * UnattendedStarterUtil.premain runs before the base IdeStarter premain, so its setup is in
     * place when the base class prepares the application.
     */
    override fun premain(args: List<String>) {
        UnattendedStarterUtil.premain()
        super.premain(args)
    }

    override suspend fun start(args: List<String>) {
        // toInt keeps only the low 32 bits of the Long literal; the resulting seed is mixed with
        // each id and key inside decodeString.
        val seed = 68988629323678L.toInt()
        if (isLegacy) {
            logger.warn(decodeString(1430330160, 1430332218, seed) +
                        getCommandNameFromExtension(this) +
                        decodeString(1430330163, -1430347299, seed))
        }

        // getDefaultPort is open, so a subclass's port reaches UnattendedStarterUtil.start before
        // super.start runs.
        val defaultPort = getDefaultPort()
        UnattendedStarterUtil.start(defaultPort, args, cliOptions)

        super.start(args)
    }

    /**
     * Also used by processExternalCommandLine when no -p option is given.
     */
    open fun getDefaultPort(): PortSpec {
        return DefaultPorts.DEFAULT_PORT
    }

    /**
     * Companion properties are initialized in declaration order. STRING_SHIFTS, encodedStrings and
     * decodedStrings must stay above cliPrefix and canonicalCommandName, because those two call
     * decodeString while the companion is being initialized and would otherwise read null arrays.
     */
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
        /**
         * Per-index cache with the same 62 slots as the decoded table. It has no locking, so two
         * first-time callers may both decode an entry, but both compute the same interned value.
         */
        private val decodedStrings = arrayOfNulls<String>(62)

        @JvmField
        val cliPrefix: String = decodeString(849098204, -849109084, 63019206025551L.toInt())

        @JvmField
        val canonicalCommandName: String = decodeString(849098205, 849094396, 63019206025551L.toInt())

        @JvmStatic
        protected val logger: Logger = Logger.getInstance(UnattendedHostStarter::class.java)

        /**
         * Built once and shared by UnattendedStarterUtil.start and by the parsing and help output
         * in processExternalCommandLine.
         */
        val cliOptions: Options = buildNoLobbyStarterCliOptions()

        private const val RENEW_TIMEOUT: Long = 300_000

        /**
         * Null input gives null. A relative path is resolved against the process working
         * directory, so "proj" becomes "<cwd>/proj". The path is not checked for existence.
         */
        private fun ensureAbsolutePath(path: String?): String? {
            path ?: return null
            return Paths.get(path).toAbsolutePath().toString()
        }

        /**
         * Each Triple holds a blob, the length of its first entry and an XOR key. Every later
         * entry is preceded by one char whose code is that entry's length. With firstLength 4,
         * chars 0..3 form the first entry; if char 4 has code 6, the next entry spans chars 5..10.
         * Entries from both blobs are appended in order, so a table index is the entry's position
         * across the whole sequence, and the total must not exceed 62.
         */
        private fun decodeStringTable(): Array<String?> {
            val masks = intArrayOf(117, 85, 10, 107, 116, 125, 63)
            val table = arrayOfNulls<String>(62)
            var count = 0
            for ((blob, firstLength, key) in listOf(Triple("zZ\u0005d\u001a\u00f5\u00fb\u00d3\u00923\u009eg\u0017\u0099\u00a2\u00b6a1\u00b9\u008bDc\u009dM\u009e\u00a8\u00f7V,\u00d7 \u001e\u00c4\u00da\u0080\u0019-\u00d2v1u{a\u00a3\u00d7}\u00c1\u00eey\u00c2\u0092%J\u001b~2\u001b\u001b\u00fb\u00f5a\u00fe\u0001z\u000fy\u0086\u00e9v[n\u00d4`\u00f4LN\u00be;\u0011|\u0001z \u0095g\u00aeS\u009e\u00a0\u00d4\u000d<\u0080\u00eb?>7\u001b6%\u0014Q\u0088n\u00dfB\u00efw9\u0088J\u0010\u00e9v\u0082\u0004\u00be\u00b3%Q\u001d-?\u00c0\u0003Z\u0084\u0003W/\u00cf7\u000c\u00ec\u00d3R-f\u00029\u009bd0\u00ed\u0014\u00a3\u00a3-l\u0007+\u0091'\u00fc%\u0012\u0097\u0016\u0003\u005c\u00b8\u0096\u0082\u00d1!\u00fau\u00ee\u008a`'}\u00f5\u00ef\u0083\u00ef\u00f32\u00db\u00d5`|\u000b\u00aeL\u00d4\u00ad\u00d9g&\u0002\u00c6!|\u000bf\u0005Bo.\u0009\u0004W\u00049\u00e8*\u00e9\u00b8\u00b7\u0090\u00b1\u0010W\u00a8\u0084\u0098Eu\u0011\u005c3-J\u0099\u00aa(\u00c3\u009d5!\u0015\u0081\u00cd;\u00f4V2\u00e6_\u00b0\u0086hv\u00fa\u00a6)S\u00dd\u000b\u00f7:p\u0088h\u00f5\u00cc\u00c8\u001d\u00ca\u00cb\u000c\u0085l\u0093\u00f2A]`k\u000dP\u00ff\u00dd\u0012\u00f9\u000fu\u00dd+\u00b1%\u0087\u00ca<\u0091\u00c74\u00f0\u00bd]\u00f1\u00e5\u0001z\u0001z!\u00cf\u008e\u00b8\u0098D\u00c3\u00f2Pu}\u00b1BKP\u00dfm\u0099\u0022\u0006\u00ecR\u00a2\u00f9\u00dd\u00e7>\u0012\u0087\u00ee\u00f2\u00a7k\u00bf\u0001z\u0001z\u000c\u00bd\u0088y\u00d0\u00a2)\u0000\u009d\u00b9(\u00f3\u0083\u0011\u00a3\u0017\u00bd\u008a\u00e0\u0094\u00a4\u0006&\u00dc&K\u00b6\u00f3\u0013\u00edQ\u0006\u00b5pef\u00c0Y\u0007\u00c8\u0012W;\u00e8\u00dbp\u000d\u00d8\u0001^\u009f\u00fe\u0001\u001e3c\u0012\u00dd\u00b1\u00d2\u0001z\u000ap\u0022\u00d06\u00f5\u00c2X:\u001cU\u000e\u0018\u0095\u00cdz4D\u00d5\u0022\u00dd\u00fa/\u0010j\u00a9\u000b\u00af\u0087\u001b\u00e0\u00f7e]\u00a6i\u00b6\u0095\u000eem\u008c\u001bv\u0084\u00c0x\u00cf\u00b9\u00e8r\u00cb\u0086", 4, 113), Triple("\u00b56\u00e6\u00a6\u00ec\u0086)\u00be\u0080\u009d\u00ad_\u00b3\u0003\u00da[\u00ae\u00b4N\u00f4\u00fd\u00f2\u00ddnb(\u00e7\u00ac;\u0098\u00f4N\u00b5\u0005{\u00f9\u00a8\u00b7\u00d6\u00d7.(\u0083\u0019\u00ca\u00cd\u00fb\u0089\u00a9\u0091V\u0012\u00da/{K\u00ca\u0000\u009bJ\u00e2U\u00dc\u00fc+\u00f5\u00c4\u00f0r\u0012\u0009C\u0015\u00eah\u00d9\u0006*w\u00a3*\u00f5B\u00e1\u00eeFz7\u000dY\u00d5\u0017m\u00d9\u00c6\u00e4\u00e88\u00e0\u00b0\u00ba\u0010\u0001S\u0001S\u0001S\u000b\u008a:\u00d3\u0084\u0010x\u00cfmqhJ\u0024u\u000c(\u000aNO\u00a4O\u00f6p\u0007~U\u0010\u00b7\u00a8\u00d6%5\u00b3<\u00e2\u00c6\u00c2g\u00f1\u008f9\u00b0\u001a\u00b6c\u00c3\u000c\u0019\u00a4\u0001\u00fc\u001b>\u0097\u0002\u0096\u001b\u000a\u00c1\u00e1CF\u00b5\u0014\u00c8\u0013\u00dbT.\u0086\u00e2\u000f\u0012\u00f1\u001e\u00a3\u00cf\u00e1r1\u0092\u00ce?\u00908C\u00f8\u005c\u0094\u00e2\u00e9\u00b7(\u00af\u00dfZ\u00ae\u0092\u00ff\u00e1\u0014\u0094\u00a2\u00c8\u0087\u00e3\u001f\u0007\u00d7g\u0099]\u00d6\u0017t\u00f4*\u00c8\u009ci&\u00f2\u00d6\u00ff\u0004\u00f7k\u00f25\u0009\u00ccH\u00ecx\u0098i\u007f\u00b2\u00f8\u000bFNJ\u000a#\u00a9\u00a9J\u00a1\u0024\u00c9\u0024\u0013j\u00e4\u00c6\u00d7\u00d6\u0097|\u0090\u000b\u00d7\u00b9\u00d6<\u0001-\u0000\u0095\u00ef\u00a5g \u00ad\u009a\u000a\u00fa\u0022X\u00056\u0000\u00e6\u0015\u00bc\u00c3\u00b2\u0001\u005c\u001d\u00a1\u009a\u0086\u00e2z\u00c8\u000f\u000eA\u00aa\u0016\u00aa<\u0098\u0080\u00bex\u0000\u00d5\u0014\u00e6d\u00d4)M\u008d\u00c2\u00a98.RQ'c;=\u0098\u0093\u0098\u001bh\u0088\u0018H\u00d9\u00a6n\u000d\u00e7\u0012\u0017\u00ea\u00c2\u0007\u008b\u001a\u009e8\u00e7\u0080\u009f\u00a1\u0016\u0088l\u0007)\u00ab\u00e0\u00ad0\u00be\u00dds\u0082\u00d4\u0004^\u0000od\u0014\u00c0m\u00b7\u00b7\u00a9\u00fc]\u00edC\u000f\u0010\u00ea?\u00fa\u000f\u0090\u00d0\u00e3\u00d0\u00ba%\u0094h i\u00b3\u00fb\u00c4T\u00fe5\u0088V\u00f0\u00d4\u00cb\u00d1\u009c\u00d7H\u00ae~v\u008c\u00feR#\u00bb\u00d4\u00dd\u00f8\u00b4\u00dd\u008cpJ\u00ce\u0022 \u00cbu\u00cb\u001f\u00d3w:\u00ee\u00f6V\u00c4\u0095\u00c7\u00de=\u00a5\u0015\u009a\u008e\u00aa\u00e4\u00e5\u00e2\u00dfc[\u00a3`}\u00a6N\u00b0\u0009\u0083C\u0010@\u00181\u00c9\u001e1\u000f\u0099\u00ca|\u00f4\u00b1D\u00f2.\u00cdd\u00b0\u00b5}a\u00e5%@P\u009b\u00ff\u0007\u00f6\u009c\u0080Kxo\u00c4h\u00f6m\u00bf\u0011s\u00b2\u0010=\u00db:\u0004\u00ec\u00afT\u00ec\u0018*O\u0084\u00c1q\u00c5\u00a0=0\u00c8\u009d\u008aF5\u00c1\u00cd2\u00df\u00f3\u00cb\u00c6v\u00a5\u0002\u00e9\u00fd\u0015\u000e\u00d8\u00bc\u0006\u00db\u00f1e\u00b1o\u009fr\u00e4\u0084\u0087\u00a6\u00cf\u00beI\u007fT\u0086\u00f7\u00c5\u00a7b[\u0019\u00e6B\u00fb\u0002\u009dRU\u00db)\u0089v\u00c6\u00db+\u00a4c'C\u00fe\u00f1O\u00e3\u00ef\u009b\u00c3\u00d2\u00d2?\u0099\u00a4\u0013J\u0097\u001ct\u007f\u0024\u000e\u00e0\u009a\u00c4\u00e79\u0001m\u00e4D\u0090\u00c5\u00e3\u00c7x\u00a2`[q\u00eetNB\u00feL\u008a qh\u00fb\u0004Z.\u00f2)s\u00d8Y\u000a2\u001c\u00ea\u0099\u00e3\u00c0/\u000c\u0097\u00fbR\u00cbXR\u00caN\u0010l\u009c\u00d1N\u00f3\u00f2\u0002>9f\u00a4\u00fc092\u00ba\u0001S\u0009\u009f{U[x\u00cfS\u00dc1\u000d\u00f0\u00eb\u00b8I\u00c5\u008d\u00e4\u0094\u00c7\u00e4\u00bd\u00c8\u0002", 43, 88))) {
                var offset = 0
                var length = firstLength
                while (true) {
                    // A length prefix that runs past the end of the blob makes substring throw
                    // during companion initialization.
                    val chars = blob.substring(offset, offset + length).toCharArray()
                    for (i in chars.indices) {
                        // i restarts at 0 for each entry, so the mask cycles through the seven
                        // values from the start of every entry.
                        chars[i] = (chars[i].code xor (key xor masks[i % 7])).toChar()
                    }
                    table[count++] = String(chars).intern()
                    offset += length
                    // Stops when an entry ends exactly at the end of the blob, without reading a
                    // length prefix.
                    if (offset >= blob.length) break
                    // each following entry is prefixed by its length
                    length = blob[offset].code
                    offset++
                }
            }
            return table
        }

        /**
         * The index is the low 16 bits of id xor seed xor a constant, so a caller's id only
         * selects the intended entry when combined with its own seed. On a cache miss, the low
         * byte of the first char picks a shift. Two 8-bit keys come from the low and second bytes
         * of key xor seed, each reduced by that shift.
         */
        private fun decodeString(id: Int, key: Int, seed: Int): String {
            val index = (id xor seed xor 0xffff94af.toInt()) and 0xffff
            decodedStrings[index]?.let { return it }

            // An index at or above 62 throws ArrayIndexOutOfBoundsException. A slot the table
            // never filled throws a NullPointerException through !!.
            val chars = encodedStrings[index]!!.toCharArray()
            val shift = STRING_SHIFTS[chars[0].code and 0xff]
            val mixed = key xor seed
            // Subtraction wraps into 0..255. For example, a low byte of 5 and a shift of 26 give
            // -21, which becomes 235.
            var evenKey = ((mixed and 0xff) - shift).let { if (it < 0) it + 256 else it }
            var oddKey = (((mixed and 0xffff) ushr 8) - shift).let { if (it < 0) it + 256 else it }
            // Even and odd positions use separate running keys. After each char is decoded, its
            // key is rotated right by 3 bits within 8 bits and XORed with the decoded char. For
            // example, key 0x10 rotates to 0x02 and is then XORed with that char.
            for (i in chars.indices) {
                if (i % 2 == 0) {
                    chars[i] = (chars[i].code xor evenKey).toChar()
                    evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                } else {
                    chars[i] = (chars[i].code xor oddKey).toChar()
                    oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                }
            }
            // The result is stored in the cache, so later calls with the same index skip decoding.
            return String(chars).intern().also { decodedStrings[index] = it }
        }
    }

    /**
     * Returning true lets the platform send external command lines to processExternalCommandLine.
     */
    override fun canProcessExternalCommandLine(): Boolean = true

    override suspend fun openProjectIfNeeded(
        args: List<String>,
        app: Application,
        coroutineScope: CoroutineScope,
        publisher: AppLifecycleListener
    ) {
        val seed = 45468425919951L.toInt()
        // The frame-created notification runs synchronously inside a span. The usage statistics
        // call is launched separately so it does not delay command-line processing.
        span(decodeString(-1902147228, -1902144484, seed)) { publisher.appFrameCreated(args) }
        coroutineScope.launch { LifecycleUsageTriggerCollector.onIdeStart() }

        // currentDirectory is null here, so relative project paths are resolved against the
        // process working directory by ensureAbsolutePath.
        val result = processExternalCommandLine(args, null)
        val remoteDevLink = UnattendedModeManagerImpl.getInstance().remoteDevDirectLink()!!
        // onConnectionInitialized runs only on success. It receives the application lifetime and
        // the direct link read just above.
        if (result.exitCode == 0) {
            onConnectionInitialized(application.lifetime, remoteDevLink)
        }
        // The result message is written to both the log and stdout. On failure this is the text
        // built by reportStartupException.
        result.message?.let {
            logger.info(it)
            println(it)
        }

        // A non-zero exit code schedules a forced, confirmed exit without restart on the event
        // dispatch thread.
        if (result.exitCode != 0) {
            application.invokeLater {
                application.exit(true, true, false)
            }
        }
    }

    /**
     * Hook for subclasses, a no-op by default.
     */
    protected open fun onConnectionInitialized(lifetime: Lifetime, tcpLink: String) { }


    /**
     * Runs in two phases. The first, inside a telemetry span, resolves the options, starts
     * unattended mode and prints links. The second, outside the span, may show a dialog and then
     * opens the project or postpones the welcome frame. Bad arguments produce a help result
     * instead of an exception, except when there are too many positional arguments.
     */
    override suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult {
        val seed = 90939348467724L.toInt()
        val parser = DefaultParser()

        val commandLine: CommandLine = try {
            parser.parse(cliOptions, args.toTypedArray())
        } catch (e: ParseException) {
            // A parse error returns the help-and-error result instead of throwing.
            return printHelpAndExitWithError(decodeString(-2005904219, -2005916009, seed), cliOptions)
        }

        // If this option is present, the method returns the help result immediately and starts
        // nothing.
        if (commandLine.hasOption(decodeString(-2005904220, 2005913571, seed))) {
            return printHelpAndExitWithError(decodeString(-2005904213, 2005901689, seed), cliOptions)
        }
        logger.info(decodeString(-2005904214, 2005922442, seed))

        val unattendedHostManager = UnattendedModeManagerImpl.getInstance()

        // "-p 5990" gives FixedPortSpec(5990), "-p abc" returns the help-and-error result, and an
        // absent option falls back to getDefaultPort.
        val port: PortSpec = commandLine.getOptionValue('p')?.let {
            FixedPortSpec(it.toIntOrNull() ?: return printHelpAndExitWithError(decodeString(-2005904219, -2005916009, seed), cliOptions))
        } ?: getDefaultPort()
        // The name is resolved before the span starts, and a failed lookup propagates out of this
        // method as an exception.
        val listenAddress = commandLine.getOptionValue('l')?.let { InetAddress.getByName(it) }

        // Collects one notice for each value filled in automatically: SSH host, user or the
        // default SSH port. The notices are passed to prettyPrintLinks.
        val lobbyParams = mutableListOf<String>()

        // apply records a non-null notice from the helper before its value is taken.
        val host = getSshLinkHost(commandLine).apply {
            error?.let { lobbyParams.add(it) } }.value

        val user = getSshLinkUser(commandLine).apply {
            error?.let { lobbyParams.add(it) } }.value

        // An absent option uses port 22 and adds a notice, a non-numeric value returns the
        // help-and-error result, and otherwise the number is parsed from the option.
        val sshPort = if (commandLine.getOptionValue(decodeString(-2005904215, -2005894539, seed))?.let {
                it.toIntOrNull() ?: return printHelpAndExitWithError(decodeString(-2005904219, -2005916009, seed), cliOptions)
            } == null) {
            val message = decodeString(-2005904216, -2005899366, seed)
            logger.trace(message)
            lobbyParams.add(message)
            22
        } else {
            commandLine.getOptionValue(decodeString(-2005904209, -2005895740, seed))?.toInt()!!
        }

        // Positional index 1 is the project path. With only one positional argument, as in
        // ["cmd"], the host connects without opening a project even when the flag is absent.
        val forceConnectOption = commandLine.hasOption(decodeString(-2005904210, 2005901075, seed)) || commandLine.args.size <= 1

        // More than three positional arguments throw instead of returning a CliResult.
        if (commandLine.args.size > 3) {
            throw IllegalStateException(decodeString(-2005904211, -2005916346, seed))
        }

        // Index 1 is the project path and index 2 the project link. Either may be null, and both
        // are made absolute.
        val projectPath = ensureAbsolutePath(commandLine.args.getOrNull(1))
        val projectLink = ensureAbsolutePath(commandLine.args.getOrNull(2))

        // The span is made current for the block and always ended in finally. It is marked ERROR
        // only for throwables that are not cancellations. The early return on init failure ends it
        // without an error status.
        val unattendedHostSpan = TelemetryManager.getTracer(RDCT)
            .spanBuilder(decodeString(-2005904206, -2005911555, seed))
            .startSpan()

        try {
            unattendedHostSpan.makeCurrent().use {
                // If initUnattendedMode fails, the method returns exit code 3 through
                // reportStartupException instead of rethrowing.
                val directConnectionDetails = try {
                    unattendedHostManager.initUnattendedMode(listenAddress, port)
                } catch (t: Throwable) {
                    return reportStartupException(t)
                }

                // The process id is printed to stdout as well as logged.
                val pid = ProcessHandle.current().pid()
                println(decodeString(-2005904201, 2005895006, seed) + pid)

                logger.info(decodeString(-2005904202, 2005913518, seed) + pid)
                logger.info(decodeString(-2005904203, 2005893611, seed) + directConnectionDetails.address.second)
                // The logged value is replaced by the literal "<hidden>", so it never reaches the
                // log.
                logger.info(decodeString(-2005904204, -2005894411, seed) + "<hidden>")

                // If no direct link exists, !! throws; the outer catch marks the span as an error
                // and rethrows.
                val tcpLink = unattendedHostManager.remoteDevDirectLink()!!.also {
                    logger.info(decodeString(-2005904197, 2005912660, seed) + it)
                }

                val idePath = PathManager.getHomePath()
                logger.info(decodeString(-2005904199, 2005897793, seed) + idePath)
                // With a project path, the HTTP and gateway URLs are both built from the same SSH
                // link parameters (IDE home, project, host, SSH port, user). They are registered
                // with the lobby service and then printed. Without a path, only the TCP link is
                // printed.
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

        // Every throwable from here on, including cancellations and reflection failures, becomes
        // an exit-code-3 result.
        try {
            // Resolves a method from two numeric ids and calls it statically with one packed
            // argument. Unwrapping InvocationTargetException makes reportStartupException show the
            // exception the method itself threw.
            val arguments = ReflectionHelper.packArguments(decodeString(-2005904196, -2005913299, seed))
            val method = ReflectionHelper.resolveMethod(-4411354239566479404L, 90939348467724L)
            val rawValue = try {
                method.invoke(null, *arguments) as String?
            } catch (e: InvocationTargetException) {
                throw e.targetException
            }
            // Only a result equal to true shows the dialog; false or null skips it.
            if (UnattendedModeManagerImpl.run { rawValue.toBooleanWithNumerics() } == true) {
                // invokeAndWait blocks this coroutine until the single-option modal dialog is
                // closed on the event dispatch thread.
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

            // No project is opened when connection is forced or no path was given; only the
            // welcome frame is postponed, on the event dispatch thread.
            if (forceConnectOption || projectPath == null) {
                application.invokeLater {
                    LuxHostService.instance.postponeWelcomeFrameShowing()
                }
            } else {
                // start status renewal
                UnattendedHostRecentTrackingHelper.startCommonStatusRenewal()
                val project = unattendedHostManager.openProject(
                    projectPath)

                // The possibly null project link is attached to the opened project under
                // UNATTENDED_HOST_PROJECT_LINK_KEY.
                project.putUserData(UnattendedModeManagerImpl.UNATTENDED_HOST_PROJECT_LINK_KEY, projectLink)

                logger.info(decodeString(-2005904253, -2005898027, seed) + projectPath +
                            decodeString(-2005904254, 2005911652, seed) + project.basePath)
            }
        } catch (t: Throwable) {
            return reportStartupException(t)
        }

        return CliResult.OK
    }


    /**
     * An explicit option wins and carries no notice. Otherwise the detected address is used, and
     * the notice text goes in the error field. If detection throws, it is logged as a warning
     * (IllegalStateException) or an error (anything else). The host then falls back to a fixed
     * decoded value with no notice.
     */
    private fun getSshLinkHost(commandLine: CommandLine): OptionWithError {
        val seed = 73526970119512L.toInt()
        val host = commandLine.getOptionValue(decodeString(-1424956974, -1424981281, seed))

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

    /**
     * Mirrors getSshLinkHost. An explicit option wins; otherwise getUserName is tried and a notice
     * is recorded. On failure the user falls back to a fixed decoded value and no notice is added.
     */
    private fun getSshLinkUser(commandLine: CommandLine): OptionWithError {
        val seed = 99926686283875L.toInt()
        val user = commandLine.getOptionValue(decodeString(22818023, 22809337, seed))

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

    /**
     * ProcessCanceledException is checked first, so it gets its own message even if it also
     * matches the ControlFlowException check. Both are logged without the throwable, and only
     * other failures are logged with their stack trace.
     */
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

    /**
     * Prints a framed message with the stack trace to stderr, logs it, and returns exit code 3
     * with the same text. openProjectIfNeeded then prints that text and shuts the application
     * down.
     */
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
