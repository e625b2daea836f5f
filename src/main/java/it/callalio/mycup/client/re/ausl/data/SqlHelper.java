/*
 * Creates and migrates the local mycup.db database, which holds the citizens and appointments
 * tables. Column names come from the CitizenDao and AppointmentDao constants, so the DAOs and the
 * schema use one set of names. SQLiteOpenHelper calls onCreate when the database does not exist
 * yet. It calls onUpgrade when the stored version is below DATABASE_VERSION, passing both numbers.
 */
package it.callalio.mycup.client.re.ausl.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import it.callalio.mycup.client.re.ausl.dao.AppointmentDao;
import it.callalio.mycup.client.re.ausl.dao.CitizenDao;

public class SqlHelper extends SQLiteOpenHelper {

    //Log Tag for Database upgrade
    private static final String LOG_TAG = "SQL-HELPER";
    // Database Version. Must be incremented when the database schema is changed.
    private static final int DATABASE_VERSION = 2;
    private static final String DATABASE_NAME = "mycup.db";
    /**
     * Must equal CitizenDao.TABLE_NAME, because the DAO queries by its own constant while the
     * table is created under this one.
     */
    public static final String TABLE_NAME_CITIZENS = "citizens";
    public static final String TABLE_NAME_APPOINTMENTS = "appointments";
    /**
     * _id autoincrements, so each insert gets a new id. cf, team card id, nickname and def are NOT
     * NULL, so an insert with any of them null fails. email and phone may be null.
     */
    private static final String CITIZENS_TABLE_CREATE =
            "CREATE TABLE " + TABLE_NAME_CITIZENS + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + CitizenDao.CITIZEN_COLUMN_CF + " TEXT NOT NULL, "
                    + CitizenDao.CITIZEN_COLUMN_TEAM_CARD_ID + " TEXT NOT NULL, "
                    + CitizenDao.CITIZEN_COLUMN_NICKNAME + " TEXT NOT NULL, "
                    + CitizenDao.CITIZEN_COLUMN_EMAIL + " TEXT, "
                    + CitizenDao.CITIZEN_COLUMN_PHONE + " TEXT, "
                    + CitizenDao.CITIZEN_COLUMN_DEFAULT + " INTEGER NOT NULL" + ");";
    /**
     * Each appointment keeps its own copy of the citizen fields (cf, team card id, nickname), and
     * no column points to a citizens row. Deleting a citizen therefore leaves its appointments in
     * place.
     */
    private static final String APPOINTMENTS_TABLE_CREATE =
            "CREATE TABLE " + TABLE_NAME_APPOINTMENTS + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + AppointmentDao.APPOINTMENT_COLUMN_STATUS + " INTEGER NOT NULL, "
                    + AppointmentDao.APPOINTMENT_COLUMN_CF + " TEXT NOT NULL, "
                    + AppointmentDao.APPOINTMENT_COLUMN_TEAM_CARD_ID + " TEXT NOT NULL, "
                    + AppointmentDao.APPOINTMENT_COLUMN_NICKNAME + " TEXT NOT NULL, "
                    + AppointmentDao.APPOINTMENT_COLUMN_SSN + " INTEGER NOT NULL, "
                    + AppointmentDao.APPOINTMENT_COLUMN_HEALTH_SERVICE_GROUP_ID + " TEXT, "
                    + AppointmentDao.APPOINTMENT_COLUMN_HEALTH_SERVICE_GROUP_NAME + " TEXT, "
                    + AppointmentDao.APPOINTMENT_COLUMN_HEALTH_SERVICES_ID + " TEXT NOT NULL, "
                    + AppointmentDao.APPOINTMENT_COLUMN_HEALTH_SERVICES_NAME + " TEXT NOT NULL, "
                    + AppointmentDao.APPOINTMENT_COLUMN_ZONE_ID + " TEXT NOT NULL, "
                    + AppointmentDao.APPOINTMENT_COLUMN_ZONE_NAME + " TEXT NOT NULL, "
                    + AppointmentDao.APPOINTMENT_COLUMN_STRUCTURE_ID + " TEXT NOT NULL, "
                    + AppointmentDao.APPOINTMENT_COLUMN_STRUCTURE_NAME + " TEXT NOT NULL, "
                    + AppointmentDao.APPOINTMENT_COLUMN_STRUCTURE_ADDRESS + " TEXT, "
                    + AppointmentDao.APPOINTMENT_COLUMN_STRUCTURE_PHONE + " TEXT, "
                    + AppointmentDao.APPOINTMENT_COLUMN_STRUCTURE_GEOLOCATION + " TEXT, "
                    + AppointmentDao.APPOINTMENT_COLUMN_PRESCRIPTION_SOLE + " TEXT, "
                    + AppointmentDao.APPOINTMENT_COLUMN_PRESCRIPTION_CODE + " TEXT, "
                    + AppointmentDao.APPOINTMENT_COLUMN_PRESCRIPTION_DATE + " INTEGER, "
                    + AppointmentDao.APPOINTMENT_COLUMN_PRESCRIPTION_DOCTOR + " TEXT, "
                    + AppointmentDao.APPOINTMENT_COLUMN_PRIORITY + " TEXT, "
                    + AppointmentDao.APPOINTMENT_COLUMN_EXEMPTION_CODE + " TEXT, "
                    + AppointmentDao.APPOINTMENT_COLUMN_EXEMPTION + " TEXT, "
                    + AppointmentDao.APPOINTMENT_COLUMN_INCOME_BRACKET + " TEXT, "
                    + AppointmentDao.APPOINTMENT_COLUMN_CODE + " TEXT NOT NULL, "
                    + AppointmentDao.APPOINTMENT_COLUMN_DATE + " INTEGER NOT NULL, "
                    + AppointmentDao.APPOINTMENT_COLUMN_AMOUNT + " INTEGER NOT NULL, "
                    + AppointmentDao.APPOINTMENT_COLUMN_FIXED_AMOUNT + " INTEGER NOT NULL, "
                    + AppointmentDao.APPOINTMENT_COLUMN_NOTES + " TEXT, "
                    + AppointmentDao.APPOINTMENT_COLUMN_EMAIL + " TEXT, "
                    + AppointmentDao.APPOINTMENT_COLUMN_PHONE + " TEXT, "
                    + AppointmentDao.APPOINTMENT_COLUMN_PAYMENY_CODE + " TEXT "
                    + ");";

