/*
 * Keeps claimed purchase data in a local SQLite database and serves the cursors that the library
 * list reads. saveClaimedOrder walks an order's subproducts and their downloads. It writes
 * claimed_subproducts, claimed_downloads, one cached icon per URL in icons, and one flattened
 * download_rows row per download, which is the table the list queries read. Download and install
 * state lives on download_rows as sentinel values: running_download_id -2 means no running
 * download, and workingDirPath in local_uri or local_install_uri means no local file or no
 * install. The per-field setters go through updateRows, and changes are announced to the stored
 * context through COUNT_CHANGED and ROWS_UPDATED broadcasts.
 */
package com.alralor.library;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;

import java.io.File;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

import com.alralor.library.ui.ArrayJoiner;
import com.alralor.library.ui.PackageUtils;

public class ClaimedEntitiesDatabase extends SQLiteOpenHelper {
	private final Context context;
	/**
	 * The absolute path of the process working directory, used as the "not set" marker for
	 * local_uri and local_install_uri. New rows get it in saveDownloadRow, and queryInstalled and
	 * queryActiveDownloads compare against it.
	 */
	public static final String workingDirPath = new File("").getAbsolutePath();

	public ClaimedEntitiesDatabase(Context context) {
		// Schema version 20: raising it makes SQLiteOpenHelper call onUpgrade, which drops and
		// recreates every table, so all stored claims, progress and icons are lost.
		super(
			context,
			"ClaimedEntitiesDatabaseHelper.db",
			null,
			20
		);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d("AlraLorActivity", "creating table!");
		// Each create uses IF NOT EXISTS, so dropAllTables can call onCreate again on a database
		// that still holds some tables.
		createSubproductsTable(db);
		createClaimedDownloadsTable(db);
		createDownloadRowsTable(db);
		db.execSQL("CREATE TABLE IF NOT EXISTS icons (" +
			"icon_url TEXT PRIMARY KEY, " +
			" icon_blob BLOB" +
			");");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("AlraLor.ClaimedEntitiesDatabaseHelper", "Upgrading claimed products database. Existing contents will be lost. [" + oldVersion + "]->[" + newVersion + "]");
		// Upgrades migrate nothing; the tables are dropped and rebuilt empty.
		dropAllTables(db);
	}

	public Cursor queryByPlatform(String platformName) {
		SQLiteDatabase db = getReadableDatabase();
		SQLiteQueryBuilder downloadRowQb = new SQLiteQueryBuilder();
		downloadRowQb.setTables("download_rows");
		// Selects download_rows by exact platform text, sorted by human_name.
		return downloadRowQb.query(db, null, "platform= ?", new String[] { platformName }, null, null, "human_name ASC, human_name ASC");
	}
	public Cursor queryInstalled(boolean installed) {
		SQLiteDatabase db = getReadableDatabase();
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		// With installed true, the query keeps android rows whose local_install_uri differs from
		// workingDirPath; with false, it keeps rows still holding that marker.
		String mod = installed ? "!= ?" : "= ?";
		builder.setTables("download_rows");
		return builder.query(db, null, "platform= ? AND local_install_uri" + mod, new String[] { "android", workingDirPath }, null, null, "human_name ASC");
	}

	public Cursor queryUpdatable() {
		SQLiteDatabase db = getReadableDatabase();
		SQLiteQueryBuilder downloadRowQb = new SQLiteQueryBuilder();
		downloadRowQb.setTables("download_rows");
		// saveDownloadRow stores has_update as a boolean, which SQLite keeps as 1. updateRows writes
		// every value back as a string, so rows it touched hold "false" text.
		return downloadRowQb.query(db, null, "has_update= ?", new String[] { String.valueOf(1) }, null, null, "human_name ASC");
	}

