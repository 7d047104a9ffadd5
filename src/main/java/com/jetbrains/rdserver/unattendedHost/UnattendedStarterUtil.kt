/*
 * Prepares and starts an unattended remote development host. premain decides the new UI setting
 * before the UI exists and turns unattended mode on. start then applies the initial configuration,
 * persists that UI choice on the EDT, parses the host and port options, records restart arguments
 * and starts the host inside a telemetry span. Short text comes from a table packed into two
 * string blobs. The table is unpacked when the object initializes, and each entry is decoded and
 * cached on first request. premain must run before start, because start reads the flag that
 * premain sets.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.diagnostic.Logger
import com.intellij.platform.diagnostic.telemetry.TelemetryManager
import com.intellij.remoteDev.tracing.RDCT
import com.intellij.ui.ExperimentalUI
import com.intellij.ui.IconManager
import com.intellij.ui.NewUiValue
import com.intellij.util.Restarter
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.ReflectionHelper
import com.jetbrains.rdserver.ports.FixedPortSpec
import com.jetbrains.rdserver.ports.PortSpec
import com.jetbrains.rdserver.unattendedHost.connection.UnattendedModeManagerImpl
import io.opentelemetry.api.trace.StatusCode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.lang.reflect.InvocationTargetException
import java.net.InetAddress
import java.util.concurrent.CancellationException
import kotlin.io.path.exists
import org.apache.commons.cli.DefaultParser
import org.apache.commons.cli.Options

/**
 * Singleton with no public state. The UI flag and the string caches live for the whole process and
 * are shared by every call.
 */
internal object UnattendedStarterUtil {
    // Encoded string table, unpacked once; entries are decoded on first use
    private val encryptedStrings: Array<String?> = loadEncryptedStrings()
    /**
     * Holds decoded entries, indexed in the same way as encryptedStrings, so each entry is decoded
     * at most once. Both arrays hold 32 slots, so any index that decryptString computes must fall
     * in 0..31.
     */
    private val decryptedStrings: Array<String?> = arrayOfNulls(32)

    private val logger = Logger.getInstance(UnattendedStarterUtil::class.java)

    /**
     * Set only by premain and read only by start. It is never reset, so a second start would
     * persist the UI value again.
     */
    private var needsToStoreNewUiInStart = false

    internal fun premain() {
        // stringSeed keeps the low 32 bits of this seed. Each method uses its own seed, which
        // feeds both method resolution and decryptString, so ids cannot be moved between methods
        // unchanged.
        val seed = 9709145025322L
        val stringSeed = seed.toInt()
        val arguments = ReflectionHelper.packArguments(decryptString(-1776046649, -1776053912, stringSeed))
        // Resolves a method by numeric id and invokes it statically with one packed argument,
        // expecting a nullable String back.
        val method = ReflectionHelper.resolveMethod(-1593743406279568142L, seed)
        val rawValue = try {
            method.invoke(null, *arguments) as String?
        } catch (e: InvocationTargetException) {
            // Rethrows the real cause rather than the reflection wrapper, so callers see the
            // original exception type.
            throw e.targetException
        }

        // run brings the UnattendedModeManagerImpl scope into play so its toBooleanWithNumerics
        // extension applies. A null result falls through to the config-file check.
        var nativeRemDevNewUi = UnattendedModeManagerImpl.run { rawValue.toBooleanWithNumerics() }
        if (nativeRemDevNewUi != null) {
            logger.info(decryptString(-1776046650, 1776027029, stringSeed) + nativeRemDevNewUi + decryptString(-1776046651, -1776025967, stringSeed))
        } else {
            val configFile = PathManager.getConfigDir().resolve(decryptString(-1776046652, 1776047474, stringSeed))
            // With no explicit value, the new UI is forced on only when this file is absent from
            // the config directory. If the file exists, the value stays null and nothing is
            // overridden.
            if (!configFile.exists()) {
                logger.info(decryptString(-1776046654, -1776052355, stringSeed))
                nativeRemDevNewUi = true
            }
        }

        // The override applies only when the chosen value differs from the current state. For
        // example, a chosen true with isNewUI() already true leaves the flag false and skips the
        // persist step in start.
        if (nativeRemDevNewUi != null && nativeRemDevNewUi != ExperimentalUI.isNewUI()) {
            NewUiValue.overrideNewUiForOneRemDevSession(nativeRemDevNewUi)
            needsToStoreNewUiInStart = true
        }

        // Unattended mode is switched on whatever the UI branch decided.
        UnattendedModeManagerImpl.getInstance().setUnattendedMode(true)
    }

