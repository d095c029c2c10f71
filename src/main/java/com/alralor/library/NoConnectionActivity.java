/*
 * Shows an error screen with two buttons. The first opens a dialog that shows the data URI from
 * the intent that started this activity. The second restarts DownloadListActivity.
 */
package com.alralor.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class NoConnectionActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    getActionBar().setDisplayHomeAsUpEnabled(false);
    setContentView(R.layout.activity_no_connection);

    // This is final so the click listener below can read it. It is null when the intent carries no
    // data, and the dialog then shows an empty message.
    final Uri dataUri = getIntent().getData();

    Button button = (Button) findViewById(R.id.more_details_button);
    button.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        String uriString = "";
        if (dataUri != null) {
          uriString = dataUri.toString();
        }
        AlertDialog alertDialog = new AlertDialog.Builder(NoConnectionActivity.this)
                .setTitle("Gamevault API error")
                .setMessage(uriString)
                .setPositiveButton(
                    "OK", new DialogInterface.OnClickListener() {

                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                      }

                    })
                .create();
        alertDialog.show();
      }

    });

    button = (Button) findViewById(R.id.retry_button);
    button.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // With CLEAR_TOP, if DownloadListActivity is already in the task, the activities above it,
        // including this one, are finished instead of a second copy being stacked.
        Intent retry = new Intent(NoConnectionActivity.this, DownloadListActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(retry);
      }
    });
  }

}
