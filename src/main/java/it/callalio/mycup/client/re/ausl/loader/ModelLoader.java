package it.callalio.mycup.client.re.ausl.loader;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.Loader;

// Loads the rows of a model's table (the DAOs' ModelDaoLoader names table and columns)
public abstract class ModelLoader<T> extends Loader<Cursor> {

    /**
     * Null or closed after a startup error. onStartLoading then loads nothing.
     */
    private SQLiteDatabase db;
    private boolean distinct;
    private String selection;
    private String[] selectionArgs;
    private String orderBy;
    private String groupBy;
    private String having;
    private String limit;

    /**
     * Each clause goes to SQLiteDatabase.query as given, and null leaves it out. limit is SQL
     * text, as "20".
     */
    public ModelLoader(Context context, SQLiteDatabase db, boolean distinct, String selection,
                       String[] selectionArgs, String orderBy, String groupBy, String having, String limit) {
        super(context);
        this.db = db;
        this.distinct = distinct;
        this.selection = selection;
        this.selectionArgs = selectionArgs;
        this.orderBy = orderBy;
        this.groupBy = groupBy;
        this.having = having;
        this.limit = limit;
    }

    public abstract String getModelTable();

    /**
     * Null selects every column of the table.
     */
    public abstract String[] getModelColumns();

    @Override
    protected void onStartLoading() {
        // no database after a startup error: nothing to load, the screen shows the error
        if (db != null && db.isOpen()) {
            forceLoad();
        }
    }

    /**
     * Runs on the thread that calls forceLoad. SQLiteDatabase.query takes groupBy and having
     * before orderBy, unlike this constructor.
     */
    @Override
    protected void onForceLoad() {
        // the queries are small: run them here and hand the cursor on
        deliverResult(db.query(distinct, getModelTable(), getModelColumns(), selection, selectionArgs,
                groupBy, having, orderBy, limit));
    }
}