    /**
     * Invokes the same resolved method up to three times, each time with a different pair of
     * decoded arguments. The first pair is used only when all projects are to be trusted. The
     * other two pairs are always applied, in a fixed order.
     */
    private fun setupInitialConfiguration() {
        val seed = 78274726060466L
        val stringSeed = seed.toInt()
        logger.info(decryptString(-1052924071, -1052911628, stringSeed))
        if (UnattendedModeManagerImpl.shouldTrustAllProjects) {
            val arguments = ReflectionHelper.packArguments(
                decryptString(-1052924072, 1052915147, stringSeed),
                decryptString(-1052924073, -1052932101, stringSeed)
            )
            val method = ReflectionHelper.resolveMethod(-1966294865707606706L, seed)
            try {
                method.invoke(null, *arguments)
            } catch (e: InvocationTargetException) {
                // As in premain, the wrapper is unwrapped so the underlying failure stops the
                // remaining calls.
                throw e.targetException
            }
        }

        val arguments = ReflectionHelper.packArguments(
            decryptString(-1052924074, 1052911738, stringSeed),
            decryptString(-1052924075, -1052912609, stringSeed)
        )
        val method = ReflectionHelper.resolveMethod(-1966294865707606706L, seed)
        try {
            method.invoke(null, *arguments)
        } catch (e: InvocationTargetException) {
            throw e.targetException
        }

        val moreArguments = ReflectionHelper.packArguments(
            decryptString(-1052924076, -1052928363, stringSeed),
            decryptString(-1052924077, 1052930756, stringSeed)
        )
        val moreMethod = ReflectionHelper.resolveMethod(-1966294865707606706L, seed)
        try {
            moreMethod.invoke(null, *moreArguments)
        } catch (e: InvocationTargetException) {
            throw e.targetException
        }
    }

    /**
     * Removes the remote development options from the command line.
     */
    internal fun stripRemoteDevArguments(args: List<String>): Array<String> {
        // With stopAtNonOption set to true, parsing stops at the first token that is not a known
        // option, and that token and everything after it are kept. Only -l and -p, with their
        // values, that appear before that point are removed.
        val parser = DefaultParser()

        val options = buildCommonRemoteModeCliOptions()

        // Unknown tokens never raise a ParseException here; they are passed through unchanged in
        // the returned array.
        val filteredArgs = parser.parse(options, args.toTypedArray(), true)
        return filteredArgs.args
    }

    /**
     * Parses the remote development command line options and starts the unattended host.
     */
    internal suspend fun start(
      defaultPort: PortSpec,
      args: List<String>,
      overrideOptionSet: Options? = null,
    ) {
        val seed = 82281454941340L
        val stringSeed = seed.toInt()

        // In a headless environment, icon loading is activated here before any configuration work
        // runs.
        if (application.isHeadlessEnvironment) {
            IconManager.activate(null)
        }

        setupInitialConfiguration()
        CustomInstallPathHelper.checkPath()

        if(needsToStoreNewUiInStart) {
            // Runs on the EDT under any modality so it cannot wait behind a modal dialog. Writing
            // back the current isNewUI() stores the value that premain overrode for this session.
            withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
                // Persist the new UI value chosen in premain
                ExperimentalUI.setNewUI(ExperimentalUI.isNewUI())
            }
        }

