/*
 * Shows the activity_post_signup layout and does nothing else once it is created.
 */
package com.alralor.library;

import android.app.Activity;
import android.os.Bundle;

public class PostSignupActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_post_signup);
  }
}
