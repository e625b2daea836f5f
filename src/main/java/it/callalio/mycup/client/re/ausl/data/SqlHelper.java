package it.callalio.mycup.client.re.ausl.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import it.callalio.mycup.client.re.ausl.dao.CitizenDao;

public class SqlHelper extends SQLiteOpenHelper {

    //Log Tag for Database upgrade
    private static final String LOG_TAG = "SQL-HELPER";
    // Database Version. Must be incremented when the database schema is changed.
    private static final int DATABASE_VERSION = 2;
    private static final String DATABASE_NAME = "mycup.db";
    public static final String TABLE_NAME_CITIZENS = "citizens";
    public static final String TABLE_NAME_APPOINTMENTS = "appointments";
    private static final String CITIZENS_TABLE_CREATE =
            "CREATE TABLE " + TABLE_NAME_CITIZENS + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + CitizenDao.CITIZEN_COLUMN_CF + " TEXT NOT NULL, "
                    + CitizenDao.CITIZEN_COLUMN_TEAM_CARD_ID + " TEXT NOT NULL, "
                    + CitizenDao.CITIZEN_COLUMN_NICKNAME + " TEXT NOT NULL, "
                    + CitizenDao.CITIZEN_COLUMN_EMAIL + " TEXT, "
                    + CitizenDao.CITIZEN_COLUMN_PHONE + " TEXT, "
                    + CitizenDao.CITIZEN_COLUMN_DEFAULT + " INTEGER NOT NULL" + ");";
    private static final String APPOINTMENTS_TABLE_CREATE =
            "CREATE TABLE " + TABLE_NAME_APPOINTMENTS + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "status INTEGER NOT NULL, "
                    + "cf TEXT NOT NULL, "
                    + "team_card_id TEXT NOT NULL, "
                    + "nickname TEXT NOT NULL, "
                    + "ssn INTEGER NOT NULL, "
                    + "health_service_group_id TEXT, "
                    + "health_service_group_name TEXT, "
                    + "health_service_id TEXT NOT NULL, "
                    + "health_service_name TEXT NOT NULL, "
                    + "zone_id TEXT NOT NULL, "
                    + "zone_name TEXT NOT NULL, "
                    + "structure_id TEXT NOT NULL, "
                    + "structure_name TEXT NOT NULL, "
                    + "structure_address TEXT, "
                    + "structure_phone TEXT, "
                    + "structure_geolocation TEXT, "
                    + "prescription_sole TEXT, "
                    + "prescription_code TEXT, "
                    + "prescription_date INTEGER, "
                    + "prescription_doctor TEXT, "
                    + "priority TEXT, "
                    + "exemption_code TEXT, "
                    + "exemption TEXT, "
                    + "income_bracket TEXT, "
                    + "code TEXT NOT NULL, "
                    + "date INTEGER NOT NULL, "
                    + "amount INTEGER NOT NULL, "
                    + "fixed_amount INTEGER NOT NULL, "
                    + "notes TEXT, "
                    + "email TEXT, "
                    + "phone TEXT, "
                    + "pagonline TEXT "
                    + ");";

    public SqlHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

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

        if (oldVersion < 2) {
            //recreate the citizens table with the current schema, keeping existing rows
            String citizensOldTemporaryTable = TABLE_NAME_CITIZENS + "_old";
            //rename citizens
            db.execSQL("ALTER TABLE " + TABLE_NAME_CITIZENS + " RENAME TO " + citizensOldTemporaryTable);
            //create citizen table with new schema
            db.execSQL(CITIZENS_TABLE_CREATE);
            db.execSQL("INSERT INTO " + TABLE_NAME_CITIZENS + " (_id, cf, team_card_id, nickname, email, phone, def)" +
                    " SELECT _id, cf, team_card_id, nickname, email, '', def FROM " + citizensOldTemporaryTable);
            db.execSQL("DROP TABLE " + citizensOldTemporaryTable);

        }

        Log.w(LOG_TAG, "Database upgrade done");
    }
}
