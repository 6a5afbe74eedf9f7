/*
 * Hosts the Flutter UI and registers three method channels, so Dart code can ask for the Android
 * release string, drive the FlyVerify preVerify, verify and policy-grant calls, and read the
 * install channel from WalleChannelReader. Each handler replies through its Result: with a map, a
 * string or null on success, with an error carrying the VerifyException code, or with
 * notImplemented for unknown method names. After the channels are registered, onCreate logs a
 * sample deep-link intent, parses the launching intent and creates the notification channel.
 * onNewIntent sends later intents through the same parsing.
 */
package com.solmelin.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log

import cn.fly.verify.FlyVerify
import cn.fly.verify.common.callback.OperationCallback
import cn.fly.verify.common.exception.VerifyException
import cn.fly.verify.pure.entity.PreVerifyResult
import cn.fly.verify.pure.entity.VerifyResult

import com.solmelin.walle.WalleChannelReader

import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.MethodChannel

class MainActivity: FlutterActivity(){
    private val CHANNEL = "com.lalaauto/version"
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The handlers are registered only when flutterEngine yields a messenger here; if any link
        // in this chain is null, none of the three channels is set up, but the intent handling and
        // notification setup below still run.
        flutterEngine?.dartExecutor?.binaryMessenger?.let { messenger ->
            MethodChannel(messenger, CHANNEL).setMethodCallHandler { call, result ->
                if(call.method == "getAndroidVersion"){
                    result.success(getAndroidVersion())
                }else{
                    result.notImplemented()
                }
            }

            MethodChannel(messenger, "com.solmelin.app/one_key_login").setMethodCallHandler { call, result ->
                when(call.method) {
                    "verify" -> {
                        Log.e("MainActivity", "verify starting ..........")
                        // The Result is completed later from the FlyVerify callback, so the Dart
                        // future stays pending until onComplete or onFailure runs.
                        FlyVerify.verify(object : OperationCallback<VerifyResult>() {
                            override fun onComplete(data: VerifyResult) {
                                // The reply is a String-keyed HashMap sent through the channel's
                                // codec, so every value put in it must be a type that codec can
                                // encode; the uiElement fields are nested as their own map under
                                // "uiElement".
                                val res = HashMap<String, Any?>()
                                res["operator"] = data.operator
                                res["opToken"] = data.opToken
                                res["token"] = data.token
                                // 自定义协议名称
                                val privacyName = data.uiElement.privacyName
                                // 自定义协议链接
                                val privacyUrl = data.uiElement.privacyUrl
                                // 自定义品牌
                                val slogan = data.uiElement.slogan
                                val uiElement: HashMap<String, Any?> = HashMap<String, Any?>()
                                uiElement["privacyName"] = privacyName
                                uiElement["privacyUrl"] = privacyUrl
                                uiElement["slogan"] = slogan
                                res["uiElement"] = uiElement
                                result.success(res)
                                Log.e("MainActivity", "verify onComplete")
                            }

                            override fun onFailure(e: VerifyException) {
                                // The numeric code becomes the string error code on the Dart side,
                                // so a code of 5 arrives as "5".
                                result.error(e.code.toString(), e.message, e)
                                Log.e("MainActivity", "verify onFailure $e")
                            }
                        })
                    }
                    "preVerify" -> {
                        Log.e("MainActivity", "preVerify starting............")
                        FlyVerify.preVerify(object : OperationCallback<PreVerifyResult>() {
                            override fun onComplete(data: PreVerifyResult) {
                                val res = HashMap<String, Any?>()
                                // Same shape as the verify reply except that securityPhone
                                // replaces opToken and token; uiElement is built the same way.
                                res["securityPhone"] = data.securityPhone
                                res["operator"] = data.operator
                                val uiElement = HashMap<String, Any?>()
                                uiElement["privacyName"] = data.uiElement.privacyName
                                uiElement["privacyUrl"] = data.uiElement.privacyUrl
                                uiElement["slogan"] = data.uiElement.slogan
                                res["uiElement"] = uiElement

                                //返回结果给调用者
                                result.success(res)
                                Log.e("MainActivity", "preVerify onComplete $data")
                            }

                            override fun onFailure(e: VerifyException) {
                                result.error(e.code.toString(), e.message, e)
                                Log.e("MainActivity", "preVerify onFailure $e")
                            }
                        })
                    }
                    "submitPolicyGrantResult" -> {
                        // argument returns null when isGranted is absent, and the comparison with
                        // true turns null into false, so only an explicit true is submitted as
                        // granted.
                        val isGranted = call.argument<Boolean>("isGranted")

                        FlyVerify.submitPolicyGrantResult(isGranted == true)
                        // Replies at once with null, since submitPolicyGrantResult is called
                        // synchronously and nothing from it is reported back.
                        result.success(null)
                        Log.e(
                            "MainActivity",
                            "submitPolicyGrantResult isGranted = $isGranted"
                        )
                    }
                    else -> {
                        result.notImplemented()
                    }
                }
            }

            MethodChannel(messenger, "com.solmelin.app/channel").setMethodCallHandler { call, result ->
                if(call.method == "getChannel"){
                    // Passes the same context and "duola" argument as MyApplication does, so both
                    // places ask WalleChannelReader with identical inputs.
                    val channel = WalleChannelReader.getChannel(
                        this.applicationContext,
                        "duola"
                    );
                    result.success(channel)
                }else{
                    result.notImplemented()
                }
            }
        }
        // None of these three steps depends on the method channels above; the sample intent is
        // only logged, never started.
        printIntent()
        handleIntent(intent)
        createNotificationChannel()
    }

    /**
     * Returns the user-visible release string, not the numeric SDK level that
     * createNotificationChannel compares against.
     */
    private fun getAndroidVersion(): String{
        return android.os.Build.VERSION.RELEASE
    }

    /**
     * Intents delivered to the already running instance arrive here instead of onCreate, so they
     * are passed to the same parsing.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    /*********************************************************************************************
     * 解析 Intent
     */
    private fun handleIntent(intent: Intent) {
        Log.e("MainActivity", "onCreate")
        Log.e("MainActivity", intent.data.toString())

        // Only intents carrying a data URI are inspected; https links are logged as external
        // launches, while any other scheme, such as the dlapp link built in printIntent, logs the
        // payload extra instead.
        intent.data?.let {
            val scheme = it.scheme
            val host = it.host
            val path = it.path
            val query = it.query
            Log.e("MainActivity", "scheme = $scheme")
            Log.e("MainActivity", "host = $host")
            Log.e("MainActivity", "path = $path")
            Log.e("MainActivity", "query = $query")
            if ("https" == scheme) {
                Log.d("MainActivity", "外链启动app：scheme = $scheme, host = $host, path = $path, query = $query")
            } else {
                val payload = intent.getStringExtra("payload")
                Log.e("MainActivity", "payload = $payload")
            }
        }

        val bundle = intent.extras
        bundle?.getString("payload")
    }

    /*********************************************************************************************
     * 创建通知渠道（android oreo 及以上必须）
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) { // 低于Android O的终端不做处理
            return
        }
        // Creating a channel whose id already exists does not add a second one, so running this on
        // every onCreate leaves a single "getui_channel_id" channel.
        val channel = NotificationChannel("getui_channel_id", "个推通知", NotificationManager.IMPORTANCE_HIGH)
        val notificationManager = getSystemService(NotificationManager::class.java)
        notificationManager?.createNotificationChannel(channel)
    }

    //H5与APP通信魔法直达拼接规则说明
    fun printIntent()
    {
        var intent= Intent(this, MainActivity::class.java);
        var builder = Uri.Builder();
        builder.scheme("dlapp");
        builder.authority("com.solmelin.app");
        builder.path("/message_manager");
        builder.appendQueryParameter("payload","1");
        intent.data = builder.build();
        intent.setPackage(packageName);
        intent.putExtra("payload", "payloadStr");
        intent.putExtra("gttask", "");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // URI_INTENT_SCHEME writes the extras, package and flags into the string as well, so the
        // logged link carries payload, gttask and CLEAR_TOP along with the data URI.
        Log.d("intentUri", intent.toUri(Intent.URI_INTENT_SCHEME));
    }

}
