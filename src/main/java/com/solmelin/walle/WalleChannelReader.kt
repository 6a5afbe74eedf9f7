package com.solmelin.walle

import android.content.Context
import org.json.JSONObject
import java.io.FileInputStream
import java.nio.ByteOrder
import java.nio.channels.FileChannel

/**
 * Reads the channel that the channel packaging tool wrote into the installed APK's signing block:
 * the pair 0x71777777, whose value is JSON such as {"channel":"huawei"}.
 */
object WalleChannelReader {
    fun getChannel(context: Context, defaultChannel: String): String {
        return try {
            val value = readPair(context.applicationInfo.sourceDir, 0x71777777) ?: return defaultChannel
            JSONObject(value).optString("channel").ifEmpty { defaultChannel }
        } catch (e: Exception) {
            defaultChannel
        }
    }

    /** The value of the signing block's pair [id], or null without a block or the pair. */
    private fun readPair(path: String, id: Int): String? {
        val apk = FileInputStream(path).use { it.channel.map(FileChannel.MapMode.READ_ONLY, 0, it.channel.size()) }
            .order(ByteOrder.LITTLE_ENDIAN)
        // The end-of-central-directory record gives the central directory's offset at its byte 16.
        val eocd = (apk.limit() - 22 downTo maxOf(0, apk.limit() - 22 - 0xffff)).firstOrNull { apk.getInt(it) == 0x06054b50 }
            ?: return null
        val centralDir = apk.getInt(eocd + 16)
        // The block ends with its size (uint64) and the magic, just before the central directory.
        val magic = ByteArray(16)
        apk.position(centralDir - 16).get(magic)
        if (String(magic, Charsets.US_ASCII) != "APK Sig Block 42") return null
        apk.position((centralDir - apk.getLong(centralDir - 24)).toInt())
        while (apk.position() < centralDir - 24) {
            val value = ByteArray((apk.getLong() - 4).toInt())
            val pairId = apk.getInt()
            apk.get(value)
            if (pairId == id) return String(value, Charsets.UTF_8)
        }
        return null
    }
}
