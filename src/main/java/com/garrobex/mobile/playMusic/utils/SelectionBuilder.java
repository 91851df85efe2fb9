package com.garrobex.mobile.playMusic.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Builds the table, WHERE clause and arguments of one SQLite query, update or delete. Each where
 * call adds a clause in parentheses, joined to the earlier ones with AND, and its values are kept
 * as selection arguments, never written into the SQL.
 */
public class SelectionBuilder
{
    private String mTable = null;
    private HashMap<String, String> mProjectionMap = new HashMap<String, String>();
    private StringBuilder mSelection = new StringBuilder();
    private ArrayList<String> mSelectionArgs = Lists.newArrayList();

    /**
     * A null or empty selection adds nothing, which is what a ContentResolver caller without a
     * selection passes.
     */
    public SelectionBuilder where(String selection, String... selectionArgs)
    {
        if (TextUtils.isEmpty(selection))
        {
            return this;
        }

        if (mSelection.length() > 0)
        {
            mSelection.append(" AND ");
        }

        mSelection.append("(").append(selection).append(")");
        if (selectionArgs != null)
        {
            for (String arg : selectionArgs)
            {
                mSelectionArgs.add(arg);
            }
        }

        return this;
    }

    public SelectionBuilder table(String table)
    {
        mTable = table;
        return this;
    }

    /**
     * A projection column with this name is qualified as table.column, for joins in which the
     * name would otherwise be ambiguous.
     */
    public SelectionBuilder mapToTable(String column, String table)
    {
        mProjectionMap.put(column, table + "." + column);
        return this;
    }

    private String getSelection()
    {
        return mSelection.toString();
    }

    private String[] getSelectionArgs()
    {
        return mSelectionArgs.toArray(new String[mSelectionArgs.size()]);
    }

    private void mapColumns(String[] columns)
    {
        for (int i = 0; i < columns.length; i++)
        {
            final String target = mProjectionMap.get(columns[i]);
            if (target != null)
            {
                columns[i] = target;
            }
        }
    }

    /**
     * A null projection selects every column and is not mapped.
     */
    public Cursor query(SQLiteDatabase db, String[] columns, String orderBy)
    {
        if (columns != null)
        {
            mapColumns(columns);
        }
        return db.query(mTable, columns, getSelection(), getSelectionArgs(), null, null, orderBy);
    }

    public int update(SQLiteDatabase db, ContentValues values)
    {
        return db.update(mTable, values, getSelection(), getSelectionArgs());
    }

    public int delete(SQLiteDatabase db)
    {
        return db.delete(mTable, getSelection(), getSelectionArgs());
    }
}
