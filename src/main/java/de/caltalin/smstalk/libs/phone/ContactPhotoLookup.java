/*
 * Looks up contacts and their photos through the Android contacts provider, with every query going
 * through the one ContentResolver taken from the constructor's Context. lookupContactId turns a
 * phone number into a contact _ID through the PhoneLookup filter URI. getPhotoUri and
 * getPhotoUriByName first check that a Photo data row exists for a contact id or display name,
 * then build a photo URI under Contacts.CONTENT_URI. loadBitmap decodes such a URI into a Bitmap
 * through MediaStore.
 */
package de.caltalin.smstalk.libs.phone;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import java.io.FileNotFoundException;
import java.io.IOException;

final class ContactPhotoLookup {
    /**
     * Obtained once in the constructor and used by all three queries and by loadBitmap.
     */
    private final ContentResolver resolver;

    public ContactPhotoLookup(final Context context) {
        resolver = context.getContentResolver();
    }

    /**
     * Gives the _ID of the last matching row when several contacts share the number, and null when
     * the query matched nothing or returned no cursor.
     */
    public String lookupContactId(final String inPhoneNumber) {

        String output = null;

        // Uri.encode percent-encodes reserved characters, so a number such as +49 30 123 stays one
        // path segment, with '+' sent as %2B.
        final Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(inPhoneNumber));
        final Cursor phonetCursor = resolver.query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID}, null, null, null);
        if (phonetCursor != null) {
            if (phonetCursor.moveToFirst()) {
                do {
                    output = phonetCursor.getString(phonetCursor.getColumnIndex(ContactsContract.PhoneLookup._ID));
                }
                while (phonetCursor.moveToNext());
            }
            phonetCursor.close();
            return output;
        }

        // The query could not be run
        return null;
    }

    /**
     * Gets the photo URI of the contact with the given id
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public Uri getPhotoUri(final long photoID) {
        final Cursor cursor;
        try {
            // The selection is built by concatenation. photoID is a long, so only digits and a
            // minus sign reach the SQL. For id 42 it reads CONTACT_ID=42 AND MIMETYPE='<photo item
            // type>', so a contact with no photo data row gives null.
            cursor = this.resolver.query(ContactsContract.Data.CONTENT_URI, null, ContactsContract.Data.CONTACT_ID + "=" + photoID + " AND " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'", null, null);
            if (cursor == null) {
                return null;
            }
            if (!cursor.moveToFirst()) {
                cursor.close();
                return null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        // The cursor only proves that a photo row exists. The URI is built from the id argument,
        // not from cursor data.
        final Uri person = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, photoID);
        cursor.close();
        // DISPLAY_PHOTO is the full-size photo on API 14 and later. CONTENT_DIRECTORY is the
        // thumbnail path used before that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return Uri.withAppendedPath(person, ContactsContract.Contacts.Photo.DISPLAY_PHOTO);
        } else {
            return Uri.withAppendedPath(person, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
        }
    }

    /**
     * Gets the photo URI of the contact with the given display name
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public Uri getPhotoUriByName(final String contactName) {
        final Cursor cursor;
        try {
            // sqlEscapeString wraps the name in single quotes and doubles any quote inside it, so
            // O'Brien becomes 'O''Brien'. Only an exact display-name match selects a row.
            cursor = this.resolver.query(ContactsContract.Data.CONTENT_URI, null, ContactsContract.Data.DISPLAY_NAME + "=" + DatabaseUtils.sqlEscapeString(contactName) + " AND " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'", null, null);
            if (cursor == null) {
                return null;
            }
            if (!cursor.moveToFirst()) {
                cursor.close();
                return null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        // Only the first matching row's CONTACT_ID is used when several contacts share the name.
        // This lookup sits outside the try block, so an exception here reaches the caller.
        final int idIdx = cursor.getColumnIndexOrThrow(ContactsContract.Data.CONTACT_ID);
        final long photoID = cursor.getLong(idIdx);
        final Uri person = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, photoID);
        cursor.close();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return Uri.withAppendedPath(person, ContactsContract.Contacts.Photo.DISPLAY_PHOTO);
        } else {
            return Uri.withAppendedPath(person, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
        }
    }

    /**
     * Returns null when the URI cannot be opened or read, because both IOException kinds are
     * swallowed.
     */
    public Bitmap loadBitmap(final Uri imageUri, final Context applicationContext) {
        Bitmap output = null;
        try {
            output = MediaStore.Images.Media.getBitmap(resolver, imageUri);
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }

        return output;
    }
}
