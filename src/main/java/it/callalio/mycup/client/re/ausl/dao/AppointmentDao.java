/*
 * Maps Appointment objects to and from rows of the SQLite appointments table and runs the queries,
 * updates and deletions on it. Writes go through toContentValues, which flattens an appointment's
 * list of health services into two joined text columns; reads go through fillInstance, which
 * rebuilds that list by splitting, and toModels, which walks and closes a cursor. Queries for
 * screens come back as ModelDaoLoader instances carrying the table name and SELECT_LIST, while a
 * lookup by code runs at once. Deleting an appointment also removes its print file from external
 * storage, and bulk deletion per citizen runs on a separate thread.
 */
package it.callalio.mycup.client.re.ausl.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.support.v4.content.Loader;

import it.callalio.mycup.client.re.ausl.loader.ModelLoader;
import it.callalio.mycup.client.re.ausl.model.Appointment;
import it.callalio.mycup.client.re.ausl.util.CommonUtil;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Keeps no database of its own; every method takes the database from the caller.
 */
public class AppointmentDao {

    public static final String TABLE_NAME = "appointments";

    /**
     * Holds an int status code; updateExpiredStatus and updateStatus change it without rewriting
     * the rest of the row.
     */
    public static final String APPOINTMENT_COLUMN_STATUS = "status";

    public static final String APPOINTMENT_COLUMN_CF = "cf";
    public static final String APPOINTMENT_COLUMN_TEAM_CARD_ID = "team_card_id";
    public static final String APPOINTMENT_COLUMN_NICKNAME = "nickname";
    /**
     * Written from a boolean and read back as true when the stored integer is above zero.
     */
    public static final String APPOINTMENT_COLUMN_SSN = "ssn";

    public static final String APPOINTMENT_COLUMN_HEALTH_SERVICE_GROUP_ID = "health_service_group_id";
    public static final String APPOINTMENT_COLUMN_HEALTH_SERVICE_GROUP_NAME = "health_service_group_name";
    public static final String APPOINTMENT_COLUMN_PRESCRIPTION_SOLE = "prescription_sole";
    public static final String APPOINTMENT_COLUMN_PRESCRIPTION_CODE = "prescription_code";
    /**
     * Epoch milliseconds, or null when the appointment has no prescription date.
     */
    public static final String APPOINTMENT_COLUMN_PRESCRIPTION_DATE = "prescription_date";
    public static final String APPOINTMENT_COLUMN_PRESCRIPTION_DOCTOR = "prescription_doctor";
    public static final String APPOINTMENT_COLUMN_PRIORITY = "priority";
    public static final String APPOINTMENT_COLUMN_EXEMPTION_CODE = "exemption_code";
    public static final String APPOINTMENT_COLUMN_EXEMPTION = "exemption";
    public static final String APPOINTMENT_COLUMN_INCOME_BRACKET = "income_bracket";
    /**
     * This and the names column hold the health services joined by the separator pattern defined
     * below, in matching order.
     */
    public static final String APPOINTMENT_COLUMN_HEALTH_SERVICES_ID = "health_service_id";
    public static final String APPOINTMENT_COLUMN_HEALTH_SERVICES_NAME = "health_service_name";

    public static final String APPOINTMENT_COLUMN_ZONE_ID = "zone_id";
    public static final String APPOINTMENT_COLUMN_ZONE_NAME = "zone_name";
    public static final String APPOINTMENT_COLUMN_STRUCTURE_ID = "structure_id";
    public static final String APPOINTMENT_COLUMN_STRUCTURE_NAME = "structure_name";
    public static final String APPOINTMENT_COLUMN_STRUCTURE_ADDRESS = "structure_address";
    public static final String APPOINTMENT_COLUMN_STRUCTURE_PHONE = "structure_phone";
    public static final String APPOINTMENT_COLUMN_STRUCTURE_GEOLOCATION = "structure_geolocation";

    public static final String APPOINTMENT_COLUMN_CODE = "code";
    /**
     * Epoch milliseconds; updateExpiredStatus compares it with the current time and
     * ORDER_BY_CLAUSE sorts on it.
     */
    public static final String APPOINTMENT_COLUMN_DATE = "date";
    public static final String APPOINTMENT_COLUMN_AMOUNT = "amount";
    public static final String APPOINTMENT_COLUMN_FIXED_AMOUNT = "fixed_amount";

