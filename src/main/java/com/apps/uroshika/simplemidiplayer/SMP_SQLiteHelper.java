/*
 * Stores and retrieves named MIDI player settings as rows in a local SQLite table, one row per
 * setting name. SQLiteOpenHelper builds the table in onCreate on a fresh install, or brings older
 * files up to DB_VERSION in onUpgrade. saveSettings flattens the two integer lists into
 * comma-separated text, and loadSettings splits that text back into lists. getAllSettingName
 * supplies the names that loadSettings and deleteSetting then take as keys.
 */
package com.apps.uroshika.simplemidiplayer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

public class SMP_SQLiteHelper extends SQLiteOpenHelper  {

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade for existing files, while new files go
     * through onCreate and get every column at once.
     */
    static final int DB_VERSION = 3;

    static final String DB_NAME = "smp_settings.sqlite3";


    final String TABLE_NAME = "smp_settings";
    final String KEY_NAME = "name";
    final String KEY_FILE_PATH = "file_path";
    final String KEY_SPEED = "speed";
    final String KEY_INSTRUMENT = "instrument";
    final String KEY_TRANSPOSE = "transpose";
    final String KEY_NUM_TRACKS = "num_tracks";
    final String KEY_TRACK_VOLS = "track_vols";
    final String KEY_REPEAT_POS = "repeat_pos";
    /**
     * The order must match the clmn++ reads in loadSettings, which map fields by index. The query
     * asks for the columns in this order, whatever their order in the table.
     */
    final String[] COLUMN_NAMES = new String[] {
                                                 KEY_NAME,
                                                 KEY_FILE_PATH,
                                                 KEY_SPEED,
                                                 KEY_INSTRUMENT,
                                                 KEY_TRANSPOSE,
                                                 KEY_NUM_TRACKS,
                                                 KEY_TRACK_VOLS,
                                                 KEY_REPEAT_POS
                                               };

