// Stand-in for Flutter's FlutterEngine: no engine runs, it only holds the Dart side's messenger.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngine {
    val dartExecutor = DartExecutor()
}
