package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import io.flutter.embedding.engine.b;

/**
 * Stand-in for Flutter's FlutterActivity, the host of the Flutter app: on create it makes the
 * engine and hands it to o (configureFlutterEngine), as the real host does, and shows an empty
 * view where Flutter would draw.
 */
public class e_2 extends Activity {
    private b flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new b();
        o(flutterEngine);
        setContentView(new FrameLayout(this));
    }

    /** configureFlutterEngine: subclasses add their channels here. */
    public void o(b flutterEngine) {
    }

    /** The engine made on create. */
    public b getFlutterEngine() {
        return flutterEngine;
    }
}
