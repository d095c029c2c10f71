/*
 * Backs a list view with download_rows cursors from ClaimedEntitiesDatabase. Each row position is
 * turned into a DownloadRow by cursorToDownload, and populateRow fills a recycled or newly
 * inflated download_row layout. The DownloadRow then binds itself to the view and updates its
 * buttons with the shared DownloadManagerWrapper. getView is overridden, so rows are built per
 * position from getItem rather than through the base adapter's newView and bindView flow.
 */
package com.alralor.library;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

class DownloadRowAdapter extends CursorAdapter {
    private final ClaimedEntitiesDatabase database;
    private final DownloadManagerWrapper downloadManager;
    private final Activity activity;
    private final Context context;

    public DownloadRowAdapter(Activity activity, Context context, Cursor cursor, boolean autoRequery) {
        super(context, cursor, autoRequery);
        this.activity = activity;
        this.context = context;
        // A separate helper instance whose only use here is converting cursor rows; it opens the
        // same database file as other instances.
        this.database = new ClaimedEntitiesDatabase(context);
        this.downloadManager = new DownloadManagerWrapper(context);
    }

    /**
     * Inflates download_row only when no view is given to reuse; the same code fills both new and
     * recycled views.
     */
    private View populateRow(View convertView, DownloadRow dr) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.download_row, null);
        }

        TextView subheading = (TextView) convertView.findViewById(R.id.gameRowSubHeading);
        TextView humanName = (TextView) convertView.findViewById(R.id.gameRowHumanName);
        ImageView icon = (ImageView) convertView.findViewById(R.id.gameIcon);

        View progressHolder = convertView.findViewById(R.id.downloadInfoProgressHolder);
        View progressBar = convertView.findViewById(R.id.downloadInfoProgress);
        View progressText = convertView.findViewById(R.id.progressText);
        // Progress views are hidden on every fill so a recycled view doesn't show a previous row's
        // progress; bind and updateButtons then run with the row's own state.
        progressBar.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);

        subheading.setText(dr.subtitle);
        humanName.setText(dr.title);
        icon.setImageBitmap(dr.getScaledCover());
        ImageButton actionBtn = (ImageButton) convertView.findViewById(R.id.actionButton);
        // The action button carries the download and subproduct machine names as tags for click
        // handlers to read.
        actionBtn.setTag(R.string.VIEW_TAG_DOWNLOAD_MACHINE_NAME, dr.productKey);
        actionBtn.setTag(R.string.VIEW_TAG_SUBPRODUCT_MACHINE_NAME, dr.sku);
        progressHolder.setVisibility(View.GONE);
        dr.bind(activity, convertView);
        // The download manager is attached before updateButtons, which runs last.
        dr.downloadManager = this.downloadManager;
        dr.updateButtons();

        return convertView;
    }

    @Override
    public Object getItem(int position) {
        Cursor cursor = getCursor();
        // Moves the shared cursor to the position, so any caller reading the cursor afterward sees
        // this row.
        cursor.moveToPosition(position);
        return database.cursorToDownload(cursor);
    }

    @Override
    public long getItemId(int position) {
        DownloadRow item = (DownloadRow) getItem(position);
        // The id is the hash code of a freshly built DownloadRow object for this position.
        return item.hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each call rebuilds the DownloadRow from the cursor, including its claimed_downloads
        // lookup in cursorToDownload.
        DownloadRow downloadRow = (DownloadRow) getItem(position);
        downloadRow.downloadManager = this.downloadManager;
        return populateRow(convertView, downloadRow);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        DownloadRow dr = database.cursorToDownload(cursor);
        populateRow(view, dr);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        DownloadRow dr = database.cursorToDownload(cursor);
        View convertView = inflater.inflate(R.layout.download_row, parent);

        return populateRow(convertView, dr);
    }

    @Override
    public int getCount() {
        Cursor cursor = getCursor();
        // A null cursor, as when none has been swapped in, shows an empty list.
        if(cursor == null) {
            return 0;
        }
        return cursor.getCount();
    }
}