        val parser = DefaultParser()
        val options = overrideOptionSet ?: buildCommonRemoteModeCliOptions()
        // Strict parsing applies only when a custom option set is given: then stopAtNonOption is
        // false and an unknown option throws ParseException. With the default options, unknown
        // tokens are tolerated.
        val cmd = parser.parse(options, args.toTypedArray(), overrideOptionSet == null)

        // A non-numeric -p value throws NumberFormatException. Without -p, the caller's default
        // spec is used; -p 5990, for example, gives FixedPortSpec(5990).
        val port: PortSpec = cmd.getOptionValue('p')?.toInt()?.let { FixedPortSpec(it) } ?: defaultPort
        // getByName may resolve a host name and throws UnknownHostException if it cannot. A null
        // address is passed on as-is when -l is missing.
        val address = cmd.getOptionValue('l')?.let { InetAddress.getByName(it) }

        // Restart arguments begin with one fixed entry. A flag token and its value follow for each
        // of -l and -p that was given, so a restart reuses the same address and port.
        val mainAppArgs = mutableListOf(decryptString(-1528499615, -1528496973, stringSeed))
        cmd.getOptionValue('l')?.let { mainAppArgs.add(decryptString(-1528499616, 1528522336, stringSeed)); mainAppArgs.add(it) }
        cmd.getOptionValue('p')?.let { mainAppArgs.add(decryptString(-1528499613, 1528508994, stringSeed)); mainAppArgs.add(it) }

        Restarter.setMainAppArgs(mainAppArgs)

        // The span covers host initialization and printing of the link. Earlier steps such as
        // option parsing fail outside it.
        val span = TelemetryManager.getTracer(RDCT).spanBuilder(decryptString(-1528499614, -1528506109, stringSeed)).startSpan()
        try {
            // use closes the span's scope on every exit path, before the catch blocks below run.
            span.makeCurrent().use {
                UnattendedModeManagerImpl.getInstance().initUnattendedMode(address, port)

                // A null link throws NullPointerException, which the generic catch below records
                // as an error status.
                val directLink = UnattendedModeManagerImpl.getInstance().remoteDevDirectLink()!!
                val line = decryptString(-1528499609, -1528499035, stringSeed) + directLink

                println(line) // Always print direct link to console
                logger.info(decryptString(-1528499610, -1528518733, stringSeed) + directLink)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown without marking the span as an error, so cancelled starts
            // are not reported as failures.
            throw e
        } catch (e: Throwable) {
            span.setStatus(StatusCode.ERROR)
            throw e
        } finally {
            // The span is ended on success, on cancellation and on failure alike.
            span.end()
        }
    }

    /**
     * Builds a new Options instance on each call, with two single-argument options, -l and -p.
     * Their long names, descriptions and argument names come from the string table. start reads
     * these two short names directly, so any custom option set it is given should use the same
     * names.
     */
    internal fun buildCommonRemoteModeCliOptions(): Options {
        val seed = 5116603934065L
        val stringSeed = seed.toInt()
        val options = Options()

        options.addOption(
            org.apache.commons.cli.Option.builder("l")
                .longOpt(decryptString(1297900421, 1297889067, stringSeed))
                .desc(decryptString(1297900422, -1297875016, stringSeed))
                .hasArg()
                .argName(decryptString(1297900423, -1297887574, stringSeed))
                .build()
        )

        options.addOption(
            org.apache.commons.cli.Option.builder("p")
                .longOpt(decryptString(1297900416, 1297901408, stringSeed))
                .desc(decryptString(1297900417, 1297875051, stringSeed))
                .hasArg()
                .argName(decryptString(1297900418, 1297903281, stringSeed))
                .build()
        )

        return options
    }

