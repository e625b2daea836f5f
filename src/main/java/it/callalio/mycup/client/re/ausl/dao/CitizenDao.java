/*
 * Maps Citizen objects to rows of the citizens SQLite table and back, through one shared instance.
 * Reads go either through a Loader built by the nested ModelDaoLoader, which gets the query parts
 * plus this table and column list, or straight through db.query in findConflictingCitizen. That
 * cursor is turned into Citizen objects by toModels, which uses fillInstance for each row. Writes
 * go through toContentValues. When the written citizen is default, insert and update also clear
 * def on every other row, so after such a write only that row is default. Callers pass in the open
 * SQLiteDatabase, and this class keeps none of its own.
 */
package it.callalio.mycup.client.re.ausl.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.support.v4.content.Loader;

import it.callalio.mycup.client.re.ausl.loader.ModelLoader;
import it.callalio.mycup.client.re.ausl.model.Citizen;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class CitizenDao {

    public static final String TABLE_NAME = "citizens";

    public static final String CITIZEN_COLUMN_CF = "cf";
    public static final String CITIZEN_COLUMN_TEAM_CARD_ID = "team_card_id";
    public static final String CITIZEN_COLUMN_NICKNAME = "nickname";
    public static final String CITIZEN_COLUMN_EMAIL = "email";
    public static final String CITIZEN_COLUMN_PHONE = "phone";
    public static final String CITIZEN_COLUMN_DEFAULT = "def";

    /**
     * Column list used for every query. fillInstance looks columns up by name, so their order here
     * does not matter, but every column it reads must be in this list.
     */
    public static final String[] SELECT_LIST = {BaseColumns._ID,
            CITIZEN_COLUMN_CF,
            CITIZEN_COLUMN_TEAM_CARD_ID,
            CITIZEN_COLUMN_NICKNAME,
            CITIZEN_COLUMN_EMAIL,
            CITIZEN_COLUMN_PHONE,
            CITIZEN_COLUMN_DEFAULT};

    // Example ORDER BY SQL clause
    public static final String ORDER_BY_CLAUSE = CITIZEN_COLUMN_NICKNAME + " ASC";

    /**
     * Created on the first getInstance call and reused after that. The constructor is protected,
     * so code outside this package and its subclasses goes through getInstance.
     */
    private static CitizenDao singleton = null;

    protected CitizenDao() {
    }

    public static CitizenDao getInstance() {
        if (singleton == null) {
            singleton = new CitizenDao();
        }
        return singleton;
    }

    /**
     * Nothing is queried here. All arguments go unchanged to a new ModelDaoLoader, so the query
     * runs whenever that loader loads.
     */
    public Loader<Cursor> find(
            Context context, SQLiteDatabase db, boolean distinct,
            String selection, String[] selectionArgs, String orderBy,
            String groupBy, String having, String limit) {
        return new CitizenDao.ModelDaoLoader(context, db, distinct,
                selection, selectionArgs, orderBy, groupBy, having, limit);
    }

    /**
     * Selects by _id with a bound argument, with no ordering, grouping or limit. For example, id 7
     * becomes the selection "_id = ?" with argument "7".
     */
    public Loader<Cursor> findByPrimaryKey(Context context, SQLiteDatabase db, long id) {
        String whereClause = BaseColumns._ID + " = ?";
        String[] whereArgs = new String[]{
                String.valueOf(id)
        };
        return find(context, db, false, whereClause, whereArgs,
                null, null, null, null);
    }

    /**
     * Looks for another row that shares filter's nickname, cf or team card id. The row whose _id
     * equals filter's id is left out, so a citizen being edited does not conflict with itself. For
     * a filter with id 5 and nickname "casa", row 8 with nickname "casa" matches but row 5 does
     * not. Because the limit is "1", the list holds at most one citizen, and an empty list means
     * no conflict.
     */
    public List<Citizen> findConflictingCitizen(Context context, SQLiteDatabase db, Citizen filter) {
        String whereClause = "("
                + CITIZEN_COLUMN_NICKNAME
                + " = ?"
                + " OR "
                + CITIZEN_COLUMN_CF
                + " = ?"
                + " OR "
                + CITIZEN_COLUMN_TEAM_CARD_ID
                + " = ?"
                + ") AND "
                + BaseColumns._ID
                + " <> ?";
        String[] whereArgs = {filter.getNickname(), filter.getCf(), filter.getTeamCardId(), String.valueOf(filter.getId())};
        List<Citizen> citizens = new ArrayList<Citizen>();
        Cursor results = db.query(false, CitizenDao.TABLE_NAME, CitizenDao.SELECT_LIST, whereClause, whereArgs, null, null, null, "1");
        if (results != null) {
            citizens = toModels(results);
        }
        return citizens;
    }

    /**
     * insertOrThrow throws on failure, for example when a NOT NULL column is null, and then
     * nothing below runs. The new row id is stored in item before the default check, because the
     * clearing update must leave out exactly this row.
     */
    public void insert(SQLiteDatabase db, Citizen item) throws SQLException {
        long id = db.insertOrThrow(CitizenDao.TABLE_NAME, null,
                toContentValues(item));
        item.setId(id);
        if (item.isDefault()) {
            //making all others Citizens, except the current one, not default
            ContentValues values = new ContentValues();
            values.put(CitizenDao.CITIZEN_COLUMN_DEFAULT, false);
            String whereClause = BaseColumns._ID + " <> ?";
            String[] whereArgs = new String[]{
                    String.valueOf(item.getId())
            };
            db.update(CitizenDao.TABLE_NAME, values, whereClause, whereArgs);

        }
    }

    /**
     * Overwrites every column of the row with item's id. If no row has that id, nothing changes
     * there, but a default item still clears def on every other row.
     */
    public void update(SQLiteDatabase db, Citizen item) {
        String whereClause = BaseColumns._ID + " = ?";
        String[] whereArgs = new String[]{
                String.valueOf(item.getId())
        };
        db.update(CitizenDao.TABLE_NAME, toContentValues(item),
                whereClause, whereArgs);
        if (item.isDefault()) {
            //making all others Citizens, except the current one, not default
            ContentValues values = new ContentValues();
            values.put(CitizenDao.CITIZEN_COLUMN_DEFAULT, false);
            whereClause = BaseColumns._ID + " <> ?";
            whereArgs = new String[]{
                    String.valueOf(item.getId())
            };
            db.update(CitizenDao.TABLE_NAME, values, whereClause, whereArgs);
        }
    }

    public void delete(SQLiteDatabase db, Citizen item) {
        String whereClause = BaseColumns._ID + " = ?";
        String[] whereArgs = new String[]{
                String.valueOf(item.getId())
        };
        db.delete(CitizenDao.TABLE_NAME, whereClause, whereArgs);
    }

    /**
     * Walks from the first row to the last and builds one Citizen per row with fillInstance. It
     * then closes the cursor, so callers must not use it afterwards. An empty cursor gives an
     * empty list.
     */
    public ArrayList<Citizen> toModels(Cursor itemCursor) {
        ArrayList<Citizen> items = new ArrayList<Citizen>();
        itemCursor.moveToFirst();
        Citizen item = null;
        while (!itemCursor.isAfterLast()) {
            item = fillInstance(itemCursor);
            items.add(item);
            itemCursor.moveToNext();
        }
        itemCursor.close();
        return items;
    }

    /**
     * _id is left out, so insert lets SQLite assign it and update never changes it. The boolean
     * default flag goes into the INTEGER def column.
     */
    private ContentValues toContentValues(Citizen citizen) {
        ContentValues values = new ContentValues();
        values.put(CitizenDao.CITIZEN_COLUMN_CF, citizen.getCf());
        values.put(CitizenDao.CITIZEN_COLUMN_TEAM_CARD_ID, citizen.getTeamCardId());
        values.put(CitizenDao.CITIZEN_COLUMN_NICKNAME, citizen.getNickname());
        values.put(CitizenDao.CITIZEN_COLUMN_EMAIL, citizen.getEmail());
        values.put(CitizenDao.CITIZEN_COLUMN_PHONE, citizen.getPhone());
        values.put(CitizenDao.CITIZEN_COLUMN_DEFAULT, citizen.isDefault());
        return values;
    }

    /**
     * Columns are found by name, so the cursor must contain every column this reads, or
     * getColumnIndexOrThrow throws. def is read as an integer, and any value above zero becomes
     * true.
     */
    public Citizen fillInstance(Cursor cursor) {
        Citizen item = new Citizen();
        item.setId(cursor.getLong(cursor
                .getColumnIndexOrThrow(BaseColumns._ID)));
        item.setTeamCardId(cursor.getString(cursor
                .getColumnIndexOrThrow(CitizenDao.CITIZEN_COLUMN_TEAM_CARD_ID)));
        item.setNickname(cursor.getString(cursor
                .getColumnIndexOrThrow(CitizenDao.CITIZEN_COLUMN_NICKNAME)));
        item.setCf(cursor.getString(cursor
                .getColumnIndexOrThrow(CitizenDao.CITIZEN_COLUMN_CF)));
        item.setEmail(cursor.getString(cursor
                .getColumnIndexOrThrow(CitizenDao.CITIZEN_COLUMN_EMAIL)));
        item.setPhone(cursor.getString(cursor
                .getColumnIndexOrThrow(CitizenDao.CITIZEN_COLUMN_PHONE)));
        item.setDefault((cursor.getInt(cursor
                .getColumnIndexOrThrow(CitizenDao.CITIZEN_COLUMN_DEFAULT))) > 0);
        return item;
    }

    /**
     * Gives ModelLoader this DAO's table name and column list. The rest of the query comes from
     * the constructor arguments.
     */
    public static class ModelDaoLoader extends ModelLoader<Citizen> {

        public ModelDaoLoader(Context context, SQLiteDatabase db, boolean distinct, String selection,
                              String[] selectionArgs, String orderBy, String groupBy, String having, String limit) {
            super(context, db, distinct, selection, selectionArgs, orderBy, groupBy, having, limit);
        }

        @Override
        public String getModelTable() {
            return CitizenDao.TABLE_NAME;
        }

        @Override
        public String[] getModelColumns() {
            return CitizenDao.SELECT_LIST;
        }
    }
}
