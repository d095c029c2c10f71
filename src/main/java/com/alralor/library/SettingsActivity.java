/*
 * Lets the user switch three boolean preferences on or off and pick two storage directories. Each
 * change is saved at once through AppPrefs. onCreate loads the stored values into the checkboxes
 * and labels, then adds listeners that write back on every click. Picking a directory works as a
 * chain of dialogs: each dialog lists the subdirectories of one directory, and choosing one or
 * going up a level opens a new dialog for that directory.
 */
package com.alralor.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.alralor.library.ui.ViewPaddingHelper;

import java.io.File;
import java.io.FilenameFilter;

public class SettingsActivity extends Activity {

  /**
   * Set in onCreate. Every listener and picker callback writes through it.
   */
  AppPrefs preferences;
  TextView ebookDirectoryView;
  TextView musicDirectoryView;

  /**
   * Builds one dialog for one directory. Navigation happens by calling this method again with a
   * new directory, so each step shows a new dialog. For example, at /sdcard, tapping "Music" opens
   * a picker titled /sdcard/Music.
   */
  private void showDirectoryPicker(final File directory, final String prefKey, final TextView targetView) {
    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
    dialog.setTitle(directory.getAbsolutePath());
    // Read once when the dialog is built. The item listener indexes this same final array, so a
    // tap maps to the name shown at that position.
    final String[] names = listSubdirectories(directory);
    dialog.setPositiveButton("Use this directory", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        String absPath = directory.getAbsolutePath();
        // Only a writable directory is saved. Otherwise an error dialog appears, and the stored
        // preference and its label stay unchanged.
        if (directory.canWrite()) {
          SettingsActivity.this.preferences.putString(prefKey, absPath);
          targetView.setText(absPath);
        } else {
          AlertDialog errorDialog = new AlertDialog.Builder(SettingsActivity.this)
              .setMessage("Can not write to " + absPath)
              .create();
          errorDialog.show();
        }
      }
    });
    dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // No action.
      }
    });
    // A filesystem root has no parent, so the "Up a level" button is left out there.
    if (directory.getParentFile() != null) {
      dialog.setNeutralButton("Up a level", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          showDirectoryPicker(directory.getParentFile(), prefKey, targetView);
        }
      });
    }
    dialog.setItems(names, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        String newDirName = names[which];
        // The child path is built by joining the current absolute path and the chosen name with
        // "/".
        File newFile = new File(directory.getAbsolutePath() + "/" + newDirName);
        showDirectoryPicker(newFile, prefKey, targetView);
      }
    });
    dialog.show(); 
  }
  
  /**
   * Returns only the names of child directories, not full paths. Files are filtered out. If dir
   * does not exist, it returns an empty array and the picker lists nothing.
   */
  private String[] listSubdirectories(File dir) {
    String[] names = new String[0];
    if (dir.exists()) {
      names = dir.list(new FilenameFilter() {
        @Override
        public boolean accept(File dir, String filename) {
          return new File(dir, filename).isDirectory();
        }
      });
    }
    return names;
  }

  public void aboutThisAppClicked(View view) {
    Intent intent = new Intent(this, AboutActivity.class);
    startActivity(intent);
  }

  /**
   * Both pickers start at the root of external storage. They differ only in the preference key
   * they save to and the label they update.
   */
  public void chooseEbookDirectory(View view) {
    showDirectoryPicker(
        Environment.getExternalStorageDirectory(), "ebook_path", this.ebookDirectoryView);
  }

  public void chooseMusicDirectory(View view) {
    showDirectoryPicker(
        Environment.getExternalStorageDirectory(), "music_path", this.musicDirectoryView);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_settings);

    final CheckBox launchNotifyBox = (CheckBox) findViewById(
        R.id.settings_checkbox_launch_notifications);
    final CheckBox updateNotifyBox = (CheckBox) findViewById(
        R.id.settings_checkbox_update_notifications);
    final CheckBox mobileSyncBox = (CheckBox) findViewById(R.id.settings_sync_on_mobile);
    // Must be created before the reads below and before any listener can fire.
    preferences = new AppPrefs(this);

    // Each setting is on by default when it has never been stored.
    Boolean launchNotify = preferences.getBoolean("launch_notifications", true);
    Boolean updateNotify = preferences.getBoolean("update_notifications", true);
    Boolean syncOnMobile = preferences.getBoolean("sync_on_mobile", true);

    launchNotifyBox.setChecked(launchNotify);
    updateNotifyBox.setChecked(updateNotify);
    mobileSyncBox.setChecked(syncOnMobile);
    // Only the two notification boxes get 40dp padding. The mobile-sync box keeps its layout
    // padding.
    ViewPaddingHelper.setPaddingDp(this, launchNotifyBox, 40.0F);
    ViewPaddingHelper.setPaddingDp(this, updateNotifyBox, 40.0F);

    this.musicDirectoryView = (TextView) findViewById(R.id.music_directory);
    musicDirectoryView.setText("Music location: " + preferences.getMusicPath());

    this.ebookDirectoryView = (TextView) findViewById(R.id.ebook_directory);
    ebookDirectoryView.setText("eBook location: " + preferences.getEbookPath());

    getActionBar().setDisplayHomeAsUpEnabled(true);

    // A click listener runs after the CheckBox has toggled, so isChecked gives the new state. That
    // state is written at once, with no separate save step.
    launchNotifyBox.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        Boolean isChecked = launchNotifyBox.isChecked();
        preferences.putBoolean("launch_notifications", isChecked);
      }

    });

    updateNotifyBox.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        Boolean isChecked = updateNotifyBox.isChecked();
        preferences.putBoolean("update_notifications", isChecked);
      }

    });

    mobileSyncBox.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        Boolean isChecked = mobileSyncBox.isChecked();
        preferences.putBoolean("sync_on_mobile", isChecked);
      }

    });

  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // The action-bar home button goes up to this activity's declared parent in the same task.
      // Any other item is passed to the superclass.
      case android.R.id.home:
        NavUtils.navigateUpFromSameTask(this);
        return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
