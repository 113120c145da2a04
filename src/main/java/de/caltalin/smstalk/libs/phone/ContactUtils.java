/*
 * Queries Android contacts through the ContentResolver: photos by number or by name, numbers by
 * display name, and names by number, email or contact URI, plus a phone-number normalizer. Lookups
 * that find nothing return null, except getContactNameOrNumber and getContactNameByEmail, which
 * return their input.
 */
package de.caltalin.smstalk.libs.phone;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;

import de.caltalin.smstalk.libs.SmsTalkSettings;

import java.util.ArrayList;

public class ContactUtils {

    public static Bitmap getContactPhotoByNumber(Context c, String number) {
        Bitmap image = null;
        // Returns null when number is null, no contact id is found or no photo URI exists; the id
        // string is parsed as a long.
        if (number != null) {
            ContactPhotoLookup cpl = new ContactPhotoLookup(c);
            String contactId = cpl.lookupContactId(number);
            if (contactId != null) {
                long cId = Long.parseLong(contactId);
                Uri imageUri = cpl.getPhotoUri(cId);
                if (imageUri != null) {
                    image = cpl.loadBitmap(imageUri, c);
                }
            }
        }
        return image;
    }



    public static String getContactIdByPhone(Context c, String phoneNumber) {
        String result = null;
        // Exact string match on the stored NUMBER column, so "+49 171" and "+49171" do not match.
        // The _ID returned is that of the first matching Data row.
        Cursor cursor = c.getContentResolver().query(
                ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.Data._ID},
                ContactsContract.CommonDataKinds.Phone.NUMBER + " = ?",
                new String[] { phoneNumber },
                null);

        if (cursor != null) {
            if (cursor.moveToNext()) {
                result = cursor.getString(0);
                cursor.close();
                return result;
            } else {
                cursor.close();
            }
        }
        return result;
    }

    // Get a list of phone numbers by name
    public static ArrayList<String> getPhoneNumbersByName(Context c, String contactName) {
        ArrayList<String> result = null;
        if (contactName != null) {
            ArrayList<String> names = new ArrayList<String>();
            ContentResolver cr = c.getContentResolver();
            // Scans every contact and compares display names with equals, so matching is exact and
            // case sensitive.
            Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null,
                    ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
            if (cur != null) {
                if (cur.getCount() > 0) {
                    while (cur.moveToNext()) {
                        String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                        if (name != null && name.equals(contactName)) {
                            // HAS_PHONE_NUMBER is read as a string and parsed; only contacts with
                            // a value above 0 get the second query.
                            if (Integer.parseInt(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                                String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                                Cursor cur1 = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { id },
                                        null);
                                // All numbers of all contacts with that exact name go into one
                                // list in cursor order, duplicates kept.
                                while (cur1.moveToNext()) {
                                    String number = cur1.getString(cur1
                                            .getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                    names.add(number);
                                }
                                cur1.close();
                            }
                        }
                    } // end while
                } // end if
                cur.close();
                // An empty list becomes null, so callers must check for null.
                if (names != null && names.size() > 0) {
                    result = names;
                }
            }
        }
        return result;
    }

    /**
     * Example: " +49 (171) 123-45" becomes "+4917112345" with isGSM false and "4917112345" with
     * isGSM true. A plus anywhere but the start is dropped either way, and null input throws.
     */
    public static String normalizeNumber(String phoneNumber, boolean isGSM) {
        boolean containsPlus = false;
        // Look for a leading plus
        if (phoneNumber.trim().startsWith("+"))
            containsPlus = true;
        // Remove everything that is not a number
        phoneNumber = phoneNumber.replaceAll("[^0-9]", "");
        // Re-Add the plus sign
        // Do not add the plus sign if it is a GSM number
        if (isGSM != true) {
            if (containsPlus) {
                phoneNumber = "+" + phoneNumber;
            }
        }
        return phoneNumber;
    }

    public static Bitmap getContactPhotoByAddress(Context c, String address) {

        Bitmap bitmap = null;

        if (address != null) {

            // Search in Android contacts
            ContactPhotoLookup cpl = new ContactPhotoLookup(c);
            // The address is used as a name here, not as a number.
            Uri photoUri = cpl.getPhotoUriByName(address);

            if (photoUri != null)
                bitmap = cpl.loadBitmap(photoUri, c);
        }

        return bitmap;
    }

    public static boolean isContact (String _number, Context c) {
        SmsTalkSettings.logDebug("SMS Talk ContactUtils", "Is a contact?");
        // True only when the lookup yields a name different from the input, so a contact whose
        // display name equals the number string counts as not a contact.
        if (getContactNameOrNumber(_number, c).equals(_number))
            return false;
        else
            return true;
    }

    public static String getContactNameOrNumber(String _address, Context c) {

        String contactStr = lookupContact(_address, c, true);
        if (contactStr != null)
            return contactStr;
        else
            return _address;
    }

    private static String lookupContact(String _address, Context c, boolean lookForName) {
        String result = null;

        // The address is URI-encoded and appended to the PhoneLookup filter URI, which leaves the
        // number matching to the provider, unlike the exact query in getContactIdByPhone.
        Uri lookupUri = Uri.withAppendedPath(
                PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(_address));

        Cursor mcur;
        try {
            mcur = c.getContentResolver().query(lookupUri,
                    new String[] {
                    PhoneLookup._ID,
                    PhoneLookup.DISPLAY_NAME
            }, null, null, null);
        }
        catch(IllegalArgumentException e) {
            // An address the provider rejects gives null, the same as no match.
            return result;
        }

        if (mcur.getCount() > 0) {
            // Only the first matching row is read; lookForName chooses between DISPLAY_NAME and
            // _ID.
            mcur.moveToFirst();
            if (lookForName == true)
                result = mcur.getString(mcur.getColumnIndex(PhoneLookup.DISPLAY_NAME));
            else
                result =  mcur.getString(mcur.getColumnIndex(PhoneLookup._ID));
        }
        mcur.close();

        return result;
    }

    public static String getContactNameByEmail(String email, Context c){
        // Starts as the email, so an unmatched address comes back unchanged.
        String name = email;

        Uri lookupUri = Uri.withAppendedPath(Email.CONTENT_LOOKUP_URI, Uri.encode(email));
        String[] mProjection = new String[] {
                Email.CONTACT_ID,
                Email.DISPLAY_NAME,
                Email.TYPE,
                Contacts.DISPLAY_NAME
        };

        Cursor mcur = c.getContentResolver().query(lookupUri,mProjection,null,null,null);

        if (mcur.moveToFirst()) {
            name = mcur.getString(mcur.getColumnIndex(Contacts.DISPLAY_NAME));
        }
        mcur.close();

        return name;
    }

    public static String getContactNameByUri(Uri u, Context c) {
        String result = null;
        String[] PROJECTION = new String[] {
                Contacts._ID,
                Contacts.DISPLAY_NAME,
        };

        Cursor cursor = c.getContentResolver().query(u, PROJECTION, null, null, null);
        if (cursor.moveToNext()) {
            // Column 1 is DISPLAY_NAME by the projection order; when there is no row the result is
            // null.
            result = cursor.getString(1);
        } else {
            cursor.close();
            return result;
        }
        cursor.close();
        return result;
    }

}
