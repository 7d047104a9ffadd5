/*
 * Handles a request to open a named dialog. The class is itself a suspend function of a coroutine
 * scope. `process` compares the requested name with strings decoded from the companion object. A
 * match opens the full settings dialog, opens the plugin manager configurable, or passes a decoded
 * action name to `receiver.invokeAction`. A null or unmatched name shows an error dialog and
 * returns exit code 1. The companion `init` fills `encodedStrings` before any `decodeString` call
 * can run, because companion initializers run in declaration order before first use.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.CommonBundle
import com.intellij.ide.CliResult
import com.intellij.ide.actions.ShowSettingsUtilImpl
import com.intellij.ide.plugins.PluginManagerConfigurable
import com.intellij.openapi.components.serviceAsync
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.ui.Messages
import com.intellij.util.application
import kotlinx.coroutines.CoroutineScope

/**
 * Implements the function type `suspend (CoroutineScope) -> CliResult`, so an instance can be
 * passed wherever that function type is expected.
 */
internal class ShowDialogStarterProcessExternalCommandLine2(
  private val requestedDialog: String?, 
  private val receiver: ShowDialogStarter, 
) : suspend (CoroutineScope) -> CliResult {
  override suspend fun invoke(scope: CoroutineScope): CliResult {
    return process()
  }

  private suspend fun process(): CliResult {
    // Keeps the low 32 bits of the Long literal. Every `decodeString` call in `process` passes
    // this same key as `i3`.
    val key = 101629148931778L.toInt()
    // Branches match by string equality against decoded values, and the first match wins. A null
    // `requestedDialog` matches no branch and reaches `else`.
    when (requestedDialog) {
      decodeString(1632738990 + 57277, -1632738990 - 31995, key) -> {
        val project = application.serviceAsync<ProjectManager>().defaultProject
        ShowSettingsUtil.getInstance().showSettingsDialog(project, *ShowSettingsUtilImpl.getConfigurableGroups(project, true))
      }
      decodeString(1632738990 + 57276, 1632738990 + 32253, key) -> {
        val project = application.serviceAsync<ProjectManager>().defaultProject
        val configurable = PluginManagerConfigurable()
        // The `finally` block disposes the configurable's UI resources even if `editConfigurable`
        // throws.
        try {
          ShowSettingsUtil.getInstance().editConfigurable(project, configurable)
        }
        finally {
          configurable.disposeUIResources()
        }
      }
      decodeString(1632738990 + 57275, -1632738990 - 31606, key) -> {
        receiver.invokeAction(decodeString(1632738990 + 57268, 1632738990 + 57497, key))
      }
      decodeString(1632738990 + 57274, -1632738990 - 32841, key) -> {
        receiver.invokeAction(decodeString(1632738990 + 57267, 1632738990 + 56570, key))
      }
      decodeString(1632738990 + 57281, 1632738990 + 56457, key) -> {
        receiver.invokeAction(decodeString(1632738990 + 57266, -1632738990 - 27429, key))
      }
      else -> {
        // When `requestedDialog` is null, a decoded fallback string fills the message argument
        // instead.
        val message = CodeWithMeUnattendedHostBundle.message(decodeString(1632738990 + 57273, -1632738990 - 41123, key), requestedDialog ?: decodeString(1632738990 + 57272, 1632738990 + 52333, key))
        Messages.showErrorDialog(message, CommonBundle.message(decodeString(1632738990 + 57271, 1632738990 + 25927, key)))

        return CliResult(1, message)
      }
    }
    // Reached only from the three action branches and the two settings branches; the `else` branch
    // has already returned.
    return CliResult.OK
  }

  companion object {
    /**
     * Seven masks, chosen by character index modulo 7.
     */
    private val chunkMasks: IntArray = intArrayOf(56, 62, 21, 2, 120, 32, 37)

    /**
     * Slots are filled in order by `readChunks`. `decodedStrings` is a parallel cache indexed the
     * same way.
     */
    private val encodedStrings: Array<String?> = arrayOfNulls(17)

    private val decodedStrings: Array<String?> = arrayOfNulls(17)

    /**
     * Maps the low byte of a stored string's first character to an offset that `decodeString`
     * subtracts from both seeds.
     */
    private val decodeTable: IntArray = intArrayOf(
      204, 12, 71, 158, 252, 149, 140, 108, 155, 112, 58, 196, 1, 220, 191, 151,
      225, 121, 136, 88, 195, 182, 221, 81, 66, 2, 82, 232, 85, 24, 189, 27,
      162, 203, 122, 125, 17, 167, 234, 9, 212, 198, 188, 231, 75, 56, 223, 180,
      172, 54, 26, 217, 199, 178, 132, 227, 77, 130, 31, 208, 10, 236, 243, 238,
      202, 25, 253, 233, 52, 65, 190, 148, 73, 67, 133, 62, 128, 229, 194, 33,
      144, 36, 59, 153, 213, 157, 99, 110, 175, 93, 219, 78, 250, 237, 0, 135,
      101, 169, 163, 90, 40, 21, 45, 118, 28, 114, 53, 103, 8, 19, 22, 74,
      104, 240, 255, 11, 35, 49, 111, 209, 57, 156, 242, 235, 185, 214, 160, 134,
      239, 102, 192, 129, 51, 193, 61, 92, 226, 14, 251, 187, 224, 4, 39, 159,
      55, 137, 176, 32, 76, 107, 23, 80, 41, 116, 48, 68, 179, 244, 18, 115,
      47, 141, 145, 60, 181, 50, 143, 97, 91, 222, 38, 124, 123, 117, 37, 69,
      186, 215, 89, 241, 139, 20, 170, 98, 142, 5, 105, 249, 127, 43, 106, 29,
      218, 184, 72, 131, 246, 64, 96, 230, 211, 173, 30, 150, 100, 174, 216, 79,
      3, 154, 206, 205, 120, 34, 147, 113, 119, 95, 177, 228, 63, 87, 183, 44,
      164, 126, 84, 70, 86, 15, 200, 207, 171, 146, 13, 166, 165, 109, 7, 138,
      152, 16, 245, 197, 248, 254, 247, 210, 161, 42, 46, 94, 6, 83, 201, 168,
    )

    init {
      // The first call fills slots from 0 and returns the next free slot. The second call appends
      // its chunks after the first call's chunks.
      val count = readChunks("\u00b3\u0090\u0094\u00f3B\u0013\u00d8\u0017\u0007\u008e\u00a7Q.\u00db\u00d9\u00ff\u0007\u00bf\u0007\u00b6\u0006\u00c0K\u0081\u000dUTK\u00d0\u0088\u00c1\u00d1e\u00868\u0010lr\u0011\u0080)\u00a9\u00bb\u00a2\u00aab\u00d5\u00d3\u0019\u00f1\u00ca.\u0086E\u00b95\u00011\u00011\u00011\u00011\u0005\u00c4\u00b5\u0015\u00b1\u0017\u000e\u0088V\u00d4\u0090{\u00a2\u00b5\u000dbf\u008b\u0090\u0014\u0089\u0010\u0096VOT~W\u00f9j\u00a0\u00ee\u00f16\u008fP>\u001f\u001e\u00f9\u001b\u000e\u00e8\u00bb{Pg\u00cf\u00ebB\u00a52u\u00f1\u0001H\u00fe\u00c3\u000e\u00e9\u00e2\u0092)\u008b\u00d6E\u0000\u00d9\u00ef\u0006\u00a1ak\u00bd\u00c9\u00d3\u000b\u00f5\u009c\u00bb\u00e7\u00ab\u00caje\u00f5t\u00ac", 8, 119, 0)
      readChunks("}{", 2, 59, count)
    }

    // Splits a blob into chunks, each preceded by its length char (the first length is given),
    // unmasks every chunk and stores it from the given slot on; returns the next free slot.
    private fun readChunks(blob: String, firstLength: Int, key: Int, start: Int): Int {
      var count = start
      var position = 0
      var length = firstLength
      while (true) {
        // Throws if a length character points past the end of the blob.
        val chars = blob.substring(position, position + length).toCharArray()
        for (index in chars.indices) {
          // Each character is XORed with the key and a cycling mask. For example, key 119 at index
          // 0 uses mask 56, giving 119 xor 56 = 79.
          chars[index] = (chars[index].code xor (key xor chunkMasks[index % 7])).toChar()
        }
        encodedStrings[count++] = String(chars).intern()
        position += length
        if (position >= blob.length) {
          return count
        }
        // The character right after a chunk gives the next chunk's length and is itself skipped.
        length = blob[position].code
        position++
      }
    }

    // Decodes the stored string selected by the arguments and caches the result.
    private fun decodeString(i1: Int, i2: Int, i3: Int): String {
      // The low 16 bits of `i1 xor i3 xor 0x58a9` must fall within the 17 slots, or the array
      // access throws.
      val index = 0xffff and (i1 xor i3 xor 0x58a9)
      if (decodedStrings[index] == null) {
        val toCharArray = encodedStrings[index]!!.toCharArray()
        val int = decodeTable[toCharArray[0].code and 0xff]
        // Seeds come from the high and low bytes of `i2 xor i3`, minus the table offset, wrapped
        // into 0..255. For example, byte 10 minus offset 30 gives -20, which becomes 236.
        var int2 = ((i2 xor i3) and 0xffff).ushr(8) - int
        if (int2 < 0) {
          int2 += 256
        }
        var int3 = ((i2 xor i3) and 0xff) - int
        if (int3 < 0) {
          int3 += 256
        }
        toCharArray.indices.forEach {
          // Even positions use one seed and odd positions use the other. Each seed is then
          // rotated, combined with the character just decoded, and cut to 8 bits, so every
          // character depends on the earlier ones of the same parity.
          if (it % 2 == 0) {
            toCharArray[it] = (toCharArray[it].code xor int3).toChar()
            int3 = ((int3 shl 5) or (int3 ushr 3)) xor toCharArray[it].code and 0xff
          }
          else {
            toCharArray[it] = (toCharArray[it].code xor int2).toChar()
            int2 = ((int2 shl 5) or (int2 ushr 3)) xor toCharArray[it].code and 0xff
          }
        }
        // The result is cached, so later calls with the same index return the same interned
        // instance.
        decodedStrings[index] = String(toCharArray).intern()
      }
      return decodedStrings[index]!!
    }
  }
}
