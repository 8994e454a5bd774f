// Stand-in for the Flutter engine's screen, which no registry here serves: a plain Activity that
// lets MainActivity run. It starts no engine and draws no Flutter UI.
package io.flutter.embedding.android;

import android.app.Activity;

public class FlutterActivity extends Activity {
}