    public SMP_SQLiteHelper(Context context)
    {
        super(context, DB_NAME,null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d("SQLiteHelper","onCreate");
        // Name is the primary key, so each setting name holds at most one row; the track_vols and
        // repeat_pos columns hold comma-separated integers.
        String sql = "CREATE TABLE " + TABLE_NAME  + " (" +
                                        KEY_NAME + " TEXT PRIMARY KEY, " +
                                         KEY_FILE_PATH + " TEXT, " +
                                         KEY_SPEED + " INTEGER DEFAULT (100), " +
                                         KEY_INSTRUMENT + " INTEGER DEFAULT (0), " +
                                         KEY_TRANSPOSE + " INTEGER DEFAULT (0), " +
                                         KEY_NUM_TRACKS + " INTEGER NOT NULL DEFAULT (0), " +
                                         KEY_TRACK_VOLS + " TEXT, " +
                                         KEY_REPEAT_POS + " TEXT" + ");";
        db.execSQL(sql);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d("SQLiteHelper","onUpdate");
        if(oldVersion < newVersion)
        {
            // Steps use <= rather than ==, so a version-1 file runs every later step in sequence.
            // SQLite appends each added column; loadSettings reads the columns by name.
            if(oldVersion <=1) {
                String sql = "alter table " + TABLE_NAME + " add column " + KEY_TRANSPOSE + " INTEGER DEFAULT (0)";
                db.execSQL(sql);
            }
            if(oldVersion <=2) {
                String sql = "alter table " + TABLE_NAME + " add column " + KEY_INSTRUMENT + " INTEGER DEFAULT (0)";
                db.execSQL(sql);
                // Older settings get no repeat points (-1 each).
                sql = "alter table " + TABLE_NAME + " add column " + KEY_REPEAT_POS + " TEXT DEFAULT ('-1,-1,-1,-1,-1')";
                db.execSQL(sql);
            }
        }

    }


    /**
     * getString(0) relies on name being the first column of SELECT *, which holds for the table as
     * onCreate builds it.
     */
    public ArrayList<String> getAllSettingName()
    {

        ArrayList<String> settingNameList = new ArrayList<String>();

        String query = "SELECT * FROM " + TABLE_NAME + ";";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor =  db.rawQuery(query, new String[]{});

        // On an empty table count is 0, so the loop never reads from the cursor and an empty list
        // is returned.
        cursor.moveToFirst();
        int count = cursor.getCount();
        for(int i = 0 ; i < count ; i++)
        {
            String settingName = cursor.getString(0);
            settingNameList.add(settingName);
            cursor.moveToNext();
        }
        cursor.close();

        return settingNameList;
    }

    /**
     * Returns the new row id, or -1 when the insert fails, for example when the name already
     * exists, because insert does not replace the stored row.
     */
    public long saveSettings(MainActivity.SmpSettingParams inParams )
    {
        long ret;
        SQLiteDatabase db = this.getWritableDatabase();



        ContentValues values = new ContentValues();
        values.put(KEY_NAME,inParams.setting_name);
        values.put(KEY_FILE_PATH,inParams.file_path);
        values.put(KEY_SPEED,inParams.speed);
        values.put(KEY_INSTRUMENT,inParams.instrument);
        values.put(KEY_TRANSPOSE,inParams.transpose);
        values.put(KEY_NUM_TRACKS,inParams.num_tracks);

        // Volumes 100, 80, 64 become "100,80,64," and the last comma is then dropped to give
        // "100,80,64". Both lists need at least one entry, because deleteCharAt(-1) on an empty
        // builder throws.
        StringBuilder strVols = new StringBuilder();
        for( Integer vol: inParams.track_vols)
        {
            strVols.append(String.valueOf(vol));
            strVols.append(",");
        }
        strVols.deleteCharAt(strVols.length()-1);
        values.put(KEY_TRACK_VOLS,strVols.toString());

        StringBuilder strRepeatPos = new StringBuilder();
        for( Integer repeatPos: inParams.repeat_points)
        {
            strRepeatPos.append(String.valueOf(repeatPos));
            strRepeatPos.append(",");
        }
        strRepeatPos.deleteCharAt(strRepeatPos.length()-1);

        values.put(KEY_REPEAT_POS,strRepeatPos.toString());

        ret = db.insert(TABLE_NAME, null, values);
        // After this close, the next call opens the database again through getWritableDatabase.
        db.close();
        return ret;
    }

    public MainActivity.SmpSettingParams loadSettings(String inSettingName)
    {
        MainActivity.SmpSettingParams ret;
        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.query(TABLE_NAME,
                                 COLUMN_NAMES,
                                 KEY_NAME+" = ?",
                                 new String[]{inSettingName},
                                 null,
                                 null,
                                 null);
        if(cursor != null)
        {
            cursor.moveToFirst();
        }

        // clmn steps through the COLUMN_NAMES projection, so a new field must be added at the same
        // position in both places.
        int clmn = 0;
        ret = new MainActivity.SmpSettingParams();
        ret.setting_name = cursor.getString(clmn++);
        ret.file_path = cursor.getString(clmn++);
        ret.speed = cursor.getInt(clmn++);
        ret.instrument = cursor.getInt(clmn++);
        ret.transpose = cursor.getInt(clmn++);
        ret.num_tracks = cursor.getInt(clmn++);
        // Values are added to the lists already held by the new params object rather than
        // assigned, and "100,80,64" yields three entries.
        String[] trackVolsSetting = cursor.getString(clmn++).split(",");
        for(int i = 0;i<trackVolsSetting.length;i++)
        {
            String vol = trackVolsSetting[i];
            ret.track_vols.add(Integer.parseInt(vol));
        }
        // A row upgraded from version 2 holds the default '-1,-1,-1,-1,-1' and so loads five
        // repeat points of -1.
        String[] repeatPosSetting = cursor.getString(clmn++).split(",");
        for(int i = 0;i<repeatPosSetting.length;i++)
        {
            String pos = repeatPosSetting[i];
            ret.repeat_points.add(Integer.parseInt(pos));
        }
        cursor.close();

        return ret;
    }

    /**
     * Returns the number of rows removed, 1 if the name existed and 0 otherwise, since name is the
     * primary key.
     */
    public int deleteSetting(String inSettingName)
    {
        int ret = 0;
        SQLiteDatabase db = this.getWritableDatabase();
        ret = db.delete(TABLE_NAME,KEY_NAME + " = ?", new String[]{inSettingName});

        return ret;
    }


}
