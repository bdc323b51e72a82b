/*
 * Defines the app's SQLite database, "BACA.sqlite", at schema version 12 on top of StdDatabase,
 * with eight entity classes as tables. onUpgrade runs the base upgrade and then applies migration
 * steps 2 to 12. Each step is a separate "oldVersion < N" check rather than an else-if, so
 * upgrading from version 1 runs all eleven steps in ascending order, while upgrading from 11 runs
 * only step 12. A new schema change needs a higher DB_VERSION and a new step appended at the end.
 */
package com.ralrevio.boltcompanion.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;

import app.cloud.CloudParticipantDao;
import app.cloud.CloudPoi;
import app.cloud.CloudWorkoutDao;
import app.cloud.CloudWorkoutUploadDao;
import app.cloud.DaySummaryDao;
import app.cloud.RouteDao;
import app.config2.StdDatabase;
import app.fit.session.StdPeriodDao;
import app.log.Log2;
import com.j256.ormlite.support.ConnectionSource;
import com.ralrevio.support.share.ShareSite;
import com.ralrevio.support.share.ShareSiteDataStore;
import segments.StdSegmentDao;

import java.util.ArrayList;
import java.util.Collection;

public class WorkoutDatabase extends StdDatabase {

    //////////////////////////////////////////////////////////////////////////////////////
    // CONSTANTS
    //////////////////////////////////////////////////////////////////////////////////////

    private static final int DB_VERSION = 12;

    @NonNull private static final String LOG_TAG = "BCDatabase";

    //////////////////////////////////////////////////////////////////////////////////////
    // CONSTRUCTORS
    //////////////////////////////////////////////////////////////////////////////////////

    public WorkoutDatabase(@NonNull Context context) {
        // DB_VERSION is passed here and is compared with the stored version to decide whether
        // onUpgrade runs.
        super(context, "BACA.sqlite", null, DB_VERSION);
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // IMPL
    //////////////////////////////////////////////////////////////////////////////////////

    @NonNull
    @Override
    protected String getLogTag() {
        return LOG_TAG;
    }

    @NonNull
    @Override
    protected Collection<Class<?>> getEntityClasses() {
        // Every class that onUpgrade creates with createTable also appears in this list.
        Collection<Class<?>> tables = new ArrayList<>();
        tables.add(StdPeriodDao.class);
        tables.add(CloudWorkoutDao.class);
        tables.add(CloudParticipantDao.class);
        tables.add(CloudPoi.class);
        tables.add(RouteDao.class);
        tables.add(CloudWorkoutUploadDao.class);
        tables.add(DaySummaryDao.class);
        tables.add(StdSegmentDao.class);
        return tables;
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // The base upgrade runs first, then this class's version steps.
        super.onUpgrade(database, connectionSource, oldVersion, newVersion);

        if (oldVersion < 2) {
            Log2.warn(LOG_TAG, "onUpgrade-2 adding StdPeriodDao.lastUpdateTimeMs");
            // Raw SQL is used because this step only adds a column to an existing table.
            database.execSQL("ALTER TABLE StdPeriodDao ADD COLUMN `lastUpdateTimeMs` INTEGER;");
        } if (oldVersion < 3) {
            Log2.warn(LOG_TAG, "onUpgrade-3 deleting non FIT share sites");
            ShareSiteDataStore sdm = new ShareSiteDataStore(getContext());
            // Removes stored share-site data for four site codes. Two are given as literals and
            // two through ShareSite constants.
            sdm.clearSite(1);
            sdm.clearSite(ShareSite.MYFITNESSPAL.getCode());
            sdm.clearSite(5);
            sdm.clearSite(ShareSite.RUNKEEPER.getCode());
        } if (oldVersion < 4) {
            Log2.warn(LOG_TAG, "onUpgrade-4 updateStdPeriodDaoDeleted");
            // This step, step 5, step 8 and step 10 rewrite existing rows through helpers that are
            // given the raw database.
            updateDeletedFlag(database);
        } if (oldVersion < 5) {
            Log2.warn(LOG_TAG, "onUpgrade-5 updateCloudSync");
            updateCloudSync(database);
        } if (oldVersion < 6) {
            Log2.warn(LOG_TAG, "onUpgrade-6 CloudPoiDao");
            createTable(CloudPoi.class);
        } if (oldVersion < 7) {
            Log2.warn(LOG_TAG, "onUpgrade-7 CloudRouteDao");
            createTable(RouteDao.class);
        } if (oldVersion < 8) {
            Log2.warn(LOG_TAG, "onUpgrade-8 updateStdPeriodSessionIndex");
            upgradeSessionIndex(database);
        } if (oldVersion < 9) {
            Log2.warn(LOG_TAG, "onUpgrade-9 CloudWorkoutUploadDao");
            createTable(CloudWorkoutUploadDao.class);
        } if (oldVersion < 10) {
            Log2.warn(LOG_TAG, "onUpgrade-10 updateStdPeriodElemntHasSummaryCloudId");
            upgradeElemntHasSummaryCloudId(database);
        } if (oldVersion < 11) {
            Log2.warn(LOG_TAG, "onUpgrade-11 CloudWorkoutUploadDao");
            createTable(DaySummaryDao.class);
        } if (oldVersion < 12) {
            Log2.warn(LOG_TAG, "onUpgrade-12 StdSegmentDao");
            createTable(StdSegmentDao.class);
        }
    }
}
