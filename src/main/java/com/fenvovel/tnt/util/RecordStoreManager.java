package com.fenvovel.tnt.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.fenvovel.tnt.datatypes.TxNode;
import com.fenvovel.tnt.framework.IRecordManager;
import com.fenvovel.tnt.log.Logger;

import java.io.File;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;

/**
 * Owns the set which holds all RSM instances. Implements IRecordManager.
 */
public class RecordStoreManager implements IRecordManager {

	public static final String loginfo = "com.fenvovel.tnt.util.RecordStoreManager";

	private String mClassname;

	private int MAX_SIZE = -1;

	/**
	 * Every constructed instance is added here so the static methods can reach all databases.
	 * Access goes through sRsmListMutex.
	 */
	private static Set<RecordStoreManager> sRsmList = new HashSet<RecordStoreManager>();
	
	private static Object sRsmListMutex = new Object();

	// BinData reference count:
	// All bindata load from TxNode uses this objects
	// A bindata file will be deleted when its ref count decrease to 0
	private static Hashtable binDataRefCount = new Hashtable();

	private Context mContext;
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	private static final String DATABASE_TABLE = "tnt_rsm";
	private static final String DATABASE_FILENAME_PREFIX = "tnt_data_";
	private static final String DATABASE_FILENAME_SUFFIX = ".db";
	private static final int DATABASE_VERSION = 1;

	private static final String DB_FIELD_KEY = "user_key";
	private static final String DB_FIELD_DATA = "user_data";
	private static final String DB_FIELD_ROWID = "_id";

	private static final String DATABASE_CREATE = "CREATE TABLE " + DATABASE_TABLE
			+ "(" + DB_FIELD_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + DB_FIELD_KEY + " TEXT, " + DB_FIELD_DATA
			+ " BLOB);";

	/**
	 * Each classname gets its own database file: classname "poi" opens tnt_data_poi.db. Two
	 * instances with the same classname share one file.
	 */
	public RecordStoreManager(Context context, String classname) {
		synchronized (sRsmListMutex) {
			sRsmList.add(this);
		}
		mContext = context;

		mClassname = classname;

		String filename = DATABASE_FILENAME_PREFIX + mClassname + DATABASE_FILENAME_SUFFIX;
		mDbHelper = new DatabaseHelper(mContext, filename);
		// throws SQLiteException
		mDb = mDbHelper.getWritableDatabase();
	}

	/**
	 * Removes all data from all RSMs except MViewer preferences and the server index
	 */
	public static void removeAllFromAllManagers() {
		// Preserve mViewer setting
		int serverIndex = DataManager.getServerIndex();

		// These values are read before the wipe and written back after it. Reversing that order
		// would lose the MViewer settings and the server index.
		Boolean bEnableMViewer = DataManager.isEnableMViewerGPSReader();
		String mViewerIP = DataManager.getMViewerIP();
		int mViewerPort = DataManager.getMViewerPort();

		// Now remove all data from all databases
		synchronized(sRsmListMutex) {
			// The mutex stays held while iterating, so a constructor running at the same time
			// cannot add to the set mid-iteration.
			Iterator<RecordStoreManager> iter = sRsmList.iterator();
			while (iter.hasNext()) {
				RecordStoreManager rsm = iter.next();
				rsm.removeAll();
			}
		}

		DataManager.storeMViewerIP(mViewerIP, mViewerPort);
		DataManager.setEnableMViewerGPSReader(bEnableMViewer);

		// Store (temporarily deleted) server info
		DataManager.storeServerIndex(serverIndex);
	}


	/**
	 * Iterates all RSMs, and calls close only on them
	 */
	public static void closeAllDatabase() {
		synchronized (sRsmListMutex) {
			Iterator<RecordStoreManager> iter = sRsmList.iterator();
			while (iter.hasNext()) {
				RecordStoreManager rsm = iter.next();
				rsm.close();
				Log.v(loginfo, "close database in " + rsm.mClassname);
			}
		}
	}
	
	/**
	 * Error paths call close(), so every operation first reopens the database here if needed.
	 */
	private void open() throws SQLException {
		if (!mDb.isOpen()) {
			mDb = mDbHelper.getWritableDatabase();
		}
	}

	/**
	 * Closes through the helper; the next operation reopens through open().
	 */
	private void close() {
		mDbHelper.close();
	}
	
	public int getMaxSize() {
		return MAX_SIZE;
	}

	/**
	 * Returns the database file size in bytes, cast to int, or 0 if opening or reading the file
	 * fails.
	 */
	public int getTotalSize() {
		int length = 0;
		try {
			open();
			File dbfile = new File(mDb.getPath());
			length = (int)dbfile.length();
		} catch (Throwable ex) {
            close();
        }
		return length;
	}

