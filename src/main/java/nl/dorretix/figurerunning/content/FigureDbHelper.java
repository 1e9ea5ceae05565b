/*
 * Creates and migrates the app's SQLite database at schema version 6. Cupboard builds or upgrades
 * the tables of the entity classes registered with it (FigureProvider's static block does that),
 * and a new database also gets a timestamp index on trackpoint.
 */
package nl.dorretix.figurerunning.content;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;

class FigureDbHelper extends SQLiteOpenHelper {
    public FigureDbHelper(Context context) {
        super(context, "figurerunning", null, 6);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        cupboard().withDatabase(db).createTables();

        db.execSQL("create index tp_time on trackpoint (timestamp)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Legacy cleanup runs first, while the tables still have their old schema, and only then
        // does Cupboard alter them.
        upgradeLegacyData(db, oldVersion, newVersion);
        cupboard().withDatabase(db).upgradeTables();
    }

    private void upgradeLegacyData(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 5) {
            // Each statement has its own try, so a failure is only logged and the rest of the
            // upgrade still runs; upgrading from 4 runs both statements, from 5 neither.
            try {
                db.execSQL("delete from multiplay");
            } catch (SQLException e) {
                Log.e("FigureRunningProvider", "Error upgrading table", e);
            }

            try {
                db.execSQL("update trackpoint set syncid = null");
            } catch (SQLException e) {
                Log.e("FigureRunningProvider", "Error upgrading table", e);
            }
        }
    }
}
