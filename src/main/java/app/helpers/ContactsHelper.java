/*
 * Looks up the contact display name for a phone number through the contacts PhoneLookup filter
 * URI. It returns null when the query yields no cursor, when no contact matches, or when any
 * exception is thrown, and logs each of these cases.
 */
package app.helpers;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;

public class ContactsHelper {

    @NonNull
    private static final String TAG = "ContactsHelper";

    @Nullable
    public static String getContactName(@NonNull Context context, @NonNull String number) {
        String cname = null;
        Uri cQUri = null;

        try {
            ContentResolver qtr = context.getContentResolver();
            // The number is URI-encoded because it is appended as a path segment of the filter
            // URI.
            cQUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(number));
            String[] projection = {ContactsContract.PhoneLookup.DISPLAY_NAME};
            Cursor cursor = qtr.query(cQUri,
                    projection, null, null, null);

            if (cursor == null) {
                Log2.error(TAG, "getContactName cursor null", cQUri);
            } else {
                // Only the first matching row is used when several contacts share the number.
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(
                            ContactsContract.PhoneLookup.DISPLAY_NAME);

                    cname = cursor.getString(columnIndex);

                    Log2.info(TAG, "getContactName OK", cQUri);
                } else {
                    Log2.info(TAG, "getContactName NOT FOUND", cQUri);
                }
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            // Any exception is logged and swallowed, so the caller only sees the name found before
            // the failure, or null.
            Log2.errorWithCause(TAG, "getContactName Exception", number, e);
            e.printStackTrace();
        }

        return cname;
    }
}
