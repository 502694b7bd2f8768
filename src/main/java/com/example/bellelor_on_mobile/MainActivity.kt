/*
 * Declares an Android activity that runs Flutter content unchanged, inheriting all behavior from
 * FlutterActivity.
 */
package com.example.bellelor_on_mobile

import io.flutter.embedding.android.FlutterActivity

class MainActivity: FlutterActivity() {
}
