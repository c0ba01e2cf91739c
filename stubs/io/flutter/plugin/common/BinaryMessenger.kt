// Stand-in for Flutter's BinaryMessenger: carries method calls as they are, with no codec.
package io.flutter.plugin.common

interface BinaryMessenger {
    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?)
    fun send(channel: String, call: MethodCall)
}