	public Cursor queryActiveDownloads() {
		SQLiteDatabase db = getReadableDatabase();
		SQLiteQueryBuilder downloadRowQb = new SQLiteQueryBuilder();
		downloadRowQb.setTables("download_rows");
		// A row counts as active when a download is running (id above the -2 marker), or when a
		// file has been downloaded (local_uri set) but not installed (local_install_uri still the
		// marker).
		return downloadRowQb.query(db, null, "running_download_id > ? or (local_uri != ? and local_install_uri = ?)", new String[] { String.valueOf(-2), workingDirPath, workingDirPath }, null, null, "human_name ASC");
	}

	public Cursor queryMostRecent() {
		SQLiteDatabase db = getReadableDatabase();
		SQLiteQueryBuilder downloadRowQb = new SQLiteQueryBuilder();
		downloadRowQb.setTables("download_rows");
		// Returns rows of every platform; created is a TEXT column, so the order follows string
		// comparison of the stored values.
		return downloadRowQb.query(db, null, null, null, null, null, "created DESC");
	}

	public void setRunningDownloadId(
		String keyText,
		long downloadId) {
		setRunningDownloadId(
			keyText, downloadId, getWritableDatabase());
	}

	/**
	 * Matches by the row's _id, so keyText must be the download machine name written as _id by
	 * saveDownloadRow.
	 */
	void setRunningDownloadId(
		String keyText, long downloadId,
		SQLiteDatabase db) {
		ContentValues newValues = new ContentValues();
		newValues.put("running_download_id", downloadId);
		updateRows("download_rows", "_id= ?", new String[] { String.valueOf(keyText) }, newValues, db);
	}

	/**
	 * The boxed overload opens its own writable database through the four-argument updateRows.
	 */
	public void setRunningDownloadId(
		String productMachineName,
		Long downloadId) {
		ContentValues newValues = new ContentValues();
		newValues.put("running_download_id", downloadId);
		updateRows("download_rows", "_id= ?", new String[] { productMachineName }, newValues);
	}

	public void clearRunningDownload(long downloadId) {
		clearRunningDownload(downloadId, getWritableDatabase());
	}

	/**
	 * Resets the row that holds this download id. Example: clearRunningDownload(42) rewrites rows
	 * whose running_download_id is 42 to -2, which removes them from the first branch of
	 * queryActiveDownloads.
	 */
	void clearRunningDownload(long downloadId, SQLiteDatabase db) {
		ContentValues newValues = new ContentValues();
		newValues.put("running_download_id", -2);
		updateRows("download_rows", "running_download_id= ?", new String[] { String.valueOf(downloadId) }, newValues, db);
	}

	public void markInstalled(String packageName) {
		// Stores the package name itself as local_install_uri, so the value no longer equals
		// workingDirPath and queryInstalled(true) matches the row; has_update is cleared.
		updateInstallState(packageName, false, packageName);
	}

	public void setLocalInstallPath(
		String pkg,
		File installDir) {
		// A null directory puts null in local_install_uri, which equals neither marker comparison
		// in the SQL queries.
		String absolutePath = installDir != null ? installDir.getAbsolutePath() : null;
		// Starts from the full existing row so that replace keeps every other column.
		ContentValues contentValues = getDownloadValues(pkg);
		contentValues.put("local_install_uri", absolutePath);
		getWritableDatabase().replace("download_rows", null, contentValues);
	}

	public void markUninstalled(String packageName) {
		// Restores the marker so queryInstalled(false) matches the row again.
		updateInstallState(packageName, false, workingDirPath);
	}

	private void updateInstallState(
		String packageName,
		boolean hasUpdate,
		String uri) {
		updateInstallState(packageName, hasUpdate, uri, getWritableDatabase());
	}

	/**
	 * Selects by app_package, so every row that shares the package is changed together.
	 */
	private void updateInstallState(
		String packageName,
		boolean hasUpdate,
		String uri,
		SQLiteDatabase db) {
		ContentValues newValues = new ContentValues();
		newValues.put("has_update", hasUpdate);
		newValues.put("local_install_uri", uri);
		updateRows("download_rows", "app_package= ?", new String[] { packageName }, newValues);
	}