    public static final String APPOINTMENT_COLUMN_NOTES = "notes";

    public static final String APPOINTMENT_COLUMN_EMAIL = "email";
    public static final String APPOINTMENT_COLUMN_PHONE = "phone";

    /**
     * Holds the appointment's payment code under the column name pagonline.
     */
    public static final String APPOINTMENT_COLUMN_PAYMENY_CODE = "pagonline";

    /**
     * Because dates are stored as milliseconds, ascending order puts the earliest appointment
     * first.
     */
    public static final String ORDER_BY_CLAUSE = APPOINTMENT_COLUMN_DATE + " ASC";

    /**
     * Columns read by findByCode and returned by ModelDaoLoader; fillInstance looks each one up by
     * name, so their order is free but leaving one out makes it throw.
     */
    public static final String[] SELECT_LIST = new String[] {
            BaseColumns._ID,
            APPOINTMENT_COLUMN_STATUS,
            APPOINTMENT_COLUMN_CF,
            APPOINTMENT_COLUMN_TEAM_CARD_ID,
            APPOINTMENT_COLUMN_NICKNAME,
            APPOINTMENT_COLUMN_SSN,
            APPOINTMENT_COLUMN_HEALTH_SERVICE_GROUP_ID,
            APPOINTMENT_COLUMN_HEALTH_SERVICE_GROUP_NAME,
            APPOINTMENT_COLUMN_PRESCRIPTION_CODE,
            APPOINTMENT_COLUMN_PRESCRIPTION_SOLE,
            APPOINTMENT_COLUMN_PRESCRIPTION_DATE,
            APPOINTMENT_COLUMN_PRESCRIPTION_DOCTOR,
            APPOINTMENT_COLUMN_PRIORITY,
            APPOINTMENT_COLUMN_EXEMPTION_CODE,
            APPOINTMENT_COLUMN_EXEMPTION,
            APPOINTMENT_COLUMN_INCOME_BRACKET,
            APPOINTMENT_COLUMN_HEALTH_SERVICES_ID,
            APPOINTMENT_COLUMN_HEALTH_SERVICES_NAME,
            APPOINTMENT_COLUMN_ZONE_ID,
            APPOINTMENT_COLUMN_ZONE_NAME,
            APPOINTMENT_COLUMN_STRUCTURE_ID,
            APPOINTMENT_COLUMN_STRUCTURE_NAME,
            APPOINTMENT_COLUMN_STRUCTURE_ADDRESS,
            APPOINTMENT_COLUMN_STRUCTURE_PHONE,
            APPOINTMENT_COLUMN_STRUCTURE_GEOLOCATION,
            APPOINTMENT_COLUMN_CODE,
            APPOINTMENT_COLUMN_DATE,
            APPOINTMENT_COLUMN_AMOUNT,
            APPOINTMENT_COLUMN_FIXED_AMOUNT,
            APPOINTMENT_COLUMN_NOTES,
            APPOINTMENT_COLUMN_EMAIL,
            APPOINTMENT_COLUMN_PHONE,
            APPOINTMENT_COLUMN_PAYMENY_CODE
    };

    private static AppointmentDao singleton;

    protected AppointmentDao() {
    }

    /**
     * Created on the first call and returned on every later call; the protected constructor lets
     * only this class, its package and subclasses build other instances.
     */
    public static AppointmentDao getInstance() {
        if(singleton == null)
            singleton = new AppointmentDao();
        return singleton;
    }

    /**
     * Packs every query part into a ModelDaoLoader; nothing is read here, and the table and
     * columns come from the loader itself.
     */
    public Loader<Cursor> find(Context context, SQLiteDatabase db, boolean distinct,
                               String selection, String[] selectionArgs, String orderBy,
                               String groupBy, String having, String limit) {
        return new ModelDaoLoader(context, db, distinct, selection, selectionArgs, orderBy, groupBy, having, limit);
    }

    /**
     * For example, key 42 becomes the selection _id = ? with the argument "42".
     */
    public Loader<Cursor> findByPrimaryKey(Context context, SQLiteDatabase db, long primaryKey) {
        String where = BaseColumns._ID + " = ?";
        return find(context, db, false,
                where, new String[] { String.valueOf(primaryKey) }, null, null, null, null);
    }

