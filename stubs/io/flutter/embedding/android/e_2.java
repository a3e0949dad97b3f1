// Stand-in for the Flutter embedding's activity base (the app runs without the Flutter engine):
// on create it makes the engine and hands it to o(engine), where the app registers its channels.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.b_2;

public class e_2 extends Activity {
    /** The engine made on create; the host's side reaches the channels through it. */
    public b_2 engine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        engine = new b_2();
        o(engine);
    }

    public void o(b_2 flutterEngine) {
    }
}