	public void setMaxSize(int max_size) {
		MAX_SIZE = max_size;
	}

	/**
	 * Returns an empty Vector when the table is empty or the query fails.
	 */
	public synchronized Vector<String> getKeys() {
		Vector<String> keys = new Vector<String>();
		Cursor c = null;
		try {
			// throws SQLException
			open();

			// Return a cursor over all the records (for efficiency)
			// throws SQLException
			String[] records = { DB_FIELD_KEY };
			c = mDb.query(DATABASE_TABLE, records, null, null, null, null, null);

			if (c.getCount() > 0) {
				c.moveToNext();

				while (c.isAfterLast() == false) {
					String key = c.getString(0);
					keys.add(key);
					c.moveToNext();
				}
			}

		} catch (Throwable ex) {
            ex.printStackTrace();
            close();
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return keys;
	}

	/**
	 * Null or empty values are not stored and return null. Otherwise a fresh key is generated and
	 * returned, or null when the record could not be stored.
	 */
	public synchronized String add(byte[] value) {
		String key = null;
		// don't add zero-size record
		if (value != null && value.length != 0) {
			key = "";
			try {
				// throws SQLException
				key = getNextKey();
				open();
				ContentValues vals = new ContentValues();
				vals.put(DB_FIELD_KEY, key);
				vals.put(DB_FIELD_DATA, value);
				// throws SQLException; -1 when the row was not inserted
				if (mDb.insert(DATABASE_TABLE, null, vals) == -1)
					key = null;
			} catch (Throwable ex) {
				ex.printStackTrace();
				key = null;
				close();
			}
		}
		return key;
	}

	/**
	 * A null key falls through to add(), which generates a key. An existing key is updated in
	 * place; an insert happens only when no row matched.
	 */
	public synchronized String put(String key, byte[] value) {
		if (key == null) {
			key = add(value);
		} else {
			try {
				// throws SQLException
				open();
				ContentValues vals = new ContentValues();
				vals.put(DB_FIELD_KEY, key);
				vals.put(DB_FIELD_DATA, value);
				// first try update
				// throws SQLException
				int n = mDb.update(DATABASE_TABLE, vals, DB_FIELD_KEY + "=?", new String[] { key });
				if (n == 0) {// insert new
					// throws SQLException
					mDb.insert(DATABASE_TABLE, null, vals);
				}
			} catch (Throwable ex) {
				ex.printStackTrace();
				close();
			}
		}
		return key;
	}

	/**
	 * Returns null when the key is absent or the query fails. String.valueOf turns a null key into
	 * the literal text "null".
	 */
	public synchronized byte[] get(String key) {
		byte[] data = null;
		Cursor c = null;
		try {
			// throws SQLException
			open();
			// throws SQLException
			c = mDb.query(true, DATABASE_TABLE, new String[] { DB_FIELD_DATA }, DB_FIELD_KEY + "=?",
					new String[] { String.valueOf(key) }, null, null, null, null);

			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
				data = c.getBlob(0);
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
			close();
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return data;

	}

	/**
	 * The key here is a file path, not a database key. Returns null if the file is missing or
	 * cannot be read.
	 */
	public synchronized byte[] getFromFile(String key) {
		byte[] binData = null;
		try {
			File file = new File(key);
			if (file.exists()) {			
				binData = Util.file2binary(file);
			}
			Logger.debug("get from file", loginfo);
		} catch (Throwable t) {
			binData = null;
			t.printStackTrace();
		}
		return binData;
	}

	public synchronized int getRecordSize(String key) {
		byte[] bArr = get(key);
		return bArr == null ? 0 : bArr.length;
	}	

	@Override
	public synchronized void removeAll() {
		try {
			// throws SQLException
			open();

			mDb.delete(DATABASE_TABLE, null, null);
		} catch (Throwable ex) {
            ex.printStackTrace();
            close();
        }
	}

	public synchronized void remove(String key) {
		try {
			// throws SQLException
			open();
			mDb.delete(DATABASE_TABLE, DB_FIELD_KEY + "=?", new String[] { String.valueOf(key) });
		} catch (Throwable ex) {
            ex.printStackTrace();
            close();
        }
	}

	/**
	 * Tries up to five random UUIDs and stops at the first one not already in the table.
	 */
	private String getNextKey() {
		String key = "";
		Cursor c = null;
		try {
			// throws SQLException
			open();
			int i = 0;
			do {
				UUID uuid = UUID.randomUUID();
				key = uuid.toString();
				// throws SQLException
				c = mDb.query(true, DATABASE_TABLE, new String[] { DB_FIELD_KEY }, DB_FIELD_KEY + "=?",
						new String[] { key }, null, null, null, null);
				if (c != null && c.getCount() == 0) {
					break;
				}
				i++;

			} while (i < 5);

		} catch (Throwable ex) {
            ex.printStackTrace();
            close();
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return key;

	}

	/**
	 * Remove all files from the temporary image file directory
	 */
	public static void removeAllExtImageFiles() {
		// The temp folder is created if absent. Only plain files are deleted; subdirectories are
		// left.
		String path = DataManager.getInstance().getImagePathTemp();

		// Create folder if needed
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}

		// Delete all files from the folder
		File[] fileList = dir.listFiles();
		if (fileList != null) {
			for (int i = 0; i < fileList.length; i++) {
				File file = fileList[i];
				if (file.isFile()) {
					try {
						// Try the delete
						file.delete();
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Scans through the given TxNode, increasing the reference counts of all
	 * attached files
	 * 
	 * @param node
	 *            TxNode whose files should have reference counts increased
	 */
	public static void incFileDataRefCount(TxNode node) {

		// Get a list of all binary data items on the object
		Vector dataIDs = TxNode.getBinDataRecordIDs(null, node, -103);
		// This is all tnt data, BINDATA are all to be image file, not load from
		// db

		for (int i = 0; i < dataIDs.size(); i++) {
			// An id that appears several times in the node is counted once per occurrence.
			incFileDataRefCount((String) dataIDs.elementAt(i));
		}

	}

	/**
	 * Increase a single reference count
	 * 
	 * @param refID
	 *            Id of ExtFile to increase ref count of
	 */
	public static void incFileDataRefCount(String refID) {
		// A missing entry means no holders yet, so the count starts at 1.
		Integer val = (Integer) binDataRefCount.get(refID);
		int refCount;

		if (val != null) {
			// If count is greater than zero, it is currently loaded
			refCount = val.intValue();
			binDataRefCount.put(refID, new Integer(refCount + 1));
		} else {
			// If count is null it isn't loaded, so set to one
			binDataRefCount.put(refID, new Integer(1));
		}
	}

	/**
	 * Scans through the given TxNode, and decreases the reference counts of
	 * all files it depends on
	 * 
	 * @param node
	 *            TxNode whose files should have reference counts decreased
	 */
	public static void decFileDataRefCount(TxNode node) {
		int i;

		// Get a list of all binary data items on the object
		Vector dataIDs = TxNode.getBinDataRecordIDs(null, node, -103);

		// Decrease all in the list
		for (i = 0; i < dataIDs.size(); i++) {
			decFileDataRefCount((String) dataIDs.elementAt(i));
		}

	}

	/**
	 * Decrease a single reference
	 * 
	 * @param refID
	 *            Id of ExtFile to decrease ref count of
	 */
	public static void decFileDataRefCount(String refID) {
		// Get the current count
		int newVal = 0;
		// An id with no entry counts as 0, so its file is deleted at once. A count of 2 drops to 1
		// and is kept; a count of 1 removes the entry and deletes the file.
		if (binDataRefCount.get(refID) != null) {
			newVal = ((Integer) binDataRefCount.get(refID)).intValue() - 1;
		}
		if (newVal <= 0) {
			// If ref count is zero (or less), then it is no longer needed
			binDataRefCount.remove(refID);
			// Delete the file
			deleteFile(refID);
		} else {
			// Otherwise, store the decreased value
			binDataRefCount.put(refID, new Integer(newVal));
		}

	}

	/**
	 * refID is a file path. Directories are skipped, and failures are only printed.
	 */
	private static void deleteFile(String refID) {
		try {
			File file = new File(refID);
			if (file.isFile()) {
				file.delete();
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Deletes all files in the temporary image directory that have no
	 * reference counts
	 */
	public static void cleanupBinDataFromRMS() {
		// Deletes every file in the temp folder whose full path is not a key in binDataRefCount.
		// Keys must therefore use the same path form as File.getPath().
		Vector keys = getAllFiles();
		String key;
		for (int i=0;i<keys.size();i++){
			key = (String) keys.elementAt(i);
			if (!binDataRefCount.containsKey(key)){
				deleteFile(key);
				Logger.debug("cleanupBinDataFromRMS, removed key:"+key, loginfo);
			}
		}		
	}

	private static Vector getAllFiles() {
		Vector v = new Vector();
		String path = DataManager.getInstance().getImagePathTemp();
		File dir = new File(path);		
		File[] fileList = dir.listFiles();
		if (fileList != null) {
			for (int i = 0; i < fileList.length; i++) {
				v.add(fileList[i].getPath());
			}
		}
		return v;
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context, String filename) {
			// Raising DATABASE_VERSION triggers onUpgrade, which drops every stored record.
			super(context, filename, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(loginfo, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
			onCreate(db);
		}
	}

}