	public void updateProgress(
		long downloadId,
		float progress) {
		updateProgress(downloadId, progress, getWritableDatabase());
	}

	/**
	 * Progress is written to the row whose running_download_id equals the download manager id.
	 */
	void updateProgress(
		long downloadId, float progress,
		SQLiteDatabase db) {
		ContentValues newValues = new ContentValues();
		newValues.put("download_progress", progress);
		updateRows("download_rows", "running_download_id= ?", new String[] { String.valueOf(downloadId) }, newValues, db);
	}

	public void setLocalUri(
		long downloadId,
		String uri) {
		setLocalUri(downloadId, uri, getWritableDatabase());
	}

	/**
	 * Marks a finished download: it stores the file path, resets progress to 0 and sets the
	 * running id to -2. Combined with an unchanged install marker, this keeps the row in
	 * queryActiveDownloads through its second branch.
	 */
	void setLocalUri(
		long downloadId,
		String uri,
		SQLiteDatabase db) {
		ContentValues newValues = new ContentValues();
		newValues.put("local_uri", uri);
		newValues.put("download_progress", 0);
		newValues.put("running_download_id", -2);
		updateRows("download_rows", "running_download_id = ?", new String[] { String.valueOf(downloadId) }, newValues, db);
	}

	public void setLocalUri(
		String productMachineName,
		String filePath) {
		setLocalUri(productMachineName, filePath, getWritableDatabase());
	}

	/**
	 * Same completion update, but the row is found by its _id instead of by the download id.
	 */
	void setLocalUri(
		String productMachineName,
		String filePath,
		SQLiteDatabase db) {
		ContentValues newValues = new ContentValues();
		newValues.put("local_uri", filePath);
		newValues.put("download_progress", 0);
		newValues.put("running_download_id", -2);
		updateRows("download_rows", "_id = ?", new String[] { productMachineName }, newValues, db);
	}

	/**
	 * Returns the first row whose running_download_id matches, or null when none matches or the
	 * database can't be opened.
	 */
	public DownloadRow getDownloadById(long downloadId) {
		SQLiteQueryBuilder downloadRowQb = new SQLiteQueryBuilder();
		downloadRowQb.setTables("download_rows");
		SQLiteDatabase db = getReadableDatabase();
		if(db == null) {
			return null;
		}
		Cursor cursor = downloadRowQb.query(db, null, "running_download_id= ?", new String[] { String.valueOf(downloadId) }, null, null, null);
		DownloadRow result = null;
		if(cursor.moveToFirst()) {
			result = cursorToDownload(cursor);
		}
		cursor.close();
		return result;
	}

