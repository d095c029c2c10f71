package com.alralor.library;

import android.app.Activity;
import android.os.Bundle;

/**
 * Tells the user that the store no longer accepts this version and it must be updated.
 */
public class ForceUpdateActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The screen is only its layout; no handler or action is set up in code here.
    setContentView(R.layout.activity_force_update);
  }
}
