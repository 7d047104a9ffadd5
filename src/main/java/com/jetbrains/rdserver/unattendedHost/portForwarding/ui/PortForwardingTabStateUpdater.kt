/*
 * Mirrors per-client port events into the tab state's three reactive lists of port rows. Each
 * handler ignores ports that ForwardedPortUtil marks as non-user TCP, then looks up the matching
 * row: the port's configuration picks the list, and the row is matched on target port number.
 * Adding creates a row only when no row matches and the state is not saving. Every other event
 * changes properties of the row it finds and does nothing when there is none. Log text comes from
 * a 13-entry string table that is unpacked when the class loads and decoded on first use for each
 * entry.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortListener
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isExposedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.ViewableList
import com.jetbrains.rdserver.portForwarding.utils.ForwardedPortUtil
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardPortUiDataFactory
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedPortUiData
import javax.swing.Icon

@Suppress("UnstableApiUsage")
class PortForwardingTabStateUpdater(private val lifetime: Lifetime, private val state: PortForwardingTabState) : PerClientPortListener {
    companion object {
        // Per-position masks used when unpacking the string blobs
        private val BLOB_MASKS = intArrayOf(119, 124, 115, 84, 17, 96, 9)

        // Start key of a string table entry, chosen by the entry's first character
        private val ENTRY_SHIFTS = intArrayOf(
            77, 156, 127, 49, 190, 15, 24, 216, 167, 4,
            247, 217, 134, 82, 35, 119, 211, 112, 122, 33,
            151, 80, 115, 31, 81, 213, 89, 244, 13, 23,
            63, 104, 125, 102, 70, 133, 120, 18, 252, 214,
            83, 69, 238, 41, 221, 103, 65, 93, 51, 149,
            38, 226, 78, 201, 101, 105, 239, 189, 143, 86,
            227, 225, 245, 182, 50, 17, 12, 16, 138, 59,
            233, 109, 118, 197, 19, 181, 172, 196, 43, 72,
            129, 176, 137, 7, 42, 76, 234, 251, 32, 141,
            229, 235, 124, 123, 114, 215, 179, 40, 25, 199,
            61, 152, 146, 237, 139, 56, 87, 191, 60, 113,
            74, 187, 47, 241, 228, 110, 254, 52, 111, 132,
            180, 219, 162, 75, 198, 29, 99, 183, 175, 193,
            223, 246, 37, 240, 153, 108, 90, 3, 95, 6,
            98, 0, 209, 218, 58, 243, 186, 34, 79, 39,
            128, 248, 68, 147, 92, 224, 9, 159, 1, 44,
            236, 67, 150, 136, 160, 231, 154, 73, 157, 205,
            166, 194, 202, 85, 14, 249, 30, 169, 10, 135,
            232, 185, 88, 27, 121, 164, 131, 62, 94, 163,
            195, 144, 96, 142, 20, 54, 255, 207, 148, 28,
            5, 170, 161, 253, 171, 208, 66, 126, 203, 174,
            212, 46, 64, 168, 222, 188, 230, 71, 204, 155,
            57, 192, 116, 130, 36, 206, 165, 48, 11, 200,
            173, 242, 107, 2, 53, 26, 220, 106, 210, 91,
            178, 55, 158, 145, 250, 22, 177, 140, 117, 21,
            84, 97, 184, 100, 8, 45
        )

        /**
         * Filled once during companion initialisation, before any handler can log; decodeString
         * only reads from it.
         */
        private val encodedStrings: Array<String?> = unpackStrings()
        /**
         * Cache parallel to encodedStrings, so any index decodeString computes must fall in 0..12.
         */
        private val decodedStrings = arrayOfNulls<String>(13)

        private val logger = Logger.getInstance(PortForwardingTabStateUpdater::class.java)

        // Fills the encoded string table from the two packed blobs
        private fun unpackStrings(): Array<String?> {
            // The two blobs together must yield exactly 13 chunks; the second blob continues
            // writing at the slot count returned by the first.
            val table = arrayOfNulls<String>(13)
            val count = unpackBlob("bifA\u0004u\u001cb\u0001b\u0001b\u0001b\u0001b\u0001b\u0024\u00d7\u00cf\u0014\u0082M[X\u00ff\u00c8/\u00c8j\u00e9\u00f2\u0005\u0013V\u00cc\u00f8\u00f6\u00c2\u00e8H\u0024\u0024\u00b7\u000c\u000c\u00b0E\u00c8\u00c8%m\u00a8\u009b2\u00c6\u00bek\u00fc\u0008\u00fd`YF\u00dd\u008d\u0083\u0010\u00f5\u001d\u00cd\u00d8\u00df#J\u00e4T@\u00f7;]J\u00b8qZ\u00d8\u00e5)\u00d3\u00f8L\u000f\u00b0\u00cc%\u0011^\u0013\u000f\u00bc\u0081\u00abDy\u00be\u0001b\u0001b", 8, 107, table, 0)
            unpackBlob("Ff\u00df\u008aJI\u0089hVC\u0096\u0024\u00eb\u0012\u00af*\u00d6\u00a4\u000c\u00fa\u0086\u00be\u00d5b\u009c\u00ab\u0090d\u0014Vh\u00ba", 13, 19, table, count)
            return table
        }

        // A blob holds length-prefixed chunks; only the first chunk's length is given outside the blob
        private fun unpackBlob(blob: String, firstLength: Int, blobKey: Int, table: Array<String?>, start: Int): Int {
            // Each chunk is XORed position by position with blobKey XOR BLOB_MASKS[position % 7].
            // For key 107 at position 0 that is 107 xor 119 = 28. The do-while touches position 0
            // before testing the size, so every chunk must be non-empty.
            var count = start
            var length = firstLength
            var offset = 0
            while (true) {
                val chars = blob.substring(offset, offset + length).toCharArray()
                var position = 0
                do {
                    chars[position] = (chars[position].code xor (blobKey xor BLOB_MASKS[position % 7])).toChar()
                    position++
                } while (position < chars.size)
                table[count++] = String(chars).intern()
                offset += length
                // Reaching the end of the blob exactly after a chunk ends the loop and reports the
                // next free table slot.
                if (offset >= blob.length) {
                    return count
                }
                // The character right after a chunk gives the next chunk's length as its char
                // code, so one chunk can be up to 65535 characters long.
                length = blob[offset].code
                offset++
            }
        }

        // Decodes a string table entry once and caches the result
        private fun decodeString(id: Int, seed: Int, key: Int): String {
            // The low 16 bits of id xor key xor the constant select the table slot. Callers pass
            // stringKey.toInt(), which keeps only the low 32 bits of the Long.
            val index = (id xor key xor 0xfffffa60.toInt()) and 0xffff
            if (decodedStrings[index] == null) {
                val chars = encodedStrings[index]!!.toCharArray()
                // The low byte of the entry's first encoded character picks the starting shift, so
                // entries with different first characters start from different key offsets.
                val shift = ENTRY_SHIFTS[chars[0].code and 0xff]
                val mixed = seed xor key
                // The low byte of seed xor key, minus the shift and wrapped into 0..255, seeds the
                // key for even positions. The next byte seeds the key for odd positions.
                var evenKey = (mixed and 0xff) - shift
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((mixed and 0xffff) ushr 8) - shift
                if (oddKey < 0) {
                    oddKey += 256
                }
                for (position in chars.indices) {
                    if (position % 2 == 0) {
                        chars[position] = (chars[position].code xor evenKey).toChar()
                        // The expression rotates the 8-bit key right by 3 (for example 0x01
                        // becomes 0x20) and then XORs in the decoded character. Each key therefore
                        // depends on every earlier character of the same parity, so decoding has
                        // to run front to back.
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
                    } else {
                        chars[position] = (chars[position].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
                    }
                }
                // Only the first call for an index pays the decoding cost; later calls return the
                // interned cached string.
                decodedStrings[index] = String(chars).intern()
            }
            return decodedStrings[index]!!
        }
    }

    override fun portAdded(session: ClientAppSession, port: ForwardedPort) {
        // While the state is saving, added ports get no row at all, not even a deferred one.
        if(!ForwardedPortUtil.isNonUserTcpPort(port) && !state.isSaving) {
            // Rows are keyed by target port number, so a second add for the same number in the
            // same list is dropped.
            if (findForwardedPortUiDataForPort(port) != null) {
                return
            }
            val forwardedPortUiData = ForwardPortUiDataFactory.createUiDataFromForwardedPort(lifetime, port)
            state.addForwardedPort(forwardedPortUiData)
        }
    }

    override fun portRemoved(session: ClientAppSession, port: ForwardedPort) {
        val stringKey = 62707952054021L
        // Unlike portAdded, removal does not check isSaving.
        if(!ForwardedPortUtil.isNonUserTcpPort(port)) {
            val uiData = findForwardedPortUiDataForPort(port)
            if (uiData != null) {
                state.removeForwardedPort(uiData)
            }
            else {
                // Reached when no row matches the port, for example after an add that was skipped
                // during saving.
                logger.info(decodeString(-1429531293, -1429514861, stringKey.toInt()))
            }
        }
    }

    override fun nameChanged(session: ClientAppSession, port: ForwardedPort, oldName: String?, newName: String?) {
        if(ForwardedPortUtil.isNonUserTcpPort(port)) {
            return
        }

        val uiData = findForwardedPortUiDataForPort(port) ?: return
        // A null name is stored as an empty string, so the property never holds null.
        uiData.nameProperty.set(newName ?: "")
    }

    override fun descriptionChanged(session: ClientAppSession, port: ForwardedPort, oldDescription: String?, newDescription: String?) {
        if(ForwardedPortUtil.isNonUserTcpPort(port)) {
            return
        }

        val uiData = findForwardedPortUiDataForPort(port) ?: return
        uiData.descriptionProperty.set(newDescription ?: "")
    }

    override fun iconChanged(session: ClientAppSession, port: ForwardedPort, oldIcon: Icon?, newIcon: Icon?) {
        // A null new icon leaves the current icon in place instead of clearing it.
        if(ForwardedPortUtil.isNonUserTcpPort(port) || newIcon == null) {
            return
        }

        val uiData = findForwardedPortUiDataForPort(port) ?: return
        uiData.statusProperty.icon.set(newIcon)
    }

    override fun tooltipChanged(session: ClientAppSession, port: ForwardedPort, oldTooltip: String?, newTooltip: String?) {
        if(ForwardedPortUtil.isNonUserTcpPort(port)) {
            return
        }

        val uiData = findForwardedPortUiDataForPort(port) ?: return
        // Passed through as given, so a null tooltip clears the previous one.
        uiData.tooltipProperty.set(newTooltip)
    }

    override fun becameReadOnly(session: ClientAppSession, port: ForwardedPort, reason: String?) {
        val stringKey = 54073617063236L
        if(ForwardedPortUtil.isNonUserTcpPort(port)) {
            return
        }
        val uiData = findForwardedPortUiDataForPort(port)
        if (uiData != null) {
            // The row becomes read-only and its tooltip is replaced by the reason, which may be
            // null.
            uiData.isReadOnlyProperty.set(true)
            uiData.tooltipProperty.set(reason)
        } else {
            logger.info(decodeString(21194531, 21171986, stringKey.toInt()))
        }
    }

    override fun exposedUrlChanged(session: ClientAppSession, port: ForwardedPort, newUrl: String) {
        if(ForwardedPortUtil.isNonUserTcpPort(port)) {
            return
        }

        val uiData = findForwardedPortUiDataForPort(port) ?: return
        // The exposed URL replaces the row's local port value text.
        uiData.localPortValueProperty.set(newUrl)
    }

    override fun stateChanged(session: ClientAppSession, port: ForwardedPort, newState: ServerSocketPortState) {
        if(ForwardedPortUtil.isNonUserTcpPort(port)) {
            return
        }

        val data = findForwardedPortUiDataForPort(port)
        // Rows derive their state-dependent fields themselves; an unmatched port is silently
        // ignored.
        data?.updateStateDependentData(newState)
    }

    private fun findForwardedPortUiDataForPort(port: ForwardedPort): ForwardedPortUiData? {
        val stringKey = 89440643952289L
        // The per-client reversed check runs before the exposed check, so a configuration matching
        // both is looked up in reverseForwardPorts.
        val viewableList: ViewableList<ForwardedPortUiData> = when {
            port.configuration.isPerClientReversedForwardedPort() -> state.reverseForwardPorts
            port.configuration.isExposedPort() -> state.exposedPorts
            else -> state.directForwardPorts
        }

        // A row matches if its forwarded port has the same target number, or if its remote port
        // text parses to that number. Text that is not a number gives null and never matches.
        val foundUiData = viewableList.find {
            it.forwardedPortProperty.value?.let { forwardedPort -> forwardedPort.targetPortNumber == port.targetPortNumber } == true
                    || it.remotePortValueProperty.value.toIntOrNull() == port.targetPortNumber
        }
        // Every lookup is logged, including misses, in which case both interpolated values print
        // as null.
        logger.info("${decodeString(2049987787, 2049966603, stringKey.toInt())}${foundUiData?.name}${decodeString(2049987786, -2049979323, stringKey.toInt())}${foundUiData?.forwardedPortProperty?.value}")

        return foundUiData
    }
}
