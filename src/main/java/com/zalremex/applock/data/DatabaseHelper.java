/*
 * Opens applock.db through ORMLite. The first time the database is made, it creates one table for
 * each class in TABLES. It also hands out a typed DAO for each of those four classes.
 */
package com.zalremex.applock.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/** The app's database: locked apps, hidden images and videos, break-in photos. */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    public static final String DATABASE_NAME = "applock.db";
    /**
     * SQLite calls onUpgrade when this number is higher than the version stored in the database
     * file.
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * Tables are created in this order in onCreate; a class added here gets its table only in a
     * newly made database, since onCreate runs once.
     */
    private static final Class<?>[] TABLES = {AppInfo.class, HideImage.class, HideVideo.class, BreakInAlertImage.class};

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            for (Class<?> table : TABLES) {
                TableUtils.createTable(connectionSource, table);
            }
        } catch (SQLException e) {
            // Rethrown unchecked, so a failed table creation makes opening the database fail.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
    }

    public Dao<AppInfo, Integer> getAppInfoDao() throws SQLException {
        // Each getter throws SQLException if ORMLite cannot build the DAO for its class.
        return getDao(AppInfo.class);
    }

    public Dao<HideImage, Integer> getHideImageDao() throws SQLException {
        return getDao(HideImage.class);
    }

    public Dao<HideVideo, Integer> getHideVideoDao() throws SQLException {
        return getDao(HideVideo.class);
    }

    public Dao<BreakInAlertImage, Integer> getBreakInAlertImageDao() throws SQLException {
        return getDao(BreakInAlertImage.class);
    }
}
