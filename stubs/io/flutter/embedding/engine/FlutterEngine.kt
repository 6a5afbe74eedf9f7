// Stand-in for Flutter's FlutterEngine and DartExecutor: no Dart runs; the executor holds the
// messenger that the Dart side's calls go through.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {
    val dartExecutor = DartExecutor()
}

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
