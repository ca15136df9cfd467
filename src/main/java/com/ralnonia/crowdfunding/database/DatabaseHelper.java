/*
 * Opens the SQLite file through OrmLite. It creates the account, project and delivery tables when
 * the file is new and adds project columns on upgrade. It hands out one DAO per entity, built on
 * first request and reused until close clears them. DatabaseManager reaches the tables only
 * through these getters.
 */
package com.ralnonia.crowdfunding.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.ralnonia.crowdfunding.crowdproject.CrowdAccount;
import com.ralnonia.crowdfunding.crowdproject.CrowdDelivery;
import com.ralnonia.crowdfunding.crowdproject.CrowdProject;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	private static final String DATABASE_NAME = "CrowdFundingDB.sqlite";

	// Any time you make changes to your database objects, you may have to
	// increase the database version
	private static final int DATABASE_VERSION = 23;

	private Dao<CrowdAccount, String> crowdAccountDao = null;
	private Dao<CrowdProject, String> crowdProjectDao = null;
	private Dao<CrowdDelivery, String> crowdDeliveryDao = null;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Runs only when the database file does not yet exist, so a table added here also needs an
	 * onUpgrade step for databases that already exist.
	 */
	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, CrowdAccount.class);
			TableUtils.createTable(connectionSource, CrowdProject.class);
			TableUtils.createTable(connectionSource, CrowdDelivery.class);

		} catch (SQLException e) {
			Log.e(DatabaseHelper.class.getName(), "Can't create database", e);
			throw new RuntimeException(e);
		} catch (java.sql.SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		// Example: a database at version 20 opened with version 23 gets the four columns, while
		// one already at 23 skips them. Existing rows hold NULL in the new columns.
		if (oldVersion < 23) {
			// version 23 added the date and received columns
			try {
				// Raw ALTER statements add the columns in place and keep stored projects. The
				// names match the CrowdProject field names, which OrmLite uses as column names by
				// default.
				getCrowdProjectDao().executeRaw("ALTER TABLE `crowdproject` ADD COLUMN end_date INTEGER;");
				getCrowdProjectDao().executeRaw("ALTER TABLE `crowdproject` ADD COLUMN delivery_date INTEGER;");
				getCrowdProjectDao().executeRaw("ALTER TABLE `crowdproject` ADD COLUMN receive_date INTEGER;");
				getCrowdProjectDao().executeRaw("ALTER TABLE `crowdproject` ADD COLUMN received BOOLEAN;");

			} catch (SQLException | java.sql.SQLException e) {
				Log.e(DatabaseHelper.class.getName(), "exception during onUpgrade", e);
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * On failure this prints the trace and returns null, and because the field stays null, the
	 * next call tries again.
	 */
	public Dao<CrowdAccount, String> getCrowdAccountDao() {
		if (null == crowdAccountDao) {
			try {
				crowdAccountDao = getDao(CrowdAccount.class);
			} catch (java.sql.SQLException e) {
				e.printStackTrace();
			}
		}
		return crowdAccountDao;
	}

	public Dao<CrowdProject, String> getCrowdProjectDao() {
		if (null == crowdProjectDao) {
			try {
				crowdProjectDao = getDao(CrowdProject.class);
			} catch (java.sql.SQLException e) {
				e.printStackTrace();
			}
		}
		return crowdProjectDao;
	}

	public Dao<CrowdDelivery, String> getCrowdDeliveryDao() {
		if (null == crowdDeliveryDao) {
			try {
				crowdDeliveryDao = getDao(CrowdDelivery.class);
			} catch (java.sql.SQLException e) {
				e.printStackTrace();
			}
		}
		return crowdDeliveryDao;
	}

	/**
	 * Close the database connections and clear any cached DAOs.
	 */
	@Override
	public void close() {
		// Clearing the fields makes the next getter call getDao again rather than return a DAO
		// from the closed helper.
		super.close();
		crowdAccountDao = null;
		crowdProjectDao = null;
		crowdDeliveryDao = null;
	}
}
