/*
 * Exposes the dictionary list as a read-only table: each query builds a cursor with columns id,
 * name and pack, one row per dictionary, named the same way as in the enumeration broadcast
 * receiver. Inserts, updates, deletes and type lookups change nothing and return null or 0.
 */
package com.fenlerel.msdict.viewer;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenlerel.msdict.viewer.config.DictionaryManager;

public class DictionaryEnumerationProvider extends ContentProvider
{

    @Override
    public boolean onCreate()
    {
        // No setup is done here; each query reads the dictionaries from DictionaryManager when it
        // runs.
        return false;
    } // onCreate

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection,
            @Nullable String selection, @Nullable String[] selectionArgs,
            @Nullable String sortOrder)
    {
        // On platforms before Android O the query returns null rather than a cursor.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return null;
        String[] columnNames = new String[] { "id", "name", "pack" };
        MatrixCursor cursor = new MatrixCursor(columnNames);
        // An empty cursor that is still valid comes back when there are no dictionaries or the app
        // label cannot be read.
        addDictionaryRows(cursor);
        return cursor;
    } // query

    @Nullable
    @Override
    public String getType(@NonNull Uri uri)
    {
        return null;
    } // getType

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values)
    {
        return null;
    } // insert

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection,
            @Nullable String[] selectionArgs)
    {
        return 0;
    } // delete

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values,
            @Nullable String selection, @Nullable String[] selectionArgs)
    {
        return 0;
    } // update

    /**
     * One dictionary is listed under the bare app name; with several, each name gets the
     * dictionary URL in parentheses, as in "App (url)". The pack column is always this app's
     * package.
     */
    private void addDictionaryRows(MatrixCursor cursor)
    {
        DictionaryInfo[] dis = DictionaryManager.getInstance(getContext()).getDictionaries();
        if (dis == null)
            return;
        String packageName = getContext().getPackageName();
        String appName;
        try {
            PackageManager pm = getContext().getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
            appName = ai.loadLabel(pm).toString();
        } // try
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return;
        } // catch
        if (dis.length == 1) {
            DictionaryInfo di = dis[0];
            cursor.addRow(new Object[] { di.getKey(), appName, packageName });
        } // if
        else for (DictionaryInfo di : dis) {
            cursor.addRow(new Object[] { di.getKey(), appName + " (" + di.getUrl() + ")",
                    packageName });
        } // for
    } // addDictionaryRows

} // class DictionaryEnumerationProvider
