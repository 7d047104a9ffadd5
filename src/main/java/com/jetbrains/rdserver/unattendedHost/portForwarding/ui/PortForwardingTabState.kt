/*
 * Holds the reactive state of a port forwarding tab: saving, remote, unsaved-change and
 * input-error flags, the selected port, and three per-kind port lists. Ports are routed to the
 * reverse, direct or exposed list by their runtime type. Every change to one of those lists
 * rebuilds allForwardedPorts in that fixed order. removeForwardedPortAt takes an index into that
 * combined order and maps it back to the owning list. A private companion supplies the exception
 * message text through a lazily unpacked, cached string table.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableList
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedDirectPortUiData
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedExposedPortUiData
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedPortUiData
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedReversePortUiData

data class PortForwardingTabState(
  var isSaving: Boolean = false,
  val hasPorts: Property<Boolean> = Property(false),
  val selectedPort: Property<ForwardedPortUiData?> = Property(null),
  val reverseForwardPorts: ViewableList<ForwardedPortUiData> = ViewableList(),
  val directForwardPorts: ViewableList<ForwardedPortUiData> = ViewableList(),
  val exposedPorts: ViewableList<ForwardedPortUiData> = ViewableList(),
  val allForwardedPorts: ViewableList<ForwardedPortUiData> = ViewableList(),
  val isRemote: Property<Boolean> = Property(false),

  val hasUnsavedChanges: OptProperty<Boolean> = OptProperty(false),
  var hasNoInputErrors: Property<Boolean> = Property(true),
) {
  /**
   * Fixed order reverse, direct, exposed; both the combined list and index lookups in
   * removeForwardedPortAt depend on it.
   */
  val allListsForForwardedPorts: List<ViewableList<ForwardedPortUiData>>

  init {
    allListsForForwardedPorts = listOf(reverseForwardPorts, directForwardPorts, exposedPorts)

    // keep the combined list in sync with the per-kind lists
    for (list in allListsForForwardedPorts) {
      // Lifetime.Eternal means these subscriptions are never terminated, and every event on a
      // per-kind list triggers a full rebuild.
      list.advise(Lifetime.Eternal) {
        updateAllForwardedPortsList()
      }
    }
  }

  /**
   * Walks the lists in combined order, subtracting each skipped list's size. For example, with 2
   * reverse and 3 direct ports, index 4 skips reverse (4 - 2 = 2) and removes direct[2]. An index
   * past the total size returns null.
   */
  fun removeForwardedPortAt(index: Int): ForwardedPortUiData? = run {
    var realIndex = index
    allListsForForwardedPorts.forEach { list ->
      if (realIndex < list.size) {
        return@run list.removeAt(realIndex)
      }
      realIndex -= list.size
    }
    return null
  }

  /**
   * Throws IllegalStateException for a port that is none of the three supported kinds.
   */
  fun addForwardedPort(portData: ForwardedPortUiData) {
    findTargetForwardedPortsList(portData).add(portData)
  }

  /**
   * Each add fires the list listener, so the combined list is rebuilt once per port.
   */
  fun addForwardedPorts(portsData: List<ForwardedPortUiData>) {
    for (portData in portsData) {
      this.addForwardedPort(portData)
    }
  }

  /**
   * Uses the same type routing, so an unsupported kind throws here too.
   */
  fun removeForwardedPort(portData: ForwardedPortUiData) {
    findTargetForwardedPortsList(portData).remove(portData)
  }

  /**
   * The exception message is a decoded prefix followed by the class's simple name.
   */
  private fun findTargetForwardedPortsList(portUiData: ForwardedPortUiData): ViewableList<ForwardedPortUiData> {
    return when (portUiData) {
      is ForwardedReversePortUiData -> reverseForwardPorts
      is ForwardedExposedPortUiData -> exposedPorts
      is ForwardedDirectPortUiData -> directForwardPorts
      else -> throw IllegalStateException(
        "${decodeString(-1940158679, -1940149804, 128125109556192L.toInt())}${portUiData.javaClass.simpleName}"
      )
    }
  }

  /**
   * Rebuilds from scratch rather than patching, so the combined order follows the three lists
   * exactly.
   */
  private fun updateAllForwardedPortsList() {
    allForwardedPorts.clear()
    allForwardedPorts.addAll(reverseForwardPorts)
    allForwardedPorts.addAll(directForwardPorts)
    allForwardedPorts.addAll(exposedPorts)
  }

  private companion object {
    /**
     * Sizes both the unpacked table and the decode cache.
     */
    private const val STRING_COUNT = 34

    // per-position masks applied when unpacking the encoded string table
    private val UNPACK_MASKS = intArrayOf(10, 29, 124, 29, 56, 71, 100)

    // offsets selected by the first character of an encoded string
    private val SEED_OFFSETS = intArrayOf(
      88, 153, 143, 48, 28, 105, 201, 1, 89, 106,
      115, 192, 162, 174, 86, 151, 139, 82, 42, 90,
      41, 230, 245, 58, 30, 171, 179, 199, 211, 54,
      159, 238, 59, 178, 165, 29, 100, 225, 39, 50,
      250, 120, 81, 129, 49, 157, 61, 189, 98, 133,
      181, 246, 145, 217, 186, 203, 78, 164, 72, 18,
      193, 95, 35, 107, 233, 91, 0, 80, 62, 212,
      5, 112, 94, 252, 148, 75, 12, 22, 190, 161,
      46, 244, 4, 76, 16, 223, 134, 184, 241, 176,
      32, 187, 240, 6, 34, 70, 69, 208, 216, 73,
      122, 149, 138, 194, 116, 53, 182, 221, 19, 27,
      204, 141, 214, 170, 160, 237, 196, 104, 124, 33,
      17, 108, 155, 127, 103, 249, 38, 21, 209, 147,
      114, 97, 140, 218, 111, 146, 9, 77, 130, 215,
      227, 26, 206, 213, 229, 45, 68, 83, 64, 3,
      93, 173, 11, 2, 101, 150, 109, 125, 65, 57,
      220, 242, 144, 63, 92, 243, 123, 102, 31, 200,
      142, 113, 205, 183, 44, 136, 55, 163, 51, 14,
      43, 117, 47, 137, 23, 71, 180, 74, 119, 121,
      25, 79, 195, 15, 172, 66, 99, 219, 191, 255,
      156, 177, 248, 166, 236, 222, 231, 60, 168, 226,
      235, 253, 126, 118, 167, 175, 169, 234, 67, 128,
      110, 228, 207, 188, 8, 154, 37, 131, 56, 197,
      13, 20, 198, 52, 10, 251, 152, 135, 224, 158,
      210, 87, 185, 202, 239, 232, 7, 85, 254, 36,
      247, 40, 96, 84, 132, 24
    )

    /**
     * Unpacked on first access, which is the first decodeString call.
     */
    private val encodedStrings: Array<String?> by lazy { unpackStrings() }

    /**
     * Per-slot cache, so each slot is decoded at most once.
     */
    private val decodedStrings = arrayOfNulls<String>(STRING_COUNT)

    private fun unpackStrings(): Array<String?> {
      val result = arrayOfNulls<String>(STRING_COUNT)
      var count = 0

      // each packed string holds length-prefixed segments; the first segment's length is given separately
      fun unpack(packed: String, firstLength: Int, key: Int) {
        var start = 0
        var length = firstLength
        while (true) {
          val chars = packed.substring(start, start + length).toCharArray()
          for (i in chars.indices) {
            // Each char is xored with key xor the mask at its position mod 7; for example,
            // position 8 uses UNPACK_MASKS[1], which is 29.
            chars[i] = (chars[i].code xor (key xor UNPACK_MASKS[i % 7])).toChar()
          }
          result[count++] = String(chars).intern()
          val next = start + length
          if (next >= packed.length) {
            break
          }
          // The char after each segment holds the next segment's length and is not part of any
          // string.
          length = packed[next].code
          start = next + 1
        }
      }

      unpack("\u0014\u0003b\u0003&Yz\u0014\u0001\u0014\u0001\u0014\u0001\u0014\u0001\u0014\u0001\u0014\u0001\u0014\u0001\u0014\u0001\u0014\u0001\u0014\u0001\u0014\u0001\u0014\u0001\u0014", 8, 96)
      unpack("\u00f8\u008e\u00d3\u00c7\u00c1\u00ad\u00d2\u008b}bxh\u0092\u0085\u0088\u00cezFt", 19, 104)
      return result
    }

    private fun decodeString(selector: Int, seed: Int, key: Int): String {
      // Only the low 16 bits of selector xor key xor the constant choose the slot.
      val slot = (selector xor key xor 0xffffd4c4.toInt()) and 0xffff
      decodedStrings[slot]?.let { return it }

      val chars = encodedStrings[slot]!!.toCharArray()
      // The low byte of the first encoded char picks an offset that is subtracted from both
      // starting keys.
      val offset = SEED_OFFSETS[chars[0].code and 0xff]
      val mixed = seed xor key
      // Wraps into 0..255; for example, a low byte of 10 with offset 30 gives -20 + 256 = 236.
      var evenKey = (mixed and 0xff) - offset
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - offset
      if (oddKey < 0) {
        oddKey += 256
      }
      // Even and odd positions use separate keys. After each char, its key is rotated right by 3
      // within a byte and xored with the decoded char, so each output depends on the earlier chars
      // of the same parity.
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        } else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      val decoded = String(chars).intern()
      // Stored so later calls with the same slot return the cached string.
      decodedStrings[slot] = decoded
      return decoded
    }
  }
}
