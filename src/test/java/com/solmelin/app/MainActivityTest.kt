/*
 * Tests MainActivity under Robolectric: its answers to Dart-side method-channel calls, deep-link
 * logging, UMConfigure pre-initialisation and push notification channel. The call helper sends a
 * MethodCall through the engine's messenger and collects every Result callback. stamp rebuilds the
 * installed APK with an extra signing block, so that channel reading can be checked against chosen
 * pairs.
 */
package com.solmelin.app

import android.app.NotificationManager
import android.content.*
import android.net.Uri
import android.os.Build
import com.umeng.commonsdk.UMConfigure
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder.LITTLE_ENDIAN

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val login = "com.solmelin.app/one_key_login"

    private fun start(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    private fun started() = start().get()

    /** Sends a call as the Dart side does; it must be answered exactly once. */
    private fun MainActivity.call(channel: String, method: String, vararg args: Pair<String, Any?>): String {
        val answers = ArrayList<String>()
        flutterEngine!!.dartExecutor.binaryMessenger.send(channel, MethodCall(method, mapOf(*args)), object : MethodChannel.Result {
            override fun success(result: Any?) { answers += "$result" }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answers += "error $errorCode" }
            override fun notImplemented() { answers += "notImplemented" }
        })
        // single() throws unless exactly one answer arrived, so a handler that replies twice, or
        // not before send returns, fails the test.
        return answers.single()
    }

    private fun logs(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    @Test
    fun appStartPreInitialisesUmengWithKeyAndChannel() {
        // No activity is started, so the key and channel are expected to be set by the time
        // Robolectric creates the application.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.umeng_app_key), UMConfigure.sAppkey)
        assertEquals("duola", UMConfigure.sChannel)
    }

    @Test
    fun versionChannel() {
        val activity = started()
        assertEquals(Build.VERSION.RELEASE, activity.call("com.lalaauto/version", "getAndroidVersion"))
        // An unknown method must still answer notImplemented; an empty answer list would fail in
        // call.
        assertEquals("notImplemented", activity.call("com.lalaauto/version", "getSdkInt"))
    }

    @Test
    fun installChannelIsReadFromTheSigningBlock() {
        val activity = started()
        val apk = File(activity.applicationInfo.sourceDir).readBytes()
        // The unmodified APK has no channel pair, so the default "duola" is expected.
        assertEquals("duola", activity.call("com.solmelin.app/channel", "getChannel"))
        // Cases: the right id with a channel key; the right id without one, where an empty
        // optString falls back to the default; and another id, which readPair skips.
        for ((id, json, channel) in listOf(
            Triple(0x71777777, """{"channel":"huawei"}""", "huawei"),
            Triple(0x71777777, """{"other":"huawei"}""", "duola"),
            Triple(0x12345678, """{"channel":"huawei"}""", "duola"),
        )) {
            // Relies on the channel being read afresh from sourceDir on each call.
            activity.applicationInfo.sourceDir = File.createTempFile("stamped", ".apk").apply { writeBytes(stamp(apk, id, json)) }.path
            assertEquals(channel, activity.call("com.solmelin.app/channel", "getChannel"))
        }
        assertEquals("notImplemented", activity.call("com.solmelin.app/channel", "getChannels"))
    }

    @Test
    fun oneKeyLoginAnswersOnceThePolicyIsGranted() {
        val activity = started()
        System.setProperty("sim.phone", "13812345678")
        System.setProperty("sim.operator", "CMCC")
        assertEquals("null", activity.call(login, "submitPolicyGrantResult", "isGranted" to true))
        // The middle four digits must be masked: 13812345678 becomes 138****5678.
        assertTrue(activity.call(login, "preVerify").matches(Regex("\\{securityPhone=138\\*{4}5678, uiElement=\\{privacyUrl=.+, privacyName=.+, slogan=.+}, operator=CMCC}")))
        assertTrue(activity.call(login, "verify").matches(Regex("\\{uiElement=\\{.+}, operator=CMCC, opToken=.+, token=.+}")))

        // With no isGranted argument, consent is expected to be withdrawn, so verify then fails
        // with code 1001.
        activity.call(login, "submitPolicyGrantResult")
        assertEquals("error 1001", activity.call(login, "verify"))
        assertEquals("notImplemented", activity.call(login, "logout"))
    }

    @Test
    fun deepLinksAreHandledAtStartAndWhenReopened() {
        val controller = start(Intent(Intent.ACTION_VIEW, Uri.parse("dlapp://com.solmelin.app/message_manager?payload=1")).putExtra("payload", "hi"))
        assertTrue(logs("MainActivity").containsAll(listOf(
            "scheme = dlapp", "host = com.solmelin.app", "path = /message_manager", "query = payload=1", "payload = hi")))

        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/a?b=c")))
        assertTrue(logs("MainActivity").contains("外链启动app：scheme = https, host = example.com, path = /a, query = b=c"))
    }

    @Test
    fun loggedIntentUriOpensMainActivity() {
        val activity = started()
        val intent = Intent.parseUri(logs("intentUri").single(), Intent.URI_INTENT_SCHEME)
        assertEquals(ComponentName(activity, MainActivity::class.java), intent.resolveActivity(activity.packageManager))
        assertEquals("payloadStr", intent.getStringExtra("payload"))
    }

    @Test
    fun startCreatesThePushNotificationChannel() {
        val channel = started().getSystemService(NotificationManager::class.java)!!.getNotificationChannel("getui_channel_id")
        assertEquals("个推通知", channel.name)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
    }

    /** [apk] with a signing block holding the pair [id] = [value] (ASCII) before its central directory; no zip comment. */
    private fun stamp(apk: ByteArray, id: Int, value: String): ByteArray {
        val out = ByteBuffer.wrap(apk.copyOf()).order(LITTLE_ENDIAN)
        // With no zip comment, the 22-byte end record ends the file and its central-directory
        // offset (record byte 16) sits at size - 6.
        val centralDir = out.getInt(apk.size - 6)
        // Layout: block size, pair length (4 + n for id and value), id, value, block size again,
        // magic; 44 + n bytes in all, and the size field counts all but its own 8, hence 36 + n.
        // For {"channel":"huawei"}, n = 20: 64 bytes, size 56, pair length 24.
        val block = ByteBuffer.allocate(44 + value.length).order(LITTLE_ENDIAN).putLong(36L + value.length)
            .putLong(4L + value.length).putInt(id).put(value.toByteArray()).putLong(36L + value.length).put("APK Sig Block 42".toByteArray())
        // The central directory moves back by the block's length; without this offset update
        // readPair would not find the magic before it.
        out.putInt(apk.size - 6, centralDir + block.capacity())
        return out.array().copyOfRange(0, centralDir) + block.array() + out.array().copyOfRange(centralDir, apk.size)
    }
}