	/**
	 * Looks up one claimed_downloads entry by machine name. It returns null when the database or
	 * cursor is null, when no row matches, or when the stored JSON fails to parse in
	 * cursorToEntry.
	 */
	DownloadProduct queryClaimedEntry(String productName, SQLiteDatabase db) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables("claimed_downloads");
		if(db == null) {
			return null;
		}
		Cursor cursor = queryBuilder.query(db, null, "_id= ?", new String[] { productName }, null, null, null);
		if(null == cursor) {
			return null;
		}
		DownloadProduct result = null;
		if(cursor.moveToNext()) {
			result = cursorToEntry(cursor);
		}
		cursor.close();
		return result;
	}

	public DownloadProduct getClaimedEntry(String productName) {
		SQLiteDatabase db = getReadableDatabase();
		return queryClaimedEntry(productName, db);
	}

	/**
	 * Builds a DownloadRow from the cursor's current row and returns null when the cursor is past
	 * its end. Numeric columns that are missing raise NullPointerException on unboxing, which is
	 * caught and replaced with a default.
	 */
	public DownloadRow cursorToDownload(Cursor cursor) {
		if(cursor.isAfterLast()) {
			return null;
		}
		DownloadRow dr = new DownloadRow();

		ContentValues values = cursorToValues(cursor);
		dr.productKey = values.getAsString("_id");
		dr.sku = values.getAsString("asscoiated_subproduct_machine_name");
		dr.bundleKey = values.getAsString("gamekey");
		dr.title = values.getAsString("human_name");
		dr.platform = values.getAsString("platform");
		dr.packageName = values.getAsString("app_package");
		dr.subtitle = values.getAsString("subheading_text");
		try {
			// Unparseable downloads_json becomes an empty array, so downloadCount below is 0 and
			// filePaths is empty.
			dr.downloadStruct = new JSONArray(values.getAsString("downloads_json"));
		} catch (org.json.JSONException je) {
			dr.downloadStruct = new JSONArray();
		}
		// True only when tablet_version holds the text "true", which is what saveDownloadRow
		// writes through String.valueOf(hasTablet).
		dr.requiresWifi = values.getAsString("tablet_version").equals(String.valueOf(true));
		try {
			values.getAsInteger("app_version").intValue();
		}catch (java.lang.NullPointerException e){
		}
		dr.installPath = values.getAsString("local_install_uri");
		dr.filePath = values.getAsString("local_uri");
		try {
			dr.progress = values.getAsFloat("download_progress");
		}catch(java.lang.NullPointerException ne) {
			dr.progress = 0;
		}
		try {
			dr.downloadId = values.getAsLong("running_download_id");
		}catch(java.lang.NullPointerException ne) {
			dr.downloadId = -2L;
		}
		dr.imageBytes = values.getAsByteArray("icon_blob");
		try {
			dr.hasUpdate  = values.getAsInteger("has_update") > 0;
		}catch(java.lang.NullPointerException ne) {
			dr.hasUpdate = false;
		}
		// One path is made per entry in downloads_json, each file name taken from the matching
		// claimed_downloads entry. Example: with two downloads, paths[1] is downloadPath + "/" +
		// dp.getFileName(1).
		final int downloadCount = dr.downloadStruct.length();
		String[] paths = new String[downloadCount];
		DownloadProduct dp = queryClaimedEntry(
			dr.productKey,
			HBApplication.database.getReadableDatabase()
		);
		for (int i = 0; i < downloadCount; i++) {
			paths[i] = HBApplication.downloadPath + "/" + dp.getFileName(i);
		}
		dr.filePaths = paths;
		return dr;
	}

	public void recreateDatabase() {
		// Wipes all stored data on demand, sharing the same drop-and-create path as onUpgrade.
		dropAllTables(this.getWritableDatabase());
	}

	void dropAllTables(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS claimed_subproducts");
		db.execSQL("DROP TABLE IF EXISTS claimed_downloads");
		db.execSQL("DROP TABLE IF EXISTS icons");
		db.execSQL("DROP TABLE IF EXISTS download_rows");
		// onCreate recreates all four tables, so the helper stays usable after the drop.
		this.onCreate(db);
	}

	/**
	 * Saves each subproduct before its downloads, then sends one COUNT_CHANGED broadcast for the
	 * whole order.
	 */
	public void saveClaimedOrder(
		Order order,
		SQLiteDatabase db) throws JSONException {
		String gamekey = order.getGamekey();
		String created = order.getCreated();
		for (SubProduct product : order.getSubproducts()) {
			saveSubproduct(product);
			for(DownloadProduct dp : product.getDownloads()) {
				saveClaimedEntry(gamekey, dp, product, created, db);
			}
		}
		notifyCountChanged();
	}

	private void saveSubproduct(SubProduct subproduct) {
		// Only subproducts with at least one flagged download are stored.
		if (!subproduct.anyDownloadFlagged()) {
			return;
		}
		SQLiteDatabase db = this.getWritableDatabase();
		String machineName = subproduct.getMachineName();
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables("claimed_subproducts");
		Cursor query = queryBuilder.query(
			db,
			new String[] { "json_blob" },
			"_id= ?",
			new String[] { machineName }, null, null, null);
		ContentValues newValues = new ContentValues();
		newValues.put("_id", machineName);
		newValues.put("json_blob", subproduct.toString());
		newValues.put("gamekey", subproduct.gamekey);
		// replace keyed on _id overwrites any earlier copy of the same subproduct.
		db.replace("claimed_subproducts", null, newValues);
		query.close();
	}

	void createSubproductsTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS claimed_subproducts (" +
			"_id TEXT PRIMARY KEY, " +
			"gamekey STRING, " +
			" json_blob TEXT NOT NULL" +
			");");
	}

	void createClaimedDownloadsTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS claimed_downloads (" +
			"_id TEXT PRIMARY KEY, " +
			"asscoiated_subproduct_machine_name TEXT, " +
			" running_download_id INT, " +
			" local_uri VARCHAR, " +
			" local_install_uri VARCHAR, " +
			" gamekey STRING, " +
			" json_blob TEXT NOT NULL" +
			");");
	}

	void createDownloadRowsTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS download_rows (" +
			"_id TEXT PRIMARY KEY, " +
			"asscoiated_subproduct_machine_name TEXT, " +
			" gamekey TEXT, " +
			" human_name TEXT, " +
			" platform TEXT, " +
			" download_status TEXT, " +
			" tablet_version TEXT, " +
			" app_package TEXT, " +
			" download_progress FLOAT, " +
			" app_version INT DEFAULT " + String.valueOf(-1) + ", " +
			" running_download_id INT DEFAULT " + String.valueOf(-2) + ", " +
			" local_uri TEXT, " +
			" local_install_uri TEXT, " +
			" has_update BOOLEAN, " +
			" downloads_json TEXT, " +
			" subheading_text TEXT, " +
			" created TEXT, " +
			" icon_blob BLOB" +
			");");
	}

	void saveClaimedEntry(
		String gamekey,
		DownloadProduct downloadProduct,
		SubProduct subproduct,
		String created,
		SQLiteDatabase db) {
		if(downloadProduct == null) {
			return;
		}
		// Only android, audio and ebook downloads are stored; other platforms produce no
		// claimed_downloads or download_rows row.
		if(!(downloadProduct.isAndroid() || downloadProduct.isAudio() || downloadProduct.isEbook())) {
			return;
		}
		DownloadProduct existingEntry = queryClaimedEntry(downloadProduct.getMachineName(), db);
		// The entry is seeded from any existing row so that its running_download_id survives the
		// replace.
		ContentValues values = entryToValues(existingEntry);
		values.put("_id", downloadProduct.getMachineName());
		values.put("asscoiated_subproduct_machine_name", subproduct.getMachineName());
		values.put("gamekey", gamekey);
		values.put("json_blob", downloadProduct.toString());
		db.replace("claimed_downloads", null, values);
		// Each stored entry also gets its list row, built by saveDownloadRow.
		saveDownloadRow(gamekey, downloadProduct, subproduct, created, db);
	}

	void saveDownloadRow(
		String gamekey,
		DownloadProduct downloadProduct,
		SubProduct subproduct,
		String created,
		SQLiteDatabase db) {
		String machineName = downloadProduct.getMachineName();
		boolean replaceSoleExisting = false;
		String icon = subproduct.getIcon();
		// Icons are cached by URL; the network download and saveIcon happen only on a cache miss,
		// so repeated saves for one subproduct reuse the stored bytes.
		byte[] blob = queryIconBlob(icon, db);
		if (blob == null) {
			blob = HumbleApi.downloadBytes(icon);
			saveIcon(icon, blob, db);
		}
		// An existing row is used as the base, so its local paths, progress and running id are
		// kept through the replace below.
		ContentValues rowValues = queryDownloadValues(machineName, db);
		if (rowValues == null) {
			rowValues = new ContentValues();
		}else{
			replaceSoleExisting = true;
		}
		int rowCount = replaceSoleExisting ? 1 : 0;
		boolean hasPackageUpdate = false;
		int existingVersionCode =
			PackageUtils.getVersionCode(downloadProduct.getDownloadIdentifier());
		int newVersionCode = downloadProduct.getVersionNumber();
		// An update is flagged only when PackageUtils reports an installed version above -1 that
		// is lower than the claimed one. Example: installed 5 and claimed 7 gives true; no install
		// gives false.
		if(existingVersionCode > -1) {
			hasPackageUpdate = existingVersionCode < newVersionCode;
		}
		rowValues.put("_id", machineName);
		rowValues.put("asscoiated_subproduct_machine_name", subproduct.getMachineName());
		rowValues.put("gamekey", gamekey);
		rowValues.put("human_name", subproduct.getHumanName());
		rowValues.put("platform", downloadProduct.getPlatform());
		rowValues.put("downloads_json", downloadProduct.getDownloadStruct().toString());
		rowValues.put("created", created);
		rowValues.put("app_package", downloadProduct.getDownloadIdentifier());
		rowValues.put("app_version", newVersionCode);
		boolean hasTablet = downloadProduct.hasTablet();
		rowValues.put("tablet_version", String.valueOf(hasTablet));
		// Only new rows get the not-installed, not-downloaded and no-running-download markers.
		if (rowCount == 0) {
			rowValues.put("local_install_uri", workingDirPath);
			rowValues.put("local_uri", workingDirPath);
			rowValues.put("running_download_id", String.valueOf(-2));
		}
		rowValues.put("icon_blob", blob);
		rowValues.put("has_update", hasPackageUpdate);
		final int downloadCount = downloadProduct.getDownloadCount();
		String[] nameArray = new String[downloadCount];
		for(int i = 0; i < downloadCount; i++) {
			nameArray[i] = downloadProduct.getDownloadName(i);
		}
		String baseText = ArrayJoiner.join(", ", nameArray);
		// Tablet-only downloads on a non-tablet device get the localized unsupported label as a
		// bracketed prefix on the subheading.
		if(hasTablet && !HBApplication.isTablet()) {
			baseText = "[" +
				HBApplication.getInstance().getResources()
					.getString(R.string.action_unsupported) + "] "
				+ baseText;
		}
		rowValues.put("subheading_text", baseText);
		db.replace("download_rows", null, rowValues);
		// ROWS_UPDATED is sent only when a new row was inserted, not when an existing one was
		// refreshed.
		if(!replaceSoleExisting) {
			notifyRowsUpdated();
		}
	}

	/**
	 * Maps a DownloadProduct back to claimed_downloads columns, mirroring cursorToEntry.
	 */
	private ContentValues entryToValues(DownloadProduct existingEntry) {
		// A null entry yields empty values, so the caller's replace inserts a fresh row with only
		// the fields it sets.
		ContentValues result = new ContentValues();
		if(existingEntry == null) {
			return result;
		}
		result.put("_id", existingEntry.getMachineName());
		result.put("asscoiated_subproduct_machine_name", existingEntry.subproductMachineName);
		result.put("gamekey", existingEntry.gamekey);
		result.put("json_blob", existingEntry.toString());
		result.put("running_download_id", existingEntry.runningDownloadId);
		return result;
	}
	void updateRows(String table, String condition, String[] selectionArgs, ContentValues newValues) {
		updateRows(table, condition, selectionArgs, newValues, getWritableDatabase());
	}
	/**
	 * Each matching row is read whole, overlaid with newValues and written back with replace keyed
	 * on _id; this rewrites complete rows instead of issuing an SQL UPDATE.
	 */
	void updateRows(String table, String condition, String[] selectionArgs, ContentValues newValues, SQLiteDatabase db) {
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(table);
		Cursor rows = builder.query(db, null, condition, selectionArgs, null, null, null);
		while(rows.moveToNext()) {
			ContentValues values = cursorToValues(rows);
			Set<String> keys = newValues.keySet();
			for(String key : keys) {
				// Every overlaid value is converted to its string form, so numbers and booleans
				// land as text in the row.
				values.put(key, String.valueOf(newValues.get(key)));
			}
			db.replace(table, null, values);
		}
		rows.close();
	}

	/**
	 * Copies the current row into ContentValues; a cursor not on a row logs the exception and
	 * yields empty values.
	 */
	private ContentValues cursorToValues(Cursor cursor) {
		ContentValues existingValues = new ContentValues();
		try {
			DatabaseUtils.cursorRowToContentValues(cursor, existingValues);
		} catch(CursorIndexOutOfBoundsException cioobe) {
			cioobe.printStackTrace();
		}
		return existingValues;
	}

	private DownloadProduct cursorToEntry(Cursor cursor) {
		ContentValues values = cursorToValues(cursor);
		DownloadProduct result;
		try {
			// Rebuilds the product from json_blob; a parse failure makes the whole lookup return
			// null.
			result = new DownloadProduct(values.getAsString("json_blob"));
		}catch(JSONException je) {
			return null;
		}
		result.subproductMachineName = values.getAsString("asscoiated_subproduct_machine_name");
		try {
			// A missing running_download_id falls back to the -2 no-download marker.
			result.runningDownloadId = values.getAsInteger("running_download_id");
		}catch(java.lang.NullPointerException npe) {
			result.runningDownloadId = -2L;
		}
		result.gamekey = values.getAsString("gamekey");
		return result;
	}

	void notifyCountChanged() {
		context.sendBroadcast(
			new Intent(
				"com.alralor.library.COUNT_CHANGED"));
	}
	void notifyRowsUpdated() {
		context.sendBroadcast(
			new Intent(
				"com.alralor.library.ROWS_UPDATED"));
	}

	ContentValues getDownloadValues(String productKey) {
		return queryDownloadValues(productKey, getReadableDatabase());
	}

	/**
	 * Returns every column of the row with this _id, or null when there is no such row or no
	 * database.
	 */
	ContentValues queryDownloadValues(String productKey, SQLiteDatabase db) {
		SQLiteQueryBuilder downloadRowQb = new SQLiteQueryBuilder();
		downloadRowQb.setTables("download_rows");
		if(null == db) {
			return null;
		}
		Cursor cursor = downloadRowQb.query(
			db,
			null,
			"_id= ?",
			new String[] { productKey },
			null,
			null,
			null
		);
		if(null == cursor) {
			return null;
		}
		ContentValues result = new ContentValues();
		if(cursor.moveToNext()) {
			DatabaseUtils.cursorRowToContentValues(cursor, result);
			cursor.close();
		} else {
			result = null;
		}
		cursor.close();
		return result;
	}

	byte[] queryIconBlob(final String iconUrl, final SQLiteDatabase db) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables("icons");
		if(null == db) {
			return null;
		}
		Cursor cursor = queryBuilder.query(
			db,
			new String[] { "icon_blob" },
			"icon_url= ?",
			new String[] { iconUrl },
			null,
			null,
			null
		);
		if(null == cursor) {
			return null;
		}
		byte[] result = null;
		// icon_url is the primary key, so at most one row matches; the loop leaves result null
		// when there is none.
		while(cursor.moveToNext()) {
			result = cursor.getBlob(
				cursor.getColumnIndex("icon_blob")
			);
		}
		cursor.close();
		return result;
	}

	private void saveIcon(final String iconUrl, final byte[] icon, final SQLiteDatabase db) {
		ContentValues newValues = new ContentValues();
		newValues.put("icon_url", iconUrl);
		newValues.put("icon_blob", icon);
		// replace keyed on icon_url overwrites any earlier blob for the same URL.
		db.replace("icons", null, newValues);
	}
}
