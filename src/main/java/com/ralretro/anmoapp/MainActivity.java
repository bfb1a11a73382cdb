package com.ralretro.anmoapp;

import android.app.Activity;

/**
 * Stand-in for the app's own (Flutter) screen, which is not part of this project. It is only the
 * target that the service's foreground notification opens.
 */
public class MainActivity extends Activity {
}
