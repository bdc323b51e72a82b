/*
 * Resolves an Android content, document or file Uri to a filesystem path string.
 * getRealPathFromUri first checks whether the Uri is a document Uri, then branches on its
 * authority or scheme. External-storage document ids become paths directly. Download and media ids
 * are mapped to a provider Uri and read through getDataColumn, and file Uris return their own
 * path. When a plain content Uri has no data column, the image is decoded and inserted into the
 * media store, and that new entry's data column is read instead. Most failure paths log and return
 * null.
 */
package app.json;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.annotation.RequiresPermission;

import app.log.Log2;
import app.util2.TypeConverter;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class UriHelper {
    @NonNull private static final String TAG = "UriHelper";

    @Nullable
    private static String getDataColumn(@NonNull final Context context, @NonNull final Uri uri, @Nullable final String selection, @Nullable final String[] selectionArgs) {
        Cursor cursor = null;
        final String column = MediaStore.Images.Media.DATA;
        final String[] projection = { column };
        try {
            final ContentResolver resolver = context.getContentResolver();
            if (resolver == null) {
                Log2.error(TAG, "getDataColumn no contentResolver");
                return null;
            }
            cursor = resolver.query(uri, projection, selection, selectionArgs, null);
            // moveToFirst is false on an empty result, so only the first row is ever read;
            // getColumnIndexOrThrow throws when the provider lacks the column, and the catch turns
            // that into null.
            if (cursor != null && cursor.moveToFirst())
                return cursor.getString(cursor.getColumnIndexOrThrow(column));
            else
                return null;
        }
        catch (final Exception e) {
            Log2.errorWithArg(TAG, "getDataColumn Exception", e);
            e.printStackTrace();
            return null;
        }
        finally {
            // Runs on every path, including the early returns inside the try, so the cursor is
            // always released.
            if (cursor != null)
                cursor.close();
        }
    }

    @Nullable
    private static Uri getImageUrlWithAuthority(@NonNull final Context context, @NonNull final Uri uri) {
        final String authority = uri.getAuthority();
        if (authority != null) {
            InputStream is = null;
            try {
                if (context.getContentResolver() == null) {
                    Log2.error(TAG, "getImageUrlWithAuthority content resolver null");
                    return null;
                }
                is = context.getContentResolver().openInputStream(uri);
                final Bitmap bmp = BitmapFactory.decodeStream(is);
                if (bmp == null) {
                    Log2.error(TAG, "getImageUrlWithAuthority bitmap null");
                    return null;
                }
                return UriHelper.insertBitmap(context, bmp);
            }
            catch (final FileNotFoundException e) {
                e.printStackTrace();
                return null;
            }
            finally {
                // The input stream is closed after decoding whether or not the insert succeeded.
                if (is != null) {
                    try {
                        is.close();
                    }
                    catch (final IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        else
            return null;
    }

    @Nullable
    @RequiresPermission(anyOf = {Manifest.permission.READ_EXTERNAL_STORAGE})
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public static String getRealPathFromUri(@NonNull final Context context, @NonNull final Uri uri) {
        final String authority = uri.getAuthority();

        if (DocumentsContract.isDocumentUri(context, uri)) {
            if ("com.android.externalstorage.documents".equals(authority)) {
                final String documentId = DocumentsContract.getDocumentId(uri);
                if (documentId == null) {
                    Log2.errorWithArg(TAG, "getRealPathFromURI_API19 externalstorage no docId", uri);
                    return null;
                }
                // Ids here have the form type:path. For example, "primary:Download/a.txt" becomes
                // the external storage directory plus "/Download/a.txt". Any other type, or an id
                // without a colon, returns null.
                final String[] split = documentId.split(":");
                final String type = split[0];
                if ("primary".equalsIgnoreCase(type) && split.length > 1)
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                else {
                    Log2.errorWithArg(TAG, "getRealPathFromURI_API19 externalstorage typ not primary", uri);
                    return null;
                }
            }
            else if ("com.android.providers.downloads.documents".equals(authority)) {
                final String idStr = DocumentsContract.getDocumentId(uri);
                if (idStr == null) {
                    Log2.errorWithArg(TAG, "getRealPathFromURI_API19 downloads no idStr", uri);
                    return null;
                }
                // The download id must parse as a long; it is appended to the public downloads
                // Uri, and the path is read from that row's data column.
                final Long id = TypeConverter.parseLong(idStr);
                if (id == null) {
                    Log2.errorWithArgs(TAG, "getRealPathFromURI_API19 downloads id not a long", idStr, uri);
                    return null;
                }
                final Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), id);
                if (contentUri == null) {
                    Log2.errorWithArg(TAG, "getRealPathFromURI_API19 downloads no contentUri", uri);
                    return null;
                }
                return UriHelper.getDataColumn(context, contentUri, null, null);
            }
            else if ("com.android.providers.media.documents".equals(authority)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                if (docId == null) {
                    Log2.errorWithArg(TAG, "getRealPathFromURI_API19 media no docId", uri);
                    return null;
                }
                // Media ids also use type:id, so "image:42" selects the external images table and
                // the row whose _id is 42; only image, video and audio are recognized.
                final String[] split = docId.split(":");
                final String type = split[0];
                final Uri contentUri;
                if ("image".equals(type))
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                else if ("video".equals(type))
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                else if ("audio".equals(type))
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                else
                    contentUri = null;
                if (contentUri == null) {
                    Log2.errorWithArgs(TAG, "getRealPathFromURI_API19 unrecognized type", type, uri);
                    return null;
                }
                final String selection = "_id=?";
                final String[] selectionArgs = new String[] { split[1] };
                return UriHelper.getDataColumn(context, contentUri, selection, selectionArgs);
            }
            else {
                Log2.errorWithArgs(TAG, "getRealPathFromURI_API19 unrecognized authority", authority, uri);
                return null;
            }
        }
        else {
            final String scheme = uri.getScheme();
            if ("content".equalsIgnoreCase(scheme)) {
                String dataColumn;
                // For this authority the last path segment is returned as is, with no query made.
                if ("com.google.android.apps.photos.content".equals(authority))
                    return uri.getLastPathSegment();
                else
                    dataColumn = UriHelper.getDataColumn(context, uri, null, null);
                // The path found by the fallback belongs to a new copy of the image in the media
                // store, not to the content the caller passed in.
                if (dataColumn == null) {
                    // fall back to decoding the image and re-inserting it into the media store
                    Log2.error(TAG, "getRealPathFromURI_API19 dataColumn is null");
                    final Uri imageUrl = UriHelper.getImageUrlWithAuthority(context, uri);
                    if (imageUrl != null)
                        dataColumn = UriHelper.getDataColumn(context, imageUrl, null, null);
                }
                return dataColumn;
            }
            else {
                // A file Uri already carries its path, so the path is returned directly; any other
                // scheme returns null.
                if ("file".equalsIgnoreCase(scheme))
                    return uri.getPath();
                else {
                    Log2.errorWithArgs(TAG, "getRealPathFromURI_API19 unrecognized scheme", scheme, uri);
                    return null;
                }
            }
        }
    }

    @Nullable
    private static Uri insertBitmap(@NonNull final Context context, @NonNull final Bitmap bmp) {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        final String path = MediaStore.Images.Media.insertImage(context.getContentResolver(), bmp, "image", null);
        return path != null ? Uri.parse(path) : null;
    }
}
