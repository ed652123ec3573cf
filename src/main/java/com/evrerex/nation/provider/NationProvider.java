/*
 * Serves article rows from several SQLite tables through content URIs: each table has a list path
 * (such as "news") and a "path/#" form for one row by _ID. A static UriMatcher turns each URI into
 * an integer code, and query, insert, update and delete switch on that code to pick the table,
 * then notify the resolver so cursors registered in query reload. After a successful insert,
 * saveImage takes the first img src from the row's "content" HTML, downloads it and writes it as a
 * JPEG through openFile, which maps "table/id" to a file in the app's files directory. The static
 * mark and archive helpers go through the ContentResolver, so they end up in update. onCreate must
 * run first, because every operation reads the helper it creates.
 */
package com.evrerex.nation.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.evrerex.nation.data.DBHelper;
import com.evrerex.nation.service.OnConstraintExceptionListener;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.apache.http.util.ByteArrayBuffer;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class NationProvider extends ContentProvider{
	/**
	 * Assigned only in onCreate; every database operation asks it for a database, so it must be
	 * set before any call arrives.
	 */
	private DBHelper helper;
	private OnConstraintExceptionListener listener;
	/**
	 * MIME types that getType returns: the dir type for a whole-table URI and the item type for a
	 * single-row URI.
	 */
	private static final String CONTENT_TYPE = 
			ContentResolver.CURSOR_DIR_BASE_TYPE + "/nation-articles";
	private static final String CONTENT_ITEM_TYPE = 
			ContentResolver.CURSOR_ITEM_BASE_TYPE + "/nation-articles";
	/**
	 * Codes that uriMatcher returns. Each table has a list code and a single-row code, and all
	 * must be distinct because every switch branches on them; unmatched URIs give
	 * UriMatcher.NO_MATCH (-1).
	 */
	public static final int SPORTS_ARTICLES = 0;
	private static final int SUNDAY_MAG_ARTICLES = 200;
	public static final int SATURDAY_MAG_ARTICLES = 100;
	public static final int NEWS_ARTICLES =  300;
	public static final int BUSINESS_ARTICLES = 600;
	public static final int EDITORIAL_ARTICLES = 700;
	public static final int EDUCATION_ARTICLES = 800;
	public static final int POLITICS_ARTICLES = 500;
	public static final int SOCIETY_ARTICLES = 900;
	public static final int COLUMNISTS_ARTICLES = 400;
	public static final int SPORTS_ARTICLE_ID = 8;
	private static final int SUNDAY_MAG_ARTICLE_ID = 210;
	public static final int SATURDAY_MAG_ARTICLE_ID = 110;
	public static final int NEWS_ARTICLE_ID = 310;
	public static final int COLUMNISTS_ARTICLE_ID = 410;
	public static final int POLITICS_ARTICLE_ID = 510;
	public static final int BUSINESS_ARTICLE_ID = 610;
	public static final int EDITORIAL_ARTICLE_ID = 710;
	public static final int EDUCATION_ARTICLE_ID = 810;
	public static final int SOCIETY_ARTICLE_ID = 910;
	
	/**
	 * Authority part of every URI built below and of every pattern registered in uriMatcher.
	 */
	private static final String AUTHORITY = "com.evrerex.nation.provider.NationProvider";
	/**
	 * First path segment of each URI. Table names are written separately in each switch, so a path
	 * such as "sunday" reaches the table "sundaymag" only through those cases.
	 */
	private static final String COLUMNISTS_BASE_PATH = "columnists";
	private static final String SPORTS_BASE_PATH = "sports";
	private static final String NEWS_BASE_PATH = "news"; 
	private static final String SUNDAY_MAG_BASE_PATH = "sunday";
	private static final String SATURDAY_MAG_BASE_PATH = "saturday";
	private static final String BUSINESS_BASE_PATH = "business";
	private static final String EDITORIAL_BASE_PATH = "editorial";
	private static final String EDUCATION_BASE_PATH = "education";
	private static final String POLITICS_BASE_PATH = "politics";
	private static final String SOCIETY_BASE_PATH = "society";
	private static final String DEBUG_TAG = "NationProvider";
	public static final Uri CONTENT_URI_SPORTS = Uri.parse("content://" + AUTHORITY
			+ "/" + SPORTS_BASE_PATH);
	public static final Uri CONTENT_URI_SATURDAY_MAG = Uri.parse("content://" + AUTHORITY
			+ "/" + SATURDAY_MAG_BASE_PATH);
	public static final Uri CONTENT_URI_SUNDAY_MAG = Uri.parse("content://" + AUTHORITY
			+ "/" + SUNDAY_MAG_BASE_PATH);
	public static final Uri CONTENT_URI_NEWS = Uri.parse("content://" + AUTHORITY
			+ "/" + NEWS_BASE_PATH);
	public static final Uri CONTENT_URI_COLUMNISTS = Uri.parse("content://" + AUTHORITY
			+ "/" + COLUMNISTS_BASE_PATH);
	public static final Uri CONTENT_URI_POLITICS = Uri.parse("content://" + AUTHORITY 
			+ "/" + POLITICS_BASE_PATH);
	public static final Uri CONTENT_URI_BUSINESS = Uri.parse("content://" + AUTHORITY
			+ "/" + BUSINESS_BASE_PATH);
	public static final Uri CONTENT_URI_EDITORIAL = Uri.parse("content://" + AUTHORITY
			+ "/" + EDITORIAL_BASE_PATH);
	public static final Uri CONTENT_URI_EDUCATION = Uri.parse("content://" + AUTHORITY 
			+ "/" + EDUCATION_BASE_PATH);
	public static final Uri CONTENT_URI_SOCIETY = Uri.parse("content://" + AUTHORITY
			+ "/" + SOCIETY_BASE_PATH);
	/**
	 * All ten list URIs gathered in one array, in the order news, sports, politics, editorial,
	 * columnists, business, society, education, saturday, sunday.
	 */
	public static final Uri [] CONTENT_URIS_NATION =
		{CONTENT_URI_NEWS, CONTENT_URI_SPORTS,
			CONTENT_URI_POLITICS, CONTENT_URI_EDITORIAL, 
			CONTENT_URI_COLUMNISTS, CONTENT_URI_BUSINESS,
			CONTENT_URI_SOCIETY, CONTENT_URI_EDUCATION,
			CONTENT_URI_SATURDAY_MAG, CONTENT_URI_SUNDAY_MAG};
	/**
	 * A URI that matches no pattern returns NO_MATCH, which reaches the default branch: query,
	 * update and delete then throw IllegalArgumentException, and insert throws SQLException.
	 */
	private static final UriMatcher uriMatcher = new UriMatcher(
            UriMatcher.NO_MATCH);

	static {
        // "#" matches only a numeric segment, so "sports/12" gives SPORTS_ARTICLE_ID, while
        // "sports/abc" and "sports/12/x" give NO_MATCH.
        uriMatcher.addURI(AUTHORITY, SPORTS_BASE_PATH, SPORTS_ARTICLES);
        uriMatcher.addURI(AUTHORITY, SPORTS_BASE_PATH
                + "/#", SPORTS_ARTICLE_ID);
        uriMatcher.addURI(AUTHORITY, SATURDAY_MAG_BASE_PATH, SATURDAY_MAG_ARTICLES);
        uriMatcher.addURI(AUTHORITY, SATURDAY_MAG_BASE_PATH + "/#", SATURDAY_MAG_ARTICLE_ID);
        uriMatcher.addURI(AUTHORITY, SUNDAY_MAG_BASE_PATH, SUNDAY_MAG_ARTICLES);
        uriMatcher.addURI(AUTHORITY, SUNDAY_MAG_BASE_PATH
                + "/#", SUNDAY_MAG_ARTICLE_ID);
        uriMatcher.addURI(AUTHORITY, POLITICS_BASE_PATH, POLITICS_ARTICLES);
        uriMatcher.addURI(AUTHORITY, POLITICS_BASE_PATH + "/#", POLITICS_ARTICLE_ID);
        uriMatcher.addURI(AUTHORITY, EDITORIAL_BASE_PATH, EDITORIAL_ARTICLES);
        uriMatcher.addURI(AUTHORITY, EDITORIAL_BASE_PATH + "/#", EDITORIAL_ARTICLE_ID);
        uriMatcher.addURI(AUTHORITY, EDUCATION_BASE_PATH, EDUCATION_ARTICLES);
        uriMatcher.addURI(AUTHORITY, EDUCATION_BASE_PATH + "/#", EDUCATION_ARTICLE_ID);
        uriMatcher.addURI(AUTHORITY, SOCIETY_BASE_PATH, SOCIETY_ARTICLES);
        uriMatcher.addURI(AUTHORITY, SOCIETY_BASE_PATH + "/#", SOCIETY_ARTICLE_ID);
        uriMatcher.addURI(AUTHORITY, BUSINESS_BASE_PATH, BUSINESS_ARTICLES);
        uriMatcher.addURI(AUTHORITY, BUSINESS_BASE_PATH + "/#", BUSINESS_ARTICLE_ID);
        uriMatcher.addURI(AUTHORITY, COLUMNISTS_BASE_PATH, COLUMNISTS_ARTICLES);
        uriMatcher.addURI(AUTHORITY, COLUMNISTS_BASE_PATH + "/#", COLUMNISTS_ARTICLE_ID);
        uriMatcher.addURI(AUTHORITY, NEWS_BASE_PATH, NEWS_ARTICLES);
        uriMatcher.addURI(AUTHORITY, NEWS_BASE_PATH + "/#", NEWS_ARTICLE_ID);
	}

	public void setOnConstrainExceptionListener(OnConstraintExceptionListener l) {
		listener = l;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		File cacheDir = new File(getContext().getFilesDir(), "nation");
		// Creates only the last directory level; the result is ignored, and the call does nothing
		// if the directory already exists.
		cacheDir.mkdir();
		File path = new File(cacheDir, uri.getPathSegments().get(0) + 
			uri.getPathSegments().get(1) + ".jpg");
		String cachePath;
		String filePath;
		try {
			// Canonical paths resolve ".." segments and symbolic links, so the prefix test below
			// compares real locations. An IOException becomes a FileNotFoundException because that
			// is the only checked exception openFile declares.
			cachePath = cacheDir.getCanonicalPath();
			filePath = path.getCanonicalPath();
		} catch (IOException e) {
			throw new FileNotFoundException(uri.toString());
		}
		// The appended separator keeps a sibling such as "nation2/x.jpg" from passing as a path
		// inside "nation".
		if (!filePath.startsWith(cachePath + File.separator)) {
			throw new FileNotFoundException(uri.toString());
		}
		int imode = 0;
		if (mode.contains("w")) {
		   imode |= ParcelFileDescriptor.MODE_WRITE_ONLY;
		   // The write flag alone does not create a file, so a missing file is created first. A
		   // failure here is only printed; open below then throws FileNotFoundException.
		   if (!path.exists()){
		      try {
				path.createNewFile();
		      } catch (IOException e) {
				e.printStackTrace();
			}
		   }    
		}
		if (mode.contains("r"))
		   imode |= ParcelFileDescriptor.MODE_READ_ONLY;
		if (mode.contains("+"))
		   imode |= ParcelFileDescriptor.MODE_APPEND;

		// ParcelFileDescriptor.open throws FileNotFoundException when the file cannot be opened
		// with these flags.
		return ParcelFileDescriptor.open(path, imode);
	}
	
	/**
	 * A list URI passes the caller's selection and arguments straight to SQLiteDatabase.delete,
	 * where a null selection removes every row. A single-row URI adds "_id=<last segment>": with
	 * no selection the arguments are replaced by null, otherwise they bind to the caller's
	 * placeholders. Returns the number of rows deleted.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int rowsAffected;
		SQLiteDatabase db = helper.getWritableDatabase();
		// Only the *_ARTICLE_ID cases use id, and for those uriMatcher has already required it to
		// be numeric.
		String id = uri.getLastPathSegment();
		StringBuilder modSelection = new StringBuilder(BaseColumns._ID + "=" + id);
		if (!TextUtils.isEmpty(selection)) {
			modSelection.append(" AND " + selection);
		}
		
		switch(uriMatcher.match(uri)) {
		case SPORTS_ARTICLES:
			rowsAffected = db.delete("sports", selection,
					selectionArgs);
			break;
		case SPORTS_ARTICLE_ID:
			// Example: selection "read=1" on sports/7 becomes "read=1 and _id=7" with the caller's
			// selectionArgs.
			if (TextUtils.isEmpty(selection)) 
				rowsAffected = db.delete("sports", BaseColumns._ID + "=" + id,
						null);
			else
				rowsAffected = db.delete("sports", selection + " and " 
						+ BaseColumns._ID + "=" + id,
						selectionArgs);
			break;
		case SATURDAY_MAG_ARTICLES:
			rowsAffected = db.delete("saturdaymag", selection,
					selectionArgs);
			break;
		case SATURDAY_MAG_ARTICLE_ID:
			if (TextUtils.isEmpty(selection)) 
				rowsAffected = db.delete("saturdaymag", BaseColumns._ID + "=" + id,
						null);
			else
				rowsAffected = db.delete("saturdaymag", selection + " and " 
						+ BaseColumns._ID + "=" + id,
						selectionArgs);
			break;
		case SUNDAY_MAG_ARTICLES:
			rowsAffected = db.delete("sundaymag", selection,
					selectionArgs);
			break;
		case SUNDAY_MAG_ARTICLE_ID:
			if (TextUtils.isEmpty(selection)) 
				rowsAffected = db.delete("sundaymag", BaseColumns._ID + "=" + id,
						null);
			else
				rowsAffected = db.delete("sundaymag", selection + " and " 
						+ BaseColumns._ID + "=" + id,
						selectionArgs);
			break;
		case NEWS_ARTICLES:
			rowsAffected = db.delete("news", selection,
					selectionArgs);
			break;
		case NEWS_ARTICLE_ID:
			if (TextUtils.isEmpty(selection)) 
				rowsAffected = db.delete("news", BaseColumns._ID + "=" + id,
						null);
			else
				rowsAffected = db.delete("news", selection + " and " 
						+ BaseColumns._ID + "=" + id,
						selectionArgs);
			break;
		case COLUMNISTS_ARTICLES:
			rowsAffected = db.delete("columnists", selection,
					selectionArgs);
			break;
		case COLUMNISTS_ARTICLE_ID:
			if (TextUtils.isEmpty(selection)) 
				rowsAffected = db.delete("columnists", BaseColumns._ID + "=" + id,
						null);
			else
				rowsAffected = db.delete("columnists", selection + " and " 
						+ BaseColumns._ID + "=" + id,
						selectionArgs);
			break;
		case POLITICS_ARTICLES:
			rowsAffected = db.delete("politics", selection,
					selectionArgs);
			break;
		case POLITICS_ARTICLE_ID:
			if (TextUtils.isEmpty(selection)) 
				rowsAffected = db.delete("politics", BaseColumns._ID + "=" + id,
						null);
			else
				rowsAffected = db.delete("politics", selection + " and " 
						+ BaseColumns._ID + "=" + id,
						selectionArgs);
			break;
		case BUSINESS_ARTICLES:
			rowsAffected = db.delete("business", selection,
					selectionArgs);
			break;
		case BUSINESS_ARTICLE_ID:
			if (TextUtils.isEmpty(selection)) 
				rowsAffected = db.delete("business", BaseColumns._ID + "=" + id,
						null);
			else
				rowsAffected = db.delete("business", selection + " and " 
						+ BaseColumns._ID + "=" + id,
						selectionArgs);
			break;
		case EDITORIAL_ARTICLES:
			rowsAffected = db.delete("editorial", selection,
					selectionArgs);
			break;
		case EDITORIAL_ARTICLE_ID:
			if (TextUtils.isEmpty(selection)) 
				rowsAffected = db.delete("editorial", BaseColumns._ID + "=" + id,
						null);
			else
				rowsAffected = db.delete("editorial", selection + " and " 
						+ BaseColumns._ID + "=" + id,
						selectionArgs);
			break;
		case EDUCATION_ARTICLES:
			rowsAffected = db.delete("education", selection,
					selectionArgs);
			break;
		case EDUCATION_ARTICLE_ID:
			if (TextUtils.isEmpty(selection)) 
				rowsAffected = db.delete("education", BaseColumns._ID + "=" + id,
						null);
			else
				rowsAffected = db.delete("education", selection + " and " 
						+ BaseColumns._ID + "=" + id,
						selectionArgs);
			break;
		case SOCIETY_ARTICLES:
			rowsAffected = db.delete("society", selection,
					selectionArgs);
			break;
		case SOCIETY_ARTICLE_ID:
			if (TextUtils.isEmpty(selection)) 
				rowsAffected = db.delete("society", BaseColumns._ID + "=" + id,
						null);
			else
				rowsAffected = db.delete("society", selection + " and " 
						+ BaseColumns._ID + "=" + id,
						selectionArgs);
			break;
		default:
			// Throwing here skips the notification below, so observers hear nothing for an unknown
			// URI.
			throw new IllegalArgumentException("Unknown URI");
		}
		// Observers are notified even when no row matched and rowsAffected is 0.
		getContext().getContentResolver().notifyChange(uri, null);
		return rowsAffected;
	}

	/**
	 * A sports list URI reports CONTENT_TYPE and sports/# reports CONTENT_ITEM_TYPE; every other
	 * code leaves contentType null.
	 */
	@Override
	public String getType(Uri uri) {
		String contentType = null;
		switch(uriMatcher.match(uri)) {
		case SPORTS_ARTICLES:
			contentType = CONTENT_TYPE;
			break;
		case SPORTS_ARTICLE_ID:
			contentType = CONTENT_ITEM_TYPE;
			break;
		}
		return contentType;
	}

	/**
	 * Only list URIs are accepted; a "/#" URI reaches the default branch and throws SQLException.
	 * A constraint violation from insertOrThrow, such as a duplicate value in a unique column, is
	 * caught and logged, which leaves newID at 0, so the method returns null, saves no image and
	 * sends no notification. Other SQL errors propagate to the caller.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri newUri = null;
		long newID = 0;
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
		switch(uriMatcher.match(uri)) {
		case SPORTS_ARTICLES:
			newID = db.insertOrThrow("sports", null, values);
			break;
		case SATURDAY_MAG_ARTICLES:
			newID = db.insertOrThrow("saturdaymag", null, values);
			break;
		case SUNDAY_MAG_ARTICLES:
			newID = db.insertOrThrow("sundaymag", null, values);
			break;
		case NEWS_ARTICLES:
			newID = db.insertOrThrow("news", null, values);
			break;
		case COLUMNISTS_ARTICLES:
			newID = db.insertOrThrow("columnists", null, values);
			break;
		case POLITICS_ARTICLES:
			newID = db.insertOrThrow("politics", null, values);
			if (newID > 0) {
				newUri = ContentUris.withAppendedId(uri, newID);
				getContext().getContentResolver().notifyChange(uri, null);
			}
			break;
		case BUSINESS_ARTICLES:
			newID = db.insertOrThrow("business", null, values);
			break;
		case EDITORIAL_ARTICLES:
			newID = db.insertOrThrow("editorial", null, values);
			break;
		case EDUCATION_ARTICLES:
			newID = db.insertOrThrow("education", null, values);
			break;
		case SOCIETY_ARTICLES:
			newID = db.insertOrThrow("society", null, values);
			break;
		default:
			throw new SQLException("Failed to insert row into " + uri);
		}
		} catch (SQLiteConstraintException se) {
			Log.i(DEBUG_TAG, "Ignoring constraint failure.");
		}
		// The row id is appended to the list URI, e.g. id 15 under news gives .../news/15, which
		// saveImage opens and openFile maps to nation/news15.jpg. The image is written before
		// notifyChange, so observers that reload already find the file, if the write succeeded.
		if (newID > 0) {
			newUri = ContentUris.withAppendedId(uri, newID);
			// saveImage catches every exception itself, so a row whose content has no image still
			// returns its URI.
			saveImage(newUri, values.getAsString("content"));
			getContext().getContentResolver().notifyChange(uri, null);
		}
			return newUri;
	}

	/**
	 * Only builds the helper, and returns true so the provider counts as loaded.
	 */
	@Override
	public boolean onCreate() {
		helper = new DBHelper(getContext());	
		return true;
	}

	/**
	 * For a single-row URI, appendWhere adds "_id=<n>" to the builder's WHERE clause, and
	 * SQLiteQueryBuilder joins it with the caller's selection. Each cursor's notification URI is
	 * the request URI, so notifyChange calls from insert, update and delete reach cursors that are
	 * still open.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = helper.getReadableDatabase();
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		Cursor cursor;
		
		switch(uriMatcher.match(uri)) {
		case SPORTS_ARTICLES:
			queryBuilder.setTables("sports");
			cursor = queryBuilder.query(db, projection, selection, selectionArgs,
					null, null, sortOrder);
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
			break;
		case SPORTS_ARTICLE_ID:
			queryBuilder.setTables("sports");
			// The last segment is known to be digits because only "path/#" reaches this case.
			queryBuilder.appendWhere(BaseColumns._ID + "=" + uri.getLastPathSegment());
			cursor = queryBuilder.query(db, projection, selection, selectionArgs,
					null, null, sortOrder);
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
			break;
		case SATURDAY_MAG_ARTICLES:
			queryBuilder.setTables("saturdaymag");
			cursor = queryBuilder.query(db, projection, selection, selectionArgs,
					null, null, sortOrder);
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
			break;
		case SATURDAY_MAG_ARTICLE_ID:
			queryBuilder.setTables("saturdaymag");
			queryBuilder.appendWhere(BaseColumns._ID + "=" + uri.getLastPathSegment());
			cursor = queryBuilder.query(db, projection, selection, selectionArgs,
					null, null, sortOrder);
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
			break;
		case SUNDAY_MAG_ARTICLES:
			queryBuilder.setTables("sundaymag");
			cursor = queryBuilder.query(db, projection, selection, selectionArgs,
					null, null, sortOrder);
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
			break;
		case SUNDAY_MAG_ARTICLE_ID:
			queryBuilder.setTables("sundaymag");
			queryBuilder.appendWhere(BaseColumns._ID + "=" + uri.getLastPathSegment());
			cursor = queryBuilder.query(db, projection, selection, selectionArgs,
					null, null, sortOrder);
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
			break;
		case NEWS_ARTICLES:
			queryBuilder.setTables("news");
			cursor = queryBuilder.query(db, projection, selection, selectionArgs,
					null, null, sortOrder);
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
			break;
		case NEWS_ARTICLE_ID:
			queryBuilder.setTables("news");
			queryBuilder.appendWhere(BaseColumns._ID + "=" + uri.getLastPathSegment());
			cursor = queryBuilder.query(db, projection, selection, selectionArgs,
					null, null, sortOrder);
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
			break;
		case COLUMNISTS_ARTICLES:
			queryBuilder.setTables("columnists");
			cursor = queryBuilder.query(db, projection, selection, selectionArgs,
					null, null, sortOrder);
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
			break;
		case COLUMNISTS_ARTICLE_ID:
			queryBuilder.setTables("columnists");
			queryBuilder.appendWhere(BaseColumns._ID + "=" + uri.getLastPathSegment());
			cursor = queryBuilder.query(db, projection, selection, selectionArgs,
					null, null, sortOrder);
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
			break;
		case POLITICS_ARTICLES:
			queryBuilder.setTables("politics");
			cursor = queryBuilder.query(db, projection, selection, selectionArgs,
					null, null, sortOrder);
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
			break;
		case POLITICS_ARTICLE_ID:
			queryBuilder.setTables("politics");
			queryBuilder.appendWhere(BaseColumns._ID + "=" + uri.getLastPathSegment());
			cursor = queryBuilder.query(db, projection, selection, selectionArgs,
					null, null, sortOrder);
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
			break;
		case BUSINESS_ARTICLES:
			queryBuilder.setTables("business");
			cursor = queryBuilder.query(db, projection, selection, selectionArgs,
					null, null, sortOrder);
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
			break;
		case BUSINESS_ARTICLE_ID:
			queryBuilder.setTables("business");
			queryBuilder.appendWhere(BaseColumns._ID + "=" + uri.getLastPathSegment());
			cursor = queryBuilder.query(db, projection, selection, selectionArgs,
					null, null, sortOrder);
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
			break;
		case EDITORIAL_ARTICLES:
			queryBuilder.setTables("editorial");
			cursor = queryBuilder.query(db, projection, selection, selectionArgs,
					null, null, sortOrder);
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
			break;
		case EDITORIAL_ARTICLE_ID:
			queryBuilder.setTables("editorial");
			queryBuilder.appendWhere(BaseColumns._ID + "=" + uri.getLastPathSegment());
			cursor = queryBuilder.query(db, projection, selection, selectionArgs,
					null, null, sortOrder);
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
			break;
		case EDUCATION_ARTICLES:
			queryBuilder.setTables("education");
			cursor = queryBuilder.query(db, projection, selection, selectionArgs,
					null, null, sortOrder);
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
			break;
		case EDUCATION_ARTICLE_ID:
			queryBuilder.setTables("education");
			queryBuilder.appendWhere(BaseColumns._ID + "=" + uri.getLastPathSegment());
			cursor = queryBuilder.query(db, projection, selection, selectionArgs,
					null, null, sortOrder);
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
			break;
		case SOCIETY_ARTICLES:
			queryBuilder.setTables("society");
			cursor = queryBuilder.query(db, projection, selection, selectionArgs,
					null, null, sortOrder);
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
			break;
		case SOCIETY_ARTICLE_ID:
			queryBuilder.setTables("society");
			queryBuilder.appendWhere(BaseColumns._ID + "=" + uri.getLastPathSegment());
			cursor = queryBuilder.query(db, projection, selection, selectionArgs,
					null, null, sortOrder);
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
			break;
		default:
			throw new IllegalArgumentException("Unknown Uri");
		}
		return cursor;
	}

	/**
	 * A list URI passes the caller's selection unchanged. A single-row URI uses modSelection, e.g.
	 * "_id=7" for markItemRead on news/7, or "_id=7 AND read='0'" when a selection is given, and
	 * the caller's selectionArgs bind to placeholders in that added part. Observers of the URI are
	 * notified even when no row changed.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int rowAffected; 
		SQLiteDatabase db = helper.getWritableDatabase();
		// For list URIs this is the table path, and modSelection built from it is never passed to
		// the database.
		String id = uri.getLastPathSegment();
		StringBuilder modSelection = new StringBuilder(BaseColumns._ID + "=" + id);
		if (!TextUtils.isEmpty(selection)) {
			modSelection.append(" AND " + selection);
		}
		
		switch(uriMatcher.match(uri)) {
		case SPORTS_ARTICLES:
			rowAffected = db.update("sports", values, selection, selectionArgs);
			break;
		case SPORTS_ARTICLE_ID:
			rowAffected = db.update("sports", values, modSelection.toString(), selectionArgs);
			break;
		case SATURDAY_MAG_ARTICLES:
			rowAffected = db.update("saturdaymag", values, selection, selectionArgs);
			break;
		case SATURDAY_MAG_ARTICLE_ID:
			rowAffected = db.update("saturdaymag", values, modSelection.toString(), selectionArgs);
			break;
		case SUNDAY_MAG_ARTICLES:
			rowAffected = db.update("sundaymag", values, selection, selectionArgs);
			break;
		case SUNDAY_MAG_ARTICLE_ID:
			rowAffected = db.update("sundaymag", values, modSelection.toString(), selectionArgs);
			break;
		case NEWS_ARTICLES:
			rowAffected = db.update("news", values, selection, selectionArgs);
			break;
		case NEWS_ARTICLE_ID:
			rowAffected = db.update("news", values, modSelection.toString(), selectionArgs);
			break;
		case COLUMNISTS_ARTICLES:
			rowAffected = db.update("columnists", values, selection, selectionArgs);
			break;
		case COLUMNISTS_ARTICLE_ID:
			rowAffected = db.update("columnists", values, modSelection.toString(), selectionArgs);
			break;
		case POLITICS_ARTICLES:
			rowAffected = db.update("politics", values, selection, selectionArgs);
			break;
		case POLITICS_ARTICLE_ID:
			rowAffected = db.update("politics", values, modSelection.toString(), selectionArgs);
			break;
		case BUSINESS_ARTICLES:
			rowAffected = db.update("business", values, selection, selectionArgs);
			break;
		case BUSINESS_ARTICLE_ID:
			rowAffected = db.update("business", values, modSelection.toString(), selectionArgs);
			break;
		case EDITORIAL_ARTICLES:
			rowAffected = db.update("editorial", values, selection, selectionArgs);
			break;
		case EDITORIAL_ARTICLE_ID:
			rowAffected = db.update("editorial", values, modSelection.toString(), selectionArgs);
			break;
		case EDUCATION_ARTICLES:
			rowAffected = db.update("education", values, selection, selectionArgs);
			break;
		case EDUCATION_ARTICLE_ID:
			rowAffected = db.update("education", values, modSelection.toString(), selectionArgs);
			break;
		case SOCIETY_ARTICLES:
			rowAffected = db.update("society", values, selection, selectionArgs);
			break;
		case SOCIETY_ARTICLE_ID:
			rowAffected = db.update("society", values, modSelection.toString(), selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI");
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return rowAffected;
	}

	/**
	 * Goes through the resolver and so through update with a list URI: sets read to "1" only on
	 * rows whose read column equals '0', then logs how many rows changed.
	 */
	public static void markAllItemsRead(Context context, Uri uri) {
		ContentValues cv = new ContentValues();
		cv.put("read", "1");
		int rowsAffected = context.getContentResolver().update(uri, cv, "read" + "=" + "'0'", null);
		Log.d(DEBUG_TAG, "Rows updated: " + rowsAffected);
	}
	
	/**
	 * Appends id to the list URI, e.g. CONTENT_URI_NEWS and 7 give .../news/7, which matches
	 * NEWS_ARTICLE_ID, so only row 7 is updated.
	 */
	public static void markItemRead(Context context, Uri uri, long id) {
		ContentValues cv = new ContentValues();
		cv.put("read", "1");
		Uri marked = Uri.withAppendedPath(uri, String.valueOf(id));
		int rowAffected = context.getContentResolver().update(marked, cv, null, null);
		Log.i(DEBUG_TAG, rowAffected + " rows updated. Marked " + id + " as read.");
	}
	
	/**
	 * No selection is passed, so an item URI updates one row, but a list URI sets read to "1" on
	 * every row of that table.
	 */
	public static void markItemRead(Context context, Uri uri) {
		ContentValues cv = new ContentValues();
		cv.put("read", "1");
		int rowAffected = context.getContentResolver().update(uri, cv, null, null);
		Log.i(DEBUG_TAG, rowAffected + " rows updated. Marked " + uri + " as read.");
	}
	
	/**
	 * Largest height or width, in pixels, before saveImage chooses a sample size above 1.
	 */
	private static final int IMAGE_MAX_SIZE = 20;
	
	/**
	 * The output stream on newUri goes through the resolver to openFile in write mode, which
	 * creates the jpg file. The first img src in the HTML is downloaded into memory, decoded into
	 * a Bitmap and written as JPEG at quality 50. Any exception deletes the file, which is located
	 * with the same naming rule as openFile, so no partial image is left; finally then closes both
	 * streams and ignores errors while closing.
	 */
	private void saveImage(Uri newUri, String content) {
		OutputStream stream = null;
		InputStream is = null;
		try {
			stream = this.getContext().getContentResolver().openOutputStream(newUri);
			Document doc = Jsoup.parse(content);
			// first() returns null when the HTML has no img element, so attr throws
			// NullPointerException and the catch branch deletes the empty file.
			Element imageElem = doc.select("img").first();
			String urlStr = imageElem.attr("src");
	        URL url = new URL(urlStr);
	        is = url.openStream();
	        BufferedInputStream bis = new BufferedInputStream(is);
	        // The buffer grows past its initial 128 bytes as needed; the whole download is held
	        // here so it can be decoded from memory afterwards.
	        ByteArrayBuffer baf = new ByteArrayBuffer(128);
	        int current = 0;
	      
	        // Reads one byte at a time; BufferedInputStream keeps this from becoming one network
	        // read per byte.
	        while((current = bis.read()) != -1) {
	                baf.append((byte) current);
	        }
	        
	        BitmapFactory.Options o = new BitmapFactory.Options();
	        o.inJustDecodeBounds = true;
	 
	        is.close();
	        
	        int scale = 1;
	        if (o.outHeight > IMAGE_MAX_SIZE || o.outWidth > IMAGE_MAX_SIZE) {
	            scale = (int) Math.pow(2, Math.round(Math.log(IMAGE_MAX_SIZE
	               / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
	        }
	 
	        //Decode with inSampleSize
	        BitmapFactory.Options o2 = new BitmapFactory.Options();
	        o2.inSampleSize = scale;
	        o2.inPurgeable = true;
	        o2.inInputShareable = true;
	        InputStream inputStream = new ByteArrayInputStream(baf.toByteArray());
	        // decodeStream returns null for data it cannot decode; compress then throws
	        // NullPointerException, and the catch branch removes the file.
	        Bitmap image = BitmapFactory.decodeStream(inputStream, null, o2);
	        // A false result is only logged; unlike an exception, it leaves the file in place.
	        boolean result = image.compress(Bitmap.CompressFormat.JPEG, 50, stream);
	        Log.v(DEBUG_TAG, "image saved? = " + Boolean.toString(result));
		} catch (Exception e) {
			 // The path is rebuilt from the same two segments openFile used, so it names the file
			 // opened at the start of saveImage.
			 File cacheDir = new File(getContext().getFilesDir(), "nation");
				File path = new File(cacheDir, newUri.getPathSegments().get(0) + 
					newUri.getPathSegments().get(1) + ".jpg");
				Log.i(DEBUG_TAG, "Exception, File deleted: " + path.delete()); 
		} finally {
			// Closing the output stream releases the file descriptor from openFile and completes
			// the written file.
			try {
				if (is != null)
					is.close();
				if (stream != null)
					stream.close();
			} catch (IOException e) {
			}
		}
	}
	
	/**
	 * Same as markItemRead with an id, but sets read to "0" on that one row.
	 */
	public static void markItemUnread(Context context, Uri uri, long id) {
		ContentValues cv = new ContentValues();
		cv.put("read", "0");
		Uri marked = Uri.withAppendedPath(uri, String.valueOf(id));
		int rowAffected = context.getContentResolver().update(marked, cv, null, null);
		Log.i(DEBUG_TAG, rowAffected + " rows updated. Marked " + id + " as unread.");
	}
	
	/**
	 * No selection is passed: an item URI archives one row, while a list URI sets archive to "1"
	 * on every row of that table.
	 */
	public static void archiveItem(Context context, Uri uri) {
		ContentValues cv = new ContentValues();
		cv.put("archive", "1");
		int rowAffected = context.getContentResolver().update(uri, cv, null, null);
		Log.i(DEBUG_TAG, rowAffected + " rows updated. row " + uri + " has been archived.");
	}
}
