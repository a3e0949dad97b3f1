// Stand-in for the Flutter engine: h() is its Dart executor, whose j() gives the binary messenger
// that the app's channels register with.
package io.flutter.embedding.engine;

import g.a.c.a.BinaryMessenger;

public class b_2 {
    private final DartExecutor dartExecutor = new DartExecutor();

    public DartExecutor h() {
        return dartExecutor;
    }

    public static class DartExecutor {
        private final BinaryMessenger messenger = new BinaryMessenger();

        public BinaryMessenger j() {
            return messenger;
        }
    }
}
