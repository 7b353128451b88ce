/*
 * Lists the app's internal files folder, followed by the app folders on secondary external
 * volumes, and stores the chosen folder's path in the preferences. getSelectedDir matches the
 * stored path against the current list, so a folder that has gone falls back to internal storage.
 * The selection dialog writes the path as soon as a row is tapped.
 */
package com.obnomex.p4p;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import de.torremex.wissen.epaper.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The folders issues can be stored in: the app's files folder and the app folders on removable storage.
 */
public class StorageManager {

    private static final String PREF_KEY = "storageDir";
    private static final StorageManager INSTANCE = new StorageManager();

    public static StorageManager getInstance() {
        return INSTANCE;
    }

    public File[] getStorageDirs(boolean writableOnly) {
        Context context = App.getContext();
        List<File> dirs = new ArrayList<File>();
        dirs.add(context.getFilesDir());
        File[] external = context.getExternalFilesDirs(null);
        // Index 0 is the primary external folder and is skipped; later entries can be null when a
        // volume is unavailable.
        for (int i = 1; external != null && i < external.length; i++) {
            if (external[i] != null && (!writableOnly || external[i].canWrite())) {
                dirs.add(external[i]);
            }
        }
        return dirs.toArray(new File[0]);
    }

    public File getSelectedDir() {
        String path = App.getPreferences().getString(PREF_KEY, null);
        for (File dir : getStorageDirs(false)) {
            if (dir.getPath().equals(path)) {
                return dir;
            }
        }
        // No stored path, or one not in the list such as a removed card's folder, gives the
        // internal files folder.
        return App.getContext().getFilesDir();
    }

    public void showStorageSelection(Context context) {
        final File[] dirs = getStorageDirs(false);
        String[] names = new String[dirs.length];
        // Row 0, the internal folder, stays checked when the selection matches no other row.
        int checked = 0;
        File selected = getSelectedDir();
        for (int i = 0; i < dirs.length; i++) {
            names[i] = dirs[i].getPath();
            if (dirs[i].equals(selected)) {
                checked = i;
            }
        }
        new AlertDialog.Builder(context)
                .setTitle(R.string.menu_settings_sdcard)
                .setSingleChoiceItems(names, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        App.getPreferences().edit().putString(PREF_KEY, dirs[which].getPath()).apply();
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }
}
