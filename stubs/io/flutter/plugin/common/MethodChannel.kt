// Stand-in for Flutter's method channels: the messenger hands a call to the handler set for its
// channel name, with no encoding in between.
package io.flutter.plugin.common

class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    fun setHandler(name: String, handler: MethodChannel.MethodCallHandler) { handlers[name] = handler }

    /** The Dart side's call. */
    fun send(name: String, call: MethodCall, result: MethodChannel.Result) = handlers[name]?.onMethodCall(call, result)
}

class MethodCall(val method: String, private val arguments: Map<String, Any?>) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String) = arguments[key] as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler) { messenger.setHandler(name, handler) }
}