    /**
     * Fills one 32-slot table from two blobs. The second blob starts writing at the slot count the
     * first one returned, so entries keep their order. Together the blobs must yield at most 32
     * entries.
     */
    private fun loadEncryptedStrings(): Array<String?> {
        val table = arrayOfNulls<String>(32)
        // The first segment of this blob is 25 chars long and every char is mixed with key 28. The
        // second blob below starts with a 4-char segment and uses key 36.
        val count = unpackSegments(table, 0, "\u008b\u009d\u0087\u00bb\u000f\u00f3]SXS\u0013\u00f1\u00fe\u0011\u00a9F\u0006\u0093_\u00a7>\u008de=\u00fc\u0019 1Wei\u00a6\u00cfV\u00b0\u00b1\u001e1\u00e8\u0088\u008fw<\u0005\u00a6}\u009dY\u009b0Z\u0017%\u00beE\u0022\u0022r\u00db~5\u00f3I\u009d\u00041\u00ce\u00eeQ%\u008a\u0005\u00c2\u0099\u00d0\u0019n\u00d9\u00d5\u00b0\u00b0\u00bd\u001c\u00d8\u00af\u00d2#\u00af3\u00a7\u000f\u00ad\u00e2\u00e7#\u00f4\u00da\u0008{1K\u0001:-\u00cd\u008d_\u00ffnU\u0094\u00cd\u00d5\u000c}\u00bd\u0083\u0009#N\u0018`\u0000\u000b1\u0004\u0005\u000c\u00ba\u008f\u0012)\u001c\u00falj\u0087\u008d\u008c\u00e1zS\u0088\u00fa\u007f5\u000f\u00d6\u0008\u0024+D\u008b\u009f\u00ad\u0000\u00ab\u0007\u0089\u0017`\u00a7'V%hM\u008a1\u001b\u0080\u00cf\u007f\u00d8\u000e5BQ\u0001\u0019z3H%\u00a1\u000a\u0017\u00fbX\u00fd(\u0017[F`\u0085\u0000)\u00d4\u00c5\u0086\u00f3CD\u00d3\u0091\u00faKf\u0017", 25, 28)
        unpackSegments(table, count, "\u00b2\u0090E\u00de&\u000aq\u00fc}Ut\u00da'\u00ca\u0095NH\u00a6[\u001d\u00d3\u0093?\u009d\u00c39\u00faSI\u000aC\u0097\u00e4\u00e1~\u0081\u00f5\u008fjy\u0022*\u005c\u0005\u00ba|\u000d\u0024U\u0018E\u00f1\u0015myll}A\u00cf\u00d2nTGs\u00bc\u0015\u00cdWI)\u00b3So\u0005\u00bf\u0096\u00adyA\u0001\u0002\u0001\u0002\u0001\u0002\u000dI0\u00e45X\u0019\u00b74q\u009bl1#\u000a\u00ac\u00cb\u00ed\u000d_\u00c9\u0091\u0016\u0089\u0093\u0006\u0086g\u00b4\u009e\u00ea}\u0014\u00dd\u00f9\u009d}\u00fah\u00c9\u001b\u00c2sL\u0099\u00e3\u00c7\u00f4L\u009d`Km\u0001\u0002\u0001\u0002\u000b\u00dc\u00abm\u000c\u00b9\u0016x\u00f6\u001d\u00db\u0010\u0012(\u00a8'\u00a1\u00cb\u00d1T\u0011\u00fc\u00f0\u00e6\u000aK\u000e]\u00d3\u00ae\u00c9\u0001\u0002\u0008\u0092f\u005ci\u0083\u00e1\u00f4J\u0014\u00d1\u00ac\u00ab\u009a\u0088D\u00a9\u000ea\u0016c\u005cy\u001b\u00a4&\u009c\u00b8/\u0005\u0004\u0019G\u00a9\u008b\u0004\u00a9\u008c\u00a5\u00f2\u0011\u00c6\u00afl\u0096\u00e1\u0004u\u00e1}\u00ed\u00a8\u00fd5)\u00f4\u00d4H\u0006\u0003\u00dc2\u00b7\u0093\u00f2", 4, 36)
        return table
    }