    public Appointment findByCode(Context context, SQLiteDatabase db, String code) {
        String where = APPOINTMENT_COLUMN_CODE + " = ?";
        // The limit "1" makes SQLite return at most one row even if several rows share the code.
        Cursor cursor = db.query(false, TABLE_NAME, SELECT_LIST, where, new String[]{code}, null, null, null, "1");
        if(cursor != null) {
            // toModels closes the cursor, so no separate close is needed here.
            List<Appointment> appointments = toModels(cursor);
            if(appointments.size() > 0)
                return appointments.get(0);
        }
        // Reached when no row has the code.
        return null;
    }

    public void insert(SQLiteDatabase db, Appointment bean) throws SQLException {
        // insertOrThrow returns the new row id, copied into the bean so later update and delete
        // calls can find the row.
        long primaryKey = db.insertOrThrow(TABLE_NAME, null, toContentValues(bean));
        bean.setId(primaryKey);
    }

    public void update(SQLiteDatabase db, Appointment bean) {
        // Rewrites every column from the bean for the row whose _id equals bean.getId(); an id
        // with no row changes nothing.
        db.update(TABLE_NAME, toContentValues(bean),
                BaseColumns._ID + " = ?", new String[] { String.valueOf(bean.getId()) });
    }

    // Appointments still in status 0 whose date is past are moved to status 1
    public void updateExpiredStatus(SQLiteDatabase db) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(APPOINTMENT_COLUMN_STATUS, Appointment.APPOINTMENT_EXPIRED);
        // The cutoff is the current time in milliseconds, the same unit the date column is written
        // in, so an appointment becomes a match as soon as its moment has passed.
        db.update(TABLE_NAME, contentValues,
                APPOINTMENT_COLUMN_STATUS + " = ? AND " + APPOINTMENT_COLUMN_DATE + " < ?" ,
                new String[]{String.valueOf(Appointment.APPOINTMENT_COMING),String.valueOf(new Date().getTime())});
    }

    public void updateStatus(SQLiteDatabase db, long idAppointment, int status) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(APPOINTMENT_COLUMN_STATUS, status);
        // Touches only the status column, leaving the rest of the row as stored.
        db.update(TABLE_NAME, contentValues,
                BaseColumns._ID + " = ?", new String[] { String.valueOf(idAppointment) });
    }

    public void delete(SQLiteDatabase db, Appointment bean, Context context) {
        // The row is removed first; the print file is then deleted only when external storage is
        // available, and otherwise stays on disk.
        db.delete(TABLE_NAME, BaseColumns._ID + " = ?",
                new String[] { String.valueOf(bean.getId()) });
        if(CommonUtil.isExternalStorageAvailable(context)) {
            // The file is located from the appointment code, so the bean needs its code as well as
            // its id.
            File printFile = CommonUtil.getAppointmentModulePrintFile(bean.getCode(), context);
            printFile.delete();
        }
    }

    public void deleteByCitizen(SQLiteDatabase db, String cf, int status, boolean equals, Context context) {
        // Returns at once; matching rows are deleted on a new thread, so callers cannot count on
        // them being gone when this returns. With equals true the rows of that status are deleted,
        // with false every other status of the citizen is.
        new AppointmentDeleterByCitizen(db, cf, status, equals, context).start();
    }

    public ArrayList<Appointment> toModels(Cursor cursor) {
        ArrayList<Appointment> beanList = new ArrayList<Appointment>();
        // On an empty cursor moveToFirst leaves it past the last row, so the loop never runs and
        // an empty list comes back.
        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {
            Appointment bean = fillInstance(cursor);
            beanList.add(bean);
            cursor.moveToNext();
        }
        // The cursor is closed here; callers must not read from it afterwards.
        cursor.close();
        return beanList;
    }

    private ContentValues toContentValues(Appointment bean) {
        ContentValues values = new ContentValues();

        values.put(APPOINTMENT_COLUMN_STATUS, bean.getStatus());

        values.put(APPOINTMENT_COLUMN_CF, bean.getCf());
        values.put(APPOINTMENT_COLUMN_TEAM_CARD_ID, bean.getTeamCardId());
        values.put(APPOINTMENT_COLUMN_NICKNAME, bean.getNickname());
        // A boolean goes in; fillInstance reads it back as an integer greater than zero.
        values.put(APPOINTMENT_COLUMN_SSN, bean.isSsnAccess());

        values.put(APPOINTMENT_COLUMN_HEALTH_SERVICE_GROUP_ID, bean.getHealthServiceGroupId());
        values.put(APPOINTMENT_COLUMN_HEALTH_SERVICE_GROUP_NAME, bean.getHealthServiceGroupName());
        values.put(APPOINTMENT_COLUMN_PRESCRIPTION_SOLE, bean.getPrescriptionSole());
        values.put(APPOINTMENT_COLUMN_PRESCRIPTION_CODE, bean.getPrescriptionCode());
        // A null date is stored as SQL NULL so fillInstance can restore it as null.
        values.put(APPOINTMENT_COLUMN_PRESCRIPTION_DATE, bean.getPrescriptionDate() == null ? null : bean.getPrescriptionDate().getTime());
        values.put(APPOINTMENT_COLUMN_PRESCRIPTION_DOCTOR, bean.getPrescriptionDoctor());
        values.put(APPOINTMENT_COLUMN_PRIORITY, bean.getPriority());
        values.put(APPOINTMENT_COLUMN_EXEMPTION_CODE, bean.getExemptionCode());
        values.put(APPOINTMENT_COLUMN_EXEMPTION, bean.getExemption());
        values.put(APPOINTMENT_COLUMN_INCOME_BRACKET, bean.getIncomeBracket());

        // Ids and names are joined separately; e.g. services (A, X) and (B, Y) give "A<-#->B" and
        // "X<-#->Y", and an appointment with no services stores two empty strings.
        StringBuilder healthServiceId = new StringBuilder();
        StringBuilder healthServiceName = new StringBuilder();
        for(Appointment.HealthService healthService : bean.getHealthServices()) {
            // The separator goes before every item but the first, so n services produce n - 1
            // separators; appending the Pattern writes its toString, which is the pattern source.
            if(healthServiceId.length() > 0)
                healthServiceId.append(MULTIPLE_FIELD_SEPARATOR_PATTERN);
            healthServiceId.append(healthService.getId());
            if(healthServiceName.length() > 0)
                healthServiceName.append(MULTIPLE_FIELD_SEPARATOR_PATTERN);
            healthServiceName.append(healthService.getName());
        }
        values.put(APPOINTMENT_COLUMN_HEALTH_SERVICES_ID, healthServiceId.toString());
        values.put(APPOINTMENT_COLUMN_HEALTH_SERVICES_NAME, healthServiceName.toString());

        values.put(APPOINTMENT_COLUMN_ZONE_ID, bean.getZoneId());
        values.put(APPOINTMENT_COLUMN_ZONE_NAME, bean.getZoneName());

        values.put(APPOINTMENT_COLUMN_STRUCTURE_ID, bean.getStructureId());
        values.put(APPOINTMENT_COLUMN_STRUCTURE_NAME, bean.getStructureName());
        values.put(APPOINTMENT_COLUMN_STRUCTURE_ADDRESS, bean.getStructureAddress());
        values.put(APPOINTMENT_COLUMN_STRUCTURE_PHONE, bean.getStructurePhone());
        values.put(APPOINTMENT_COLUMN_STRUCTURE_GEOLOCATION, bean.getStructureGeolocation());

        values.put(APPOINTMENT_COLUMN_CODE, bean.getCode());
        // Unlike the prescription date this one is not checked for null, so it must be set before
        // insert or update.
        values.put(APPOINTMENT_COLUMN_DATE, bean.getDate().getTime());
        values.put(APPOINTMENT_COLUMN_AMOUNT, bean.getAmount());
        values.put(APPOINTMENT_COLUMN_FIXED_AMOUNT, bean.getFixedAmount());

        values.put(APPOINTMENT_COLUMN_NOTES, bean.getNotes());

        values.put(APPOINTMENT_COLUMN_EMAIL, bean.getEmail());
        values.put(APPOINTMENT_COLUMN_PHONE, bean.getPhone());

        values.put(APPOINTMENT_COLUMN_PAYMENY_CODE, bean.getPaymentCode());

        return values;
    }

    public Appointment fillInstance(Cursor cursor) {
        Appointment bean = new Appointment();
        // Every column is looked up by name with getColumnIndexOrThrow, so the cursor must contain
        // all SELECT_LIST columns or an IllegalArgumentException is thrown.
        bean.setId(cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID)));
        bean.setStatus(cursor.getInt(cursor.getColumnIndexOrThrow(APPOINTMENT_COLUMN_STATUS)));

        bean.setCf(cursor.getString(cursor.getColumnIndexOrThrow(APPOINTMENT_COLUMN_CF)));
        bean.setTeamCardId(cursor.getString(cursor.getColumnIndexOrThrow(APPOINTMENT_COLUMN_TEAM_CARD_ID)));
        bean.setNickname(cursor.getString(cursor.getColumnIndexOrThrow(APPOINTMENT_COLUMN_NICKNAME)));
        bean.setSsnAccess(cursor.getInt(cursor.getColumnIndexOrThrow(APPOINTMENT_COLUMN_SSN)) > 0);

        bean.setHealthServiceGroupId(cursor.getString(cursor.getColumnIndexOrThrow(APPOINTMENT_COLUMN_HEALTH_SERVICE_GROUP_ID)));
        bean.setHealthServiceGroupName(cursor.getString(cursor.getColumnIndexOrThrow(APPOINTMENT_COLUMN_HEALTH_SERVICE_GROUP_NAME)));
        bean.setPrescriptionSole(cursor.getString(cursor.getColumnIndexOrThrow(APPOINTMENT_COLUMN_PRESCRIPTION_SOLE)));
        bean.setPrescriptionCode(cursor.getString(cursor.getColumnIndexOrThrow(APPOINTMENT_COLUMN_PRESCRIPTION_CODE)));
        // A NULL column becomes a null date rather than the epoch.
        bean.setPrescriptionDate(cursor.isNull(cursor.getColumnIndexOrThrow(APPOINTMENT_COLUMN_PRESCRIPTION_DATE)) ? null : new Date(cursor.getLong(cursor.getColumnIndexOrThrow(APPOINTMENT_COLUMN_PRESCRIPTION_DATE))));
        bean.setPrescriptionDoctor(cursor.getString(cursor.getColumnIndexOrThrow(APPOINTMENT_COLUMN_PRESCRIPTION_DOCTOR)));
        bean.setPriority(cursor.getString(cursor.getColumnIndexOrThrow(APPOINTMENT_COLUMN_PRIORITY)));
        bean.setExemptionCode(cursor.getString(cursor.getColumnIndexOrThrow(APPOINTMENT_COLUMN_EXEMPTION_CODE)));
        bean.setExemption(cursor.getString(cursor.getColumnIndexOrThrow(APPOINTMENT_COLUMN_EXEMPTION)));
        bean.setIncomeBracket(cursor.getString(cursor.getColumnIndexOrThrow(APPOINTMENT_COLUMN_INCOME_BRACKET)));

        String healthServiceIdStr = cursor.getString(cursor.getColumnIndexOrThrow(APPOINTMENT_COLUMN_HEALTH_SERVICES_ID));
        String healthServiceNameStr = cursor.getString(cursor.getColumnIndexOrThrow(APPOINTMENT_COLUMN_HEALTH_SERVICES_NAME));
        // Both strings are split and then paired by index, id i with name i; "A<-#->B" and
        // "X<-#->Y" rebuild the two services written by toContentValues.
        String healthServiceId[] = splitMultipleField(healthServiceIdStr);
        String healthServiceName[] = splitMultipleField(healthServiceNameStr);
        // The loop follows the number of ids.
        for(int i=0; i<healthServiceId.length; i++)
            bean.getHealthServices().add(new Appointment.HealthService(healthServiceId[i], healthServiceName[i]));

        bean.setZoneId(cursor.getString(cursor.getColumnIndexOrThrow(APPOINTMENT_COLUMN_ZONE_ID)));
        bean.setZoneName(cursor.getString(cursor.getColumnIndexOrThrow(APPOINTMENT_COLUMN_ZONE_NAME)));

        bean.setStructureId(cursor.getString(cursor.getColumnIndexOrThrow(APPOINTMENT_COLUMN_STRUCTURE_ID)));
        bean.setStructureName(cursor.getString(cursor.getColumnIndexOrThrow(APPOINTMENT_COLUMN_STRUCTURE_NAME)));
        bean.setStructureAddress(cursor.getString(cursor.getColumnIndexOrThrow(APPOINTMENT_COLUMN_STRUCTURE_ADDRESS)));
        bean.setStructurePhone(cursor.getString(cursor.getColumnIndexOrThrow(APPOINTMENT_COLUMN_STRUCTURE_PHONE)));
        bean.setStructureGeolocation(cursor.getString(cursor.getColumnIndexOrThrow(APPOINTMENT_COLUMN_STRUCTURE_GEOLOCATION)));

        bean.setCode(cursor.getString(cursor.getColumnIndexOrThrow(APPOINTMENT_COLUMN_CODE)));
        // Read as milliseconds, the inverse of the getTime value written in toContentValues.
        bean.setDate(new Date(cursor.getLong(cursor.getColumnIndexOrThrow(APPOINTMENT_COLUMN_DATE))));
        bean.setAmount(cursor.getInt(cursor.getColumnIndexOrThrow(APPOINTMENT_COLUMN_AMOUNT)));
        bean.setFixedAmount(cursor.getInt(cursor.getColumnIndexOrThrow(APPOINTMENT_COLUMN_FIXED_AMOUNT)));

        bean.setNotes(cursor.getString(cursor.getColumnIndexOrThrow(APPOINTMENT_COLUMN_NOTES)));

        bean.setEmail(cursor.getString(cursor.getColumnIndexOrThrow(APPOINTMENT_COLUMN_EMAIL)));
        bean.setPhone(cursor.getString(cursor.getColumnIndexOrThrow(APPOINTMENT_COLUMN_PHONE)));

        bean.setPaymentCode(cursor.getString(cursor.getColumnIndexOrThrow(APPOINTMENT_COLUMN_PAYMENY_CODE)));

        return bean;
    }

    /**
     * Also serves as the joining text in toContentValues, through its toString.
     */
    private static final Pattern MULTIPLE_FIELD_SEPARATOR_PATTERN = Pattern.compile("<-#->");

    /**
     * An empty string yields no items, where Pattern.split alone would return one empty item. The
     * -1 limit keeps trailing empty items, so "A<-#->" gives ["A", ""] and ids and names keep
     * equal counts even when a value is empty.
     */
    public String[] splitMultipleField(String value) {
        return value.isEmpty() ? new String[0] : MULTIPLE_FIELD_SEPARATOR_PATTERN.split(value, -1);
    }

    /**
     * Deletes a citizen's appointments on its own thread, going through the outer delete so each
     * row's print file is removed too.
     */
    private class AppointmentDeleterByCitizen extends Thread {

        private SQLiteDatabase db;
        private Context context;
        private String cf;
        private int status;
        private boolean equals;

        public AppointmentDeleterByCitizen(SQLiteDatabase db, String cf, int status, boolean equals, Context context) {
            this.db = db;
            this.context = context;
            this.cf = cf;
            this.status = status;
            this.equals = equals;
        }

        @Override
        public void run() {
            Cursor deletingItemsCursor;
            List<Appointment> deletingItemsList;
            // Selects all columns of the citizen's rows whose status equals the given one, or
            // differs from it when equals is false; e.g. status 1 with equals false picks every
            // status but 1.
            deletingItemsCursor = db.query(TABLE_NAME, null,
                    APPOINTMENT_COLUMN_CF + " = ? AND " + APPOINTMENT_COLUMN_STATUS + (equals ? " = ?" : " <> ?"),
                    new String[]{cf, String.valueOf(status)}, null, null, null);
            // Whole rows are loaded first because delete needs each appointment's id and code;
            // toModels closes the cursor before any row is deleted.
            deletingItemsList = AppointmentDao.this.toModels(deletingItemsCursor);
            for(Appointment appointment : deletingItemsList)
                AppointmentDao.this.delete(db, appointment, context);
        }
    }

    /**
     * Supplies the table name and column list to the ModelLoader base, which gets the rest of the
     * query from find.
     */
    public static class ModelDaoLoader extends ModelLoader<Appointment> {

        public ModelDaoLoader(Context context, SQLiteDatabase db, boolean distinct,
                              String selection, String[] selectionArgs, String orderBy,
                              String groupBy, String having, String limit) {
            super(context, db, distinct, selection, selectionArgs, orderBy, groupBy, having, limit);
        }

        @Override
        public String getModelTable() {
            return TABLE_NAME;
        }

        @Override
        public String[] getModelColumns() {
            return SELECT_LIST;
        }
    }
}
