package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Stand-in for Flutter's FlutterActivity, the host of the Flutter app: on create it makes the
 * engine and hands it to configureFlutterEngine, as the real host does, and shows an empty
 * view where Flutter would draw.
 */
public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine();
        configureFlutterEngine(flutterEngine);
        // Shows an empty FrameLayout, where Flutter's activity shows a FlutterView that draws the
        // Dart UI.
        setContentView(new FrameLayout(this));
    }

    /** Subclasses add their channels here. */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    /** The engine made on create. */
    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
