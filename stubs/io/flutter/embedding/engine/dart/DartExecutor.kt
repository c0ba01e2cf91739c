// Stand-in for Flutter's DartExecutor: no Dart runs and no codec is used. It routes method calls
// between the Android side's channel handlers and the Flutter side's, by channel name.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class DartExecutor : BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()
    /** The Flutter side's listeners, by channel name. */
    val flutterSide = HashMap<String, (MethodCall) -> Unit>()
    val binaryMessenger: BinaryMessenger get() = this

    override fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    override fun send(channel: String, call: MethodCall) {
        flutterSide[channel]?.invoke(call)
    }

    /** A call from the Flutter side; with no handler on that channel it is not implemented. */
    fun sendFromFlutter(channel: String, call: MethodCall, result: MethodChannel.Result) {
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }
}