    /**
     * Passes a null cursor factory, so the default cursors are used. SQLiteOpenHelper opens the
     * database only when it is first requested.
     */
    public SqlHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs only for a new database and creates both tables at the current schema, so a fresh
     * install never goes through onUpgrade.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(CITIZENS_TABLE_CREATE);
        sqLiteDatabase.execSQL(APPOINTMENTS_TABLE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(LOG_TAG,
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + "...");

        // Only databases older than version 2 run this block. For example, an upgrade from 1 to 2
        // runs it, while one from 2 to a later version skips it and changes nothing. The old table
        // is renamed before the new one is created, because both cannot have the same name.
        if (oldVersion < 2) {
            //recreate the citizens table with the current schema, keeping existing rows
            String citizensOldTemporaryTable = TABLE_NAME_CITIZENS + "_old";
            //rename citizens
            db.execSQL("ALTER TABLE " + TABLE_NAME_CITIZENS + " RENAME TO " + citizensOldTemporaryTable);
            //create citizen table with new schema
            db.execSQL(CITIZENS_TABLE_CREATE);
            // Copies every old row with its _id unchanged, so each row keeps its id. phone is set
            // to an empty string for every row and is not read from the old table. The old table
            // must still have the other six listed columns, or this statement fails.
            db.execSQL("INSERT INTO " + TABLE_NAME_CITIZENS + " (_id, cf, team_card_id, nickname, email, phone, def)" +
                    " SELECT _id, cf, team_card_id, nickname, email, '', def FROM " + citizensOldTemporaryTable);
            // Dropped only after the copy, because it is the source of the rows.
            db.execSQL("DROP TABLE " + citizensOldTemporaryTable);

        }

        Log.w(LOG_TAG, "Database upgrade done");
    }
}
