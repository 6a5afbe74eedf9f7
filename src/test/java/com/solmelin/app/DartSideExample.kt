/*
 * Drives MainActivity under Robolectric from system properties, acting as the Dart side of its
 * method channels. An optional -Dlink intent-scheme URI becomes the launch intent. Each
 * ";"-separated entry of -Dcalls is split on whitespace into channel, method and key=value
 * arguments, sent through the engine's binary messenger, and printed with whatever answer comes
 * back.
 */
package com.solmelin.app

import android.content.Intent
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadows.ShadowLog

/** Plays the Dart side: -Dlink opens the app, -Dcalls: "channel method [key=value ...]", split by ";". */
@RunWith(RobolectricTestRunner::class)
class DartSideExample {
    @Test
    fun run() {
        // Routes the activity's Log output to the console so it appears alongside the printed
        // answers.
        ShadowLog.stream = System.out
        val link = System.getProperty("link")?.let { Intent.parseUri(it, Intent.URI_INTENT_SCHEME) }
        val activity = Robolectric.buildActivity(MainActivity::class.java, link).setup().get()
        for (line in System.getProperty("calls", "").split(";").filter { it.isNotBlank() }) {
            val words = line.trim().split(Regex("\\s+"))
            // Splits at the first "=" only, so a value may itself contain "="; "true" and "false"
            // become Booleans and all else stays a String, e.g. isGranted=true gives "isGranted"
            // to true.
            val args = words.drop(2).map { it.split("=", limit = 2) }.associate { (k, v) -> k to (v.toBooleanStrictOrNull() ?: v) }
            activity.flutterEngine!!.dartExecutor.binaryMessenger.send(words[0], MethodCall(words[1], args), object : MethodChannel.Result {
                override fun success(result: Any?) = println("$line -> $result")
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = println("$line -> error $errorCode: $errorMessage")
                override fun notImplemented() = println("$line -> notImplemented")
            })
        }
    }
}