    // Each segment after the first is preceded by a char holding its length
    private fun unpackSegments(table: Array<String?>, start: Int, blob: String, firstLength: Int, blobKey: Int): Int {
        var count = start
        var segmentLength = firstLength
        var position = 0
        while (true) {
            val chars = blob.substring(position, position + segmentLength).toCharArray()
            for (j in chars.indices) {
                // j restarts at 0 for each segment, so the mask cycles through seven values.
                // Position 6 falls to the else branch.
                chars[j] = (chars[j].code xor (blobKey xor segmentMask(j % 7))).toChar()
            }
            table[count++] = String(chars).intern()
            position += segmentLength
            // The loop ends when a segment reaches or passes the blob's end. No length char may
            // sit at the very end, or the next substring would run past it.
            if (position >= blob.length) return count
            segmentLength = blob[position].code
            position++
        }
    }

    /**
     * Fixed per-position masks for unpackSegments. Only inputs 0..6 occur, because callers pass j
     * % 7.
     */
    private fun segmentMask(position: Int): Int = when (position) {
        0 -> 88
        1 -> 17
        2 -> 55
        3 -> 23
        4 -> 54
        5 -> 26
        else -> 100
    }

    /**
     * Maps id and seed to a slot by XOR with a constant, keeping the low 16 bits. The slot's
     * cached string is returned if present. Otherwise the entry is decoded with two running byte
     * keys, one for even positions and one for odd positions, seeded from key xor seed.
     */
    private fun decryptString(id: Int, key: Int, seed: Int): String {
        val index = (id xor seed xor 0x46ed) and 0xffff
        decryptedStrings[index]?.let { return it }
        val chars = encryptedStrings[index]!!.toCharArray()
        val shift = substitution(chars[0].code and 0xff)
        val mixedKey = key xor seed
        // Both starting keys are reduced by a shift looked up from the entry's first char,
        // wrapping into 0..255. For example, a low byte of 10 with a shift of 40 gives -30 + 256 =
        // 226.
        var evenKey = (mixedKey and 0xff) - shift
        if (evenKey < 0) evenKey += 256
        var oddKey = ((mixedKey and 0xffff) ushr 8) - shift
        if (oddKey < 0) oddKey += 256
        for (j in chars.indices) {
            if (j % 2 == 0) {
                chars[j] = (chars[j].code xor evenKey).toChar()
                // Each key rotates right by 3 within a byte and is then mixed with the char just
                // decoded. Each output char therefore depends on all earlier chars at the same
                // parity.
                evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
            } else {
                chars[j] = (chars[j].code xor oddKey).toChar()
                oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
            }
        }
        // The decoded text is cached in place, so later calls with the same id and seed return the
        // same interned instance.
        val decoded = String(chars).intern()
        decryptedStrings[index] = decoded
        return decoded
    }

