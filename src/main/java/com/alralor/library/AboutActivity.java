/*
 * Fills the about screen from resources and assets: the heading joins the app name and version
 * strings, and the body holds the whole text of about_this_app.txt. The action bar's home button
 * navigates up to the parent activity that the manifest declares.
 */
package com.alralor.library;

import android.app.ActionBar;
import android.app.Activity;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

public class AboutActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		setTitle(getString(R.string.about_title));
		setContentView(R.layout.activity_about_this_app);
		
		AssetManager assetManager = getResources().getAssets();

		TextView headerView = (TextView) findViewById(R.id.heading);
		String headingText = getString(R.string.app_name)
		+ " " + getString(R.string.app_versionName);
		headerView.setText(headingText);
		
	    TextView aboutThisAppTextView = (TextView) findViewById(R.id.about_this_app);
	    try {
			InputStream ims = assetManager.open("about_this_app.txt", AssetManager.ACCESS_BUFFER);
		    // The \Z delimiter matches only at the end of input, so a single next() call returns
		    // the entire file as one token.
		    Scanner s = new Scanner(ims).useDelimiter("\\Z");
		    aboutThisAppTextView.setText(s.next());
		    // Closing the scanner closes the asset stream too.
		    s.close();
		    
		} catch (IOException e) {
			// If the asset cannot be read, the body keeps whatever text the layout gives it, and
			// the screen still opens.
			e.printStackTrace();
		}
	    
        // Homeボタンを有効化
		ActionBar actionBar = this.getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
        // ActionBarのHomeを有効化させているので、戻るボタンはR.id.homeで取得可能
        case android.R.id.home: 
        	// 親ステートが定義されたマニフェストの情報に基づいてUpナビゲーションを行う
            NavUtils.navigateUpFromSameTask(this);
            // Returning true marks the up press as handled, so the superclass does not act on it
            // as well.
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
	}

}
