package com.miritec.android.ui.family;

import android.content.Context;
import android.graphics.Bitmap;

import com.miritec.android.utils.FileProvider;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Members' photos, decoded from the files in the cache directory (utils/FileProvider) and kept in
 * memory for the most recently used MAX_PHOTOS users.
 */
public class FamilyPhotoCache {
    private static final int MAX_PHOTOS = 15;

    // In access order, so the least recently used photo is the one dropped.
    private final Map<String, Bitmap> photos = new LinkedHashMap<String, Bitmap>(MAX_PHOTOS, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
            // Dropping the eldest entry as soon as a put makes 16 keeps the map at 15 photos.
            return size() > MAX_PHOTOS;
        }
    };

    /**
     * Name of the user's photo file in the cache directory.
     */
    public static String getFileNameForUser(String uid) {
        // For example, uid "abc" gives "photo_abc".
        return "photo_" + uid;
    }

    /**
     * The user's photo, or null for a null uid or a user with no photo file. A photo that is not
     * there yet is looked for again on the next call.
     */
    public synchronized Bitmap getFamilyPhoto(Context ctx, String uid) {
        if (uid == null) {
            return null;
        }
        Bitmap photo = photos.get(uid);
        if (photo == null) {
            photo = FileProvider.openBitmapFileFromAppStorage(ctx, FileProvider.getPhotoFile(ctx, uid));
            // A missing photo is not stored, so the file is checked again on the next call.
            if (photo != null) {
                photos.put(uid, photo);
            }
        }
        return photo;
    }
}