    /**
     * Fixed lookup for the shift in decryptString. The argument is already masked to 0..255, so
     * only 255 reaches the else branch.
     */
    private fun substitution(value: Int): Int = when (value) {
        0 -> 136
        1 -> 30
        2 -> 249
        3 -> 210
        4 -> 119
        5 -> 251
        6 -> 70
        7 -> 80
        8 -> 68
        9 -> 40
        10 -> 158
        11 -> 252
        12 -> 171
        13 -> 103
        14 -> 124
        15 -> 91
        16 -> 146
        17 -> 170
        18 -> 0
        19 -> 4
        20 -> 173
        21 -> 211
        22 -> 186
        23 -> 133
        24 -> 191
        25 -> 139
        26 -> 147
        27 -> 235
        28 -> 128
        29 -> 246
        30 -> 29
        31 -> 41
        32 -> 53
        33 -> 230
        34 -> 118
        35 -> 58
        36 -> 81
        37 -> 17
        38 -> 11
        39 -> 227
        40 -> 49
        41 -> 21
        42 -> 9
        43 -> 121
        44 -> 92
        45 -> 115
        46 -> 20
        47 -> 94
        48 -> 96
        49 -> 38
        50 -> 207
        51 -> 134
        52 -> 199
        53 -> 232
        54 -> 240
        55 -> 166
        56 -> 22
        57 -> 215
        58 -> 112
        59 -> 152
        60 -> 28
        61 -> 64
        62 -> 233
        63 -> 56
        64 -> 54
        65 -> 231
        66 -> 168
        67 -> 43
        68 -> 87
        69 -> 135
        70 -> 46
        71 -> 189
        72 -> 16
        73 -> 83
        74 -> 162
        75 -> 217
        76 -> 117
        77 -> 247
        78 -> 65
        79 -> 140
        80 -> 5
        81 -> 145
        82 -> 151
        83 -> 222
        84 -> 31
        85 -> 183
        86 -> 157
        87 -> 90
        88 -> 100
        89 -> 93
        90 -> 179
        91 -> 241
        92 -> 99
        93 -> 224
        94 -> 154
        95 -> 1
        96 -> 37
        97 -> 122
        98 -> 226
        99 -> 245
        100 -> 149
        101 -> 206
        102 -> 177
        103 -> 229
        104 -> 39
        105 -> 234
        106 -> 107
        107 -> 60
        108 -> 156
        109 -> 142
        110 -> 242
        111 -> 10
        112 -> 85
        113 -> 98
        114 -> 55
        115 -> 106
        116 -> 63
        117 -> 123
        118 -> 169
        119 -> 223
        120 -> 236
        121 -> 61
        122 -> 204
        123 -> 213
        124 -> 161
        125 -> 144
        126 -> 34
        127 -> 175
        128 -> 193
        129 -> 110
        130 -> 72
        131 -> 69
        132 -> 104
        133 -> 129
        134 -> 225
        135 -> 159
        136 -> 176
        137 -> 141
        138 -> 243
        139 -> 185
        140 -> 182
        141 -> 180
        142 -> 19
        143 -> 201
        144 -> 76
        145 -> 114
        146 -> 130
        147 -> 50
        148 -> 202
        149 -> 32
        150 -> 220
        151 -> 184
        152 -> 214
        153 -> 45
        154 -> 196
        155 -> 95
        156 -> 218
        157 -> 62
        158 -> 97
        159 -> 27
        160 -> 79
        161 -> 203
        162 -> 126
        163 -> 102
        164 -> 212
        165 -> 248
        166 -> 47
        167 -> 237
        168 -> 153
        169 -> 77
        170 -> 18
        171 -> 198
        172 -> 150
        173 -> 221
        174 -> 228
        175 -> 148
        176 -> 192
        177 -> 111
        178 -> 71
        179 -> 67
        180 -> 137
        181 -> 73
        182 -> 42
        183 -> 155
        184 -> 57
        185 -> 24
        186 -> 48
        187 -> 6
        188 -> 78
        189 -> 36
        190 -> 74
        191 -> 163
        192 -> 195
        193 -> 178
        194 -> 26
        195 -> 209
        196 -> 44
        197 -> 138
        198 -> 13
        199 -> 253
        200 -> 131
        201 -> 190
        202 -> 88
        203 -> 172
        204 -> 160
        205 -> 127
        206 -> 143
        207 -> 165
        208 -> 255
        209 -> 174
        210 -> 23
        211 -> 84
        212 -> 109
        213 -> 108
        214 -> 205
        215 -> 86
        216 -> 101
        217 -> 181
        218 -> 132
        219 -> 120
        220 -> 187
        221 -> 105
        222 -> 197
        223 -> 238
        224 -> 188
        225 -> 125
        226 -> 66
        227 -> 116
        228 -> 2
        229 -> 33
        230 -> 239
        231 -> 15
        232 -> 244
        233 -> 51
        234 -> 35
        235 -> 200
        236 -> 52
        237 -> 164
        238 -> 216
        239 -> 254
        240 -> 113
        241 -> 8
        242 -> 194
        243 -> 14
        244 -> 3
        245 -> 75
        246 -> 59
        247 -> 208
        248 -> 12
        249 -> 219
        250 -> 7
        251 -> 82
        252 -> 167
        253 -> 25
        254 -> 89
        else -> 250
    }
}
