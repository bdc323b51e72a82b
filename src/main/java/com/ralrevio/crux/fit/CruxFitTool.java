package com.ralrevio.crux.fit;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import app.log.Log2;

import com.ralrevio.crux.CruxObject;
import com.ralrevio.crux.CruxPeers;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CruxFitTool extends CruxObject {
    @NonNull
    private static final String TAG = "CruxFitParser";

    /**
     * The Java-side parameter check only ever yields ERROR_INVALID_PARAMETERS. Any other code is
     * whatever validate_file returns.
     */
    public static class CruxFitToolResult {
        public static final int SUCCESS = 0;
        public static final int ERROR_INVALID_PARAMETERS = 1;
        public static final int ERROR_INVALID_EXTENSION = 2;
        public static final int ERROR_FILE_IO = 3;
        public static final int ERROR_NO_FILE_ID = 4;
        public static final int ERROR_PARSING_ERROR = 5;
        public static final int ERROR_INVALID_FIT_FILE_TYPE = 6;

        @NonNull
        public static String toString(int code) {
            switch (code) {
                case SUCCESS:
                    return "SUCCESS";

                case ERROR_INVALID_PARAMETERS:
                    return "ERROR INVALID PARAMETERS";

                case ERROR_INVALID_EXTENSION:
                    return "ERROR INVALID EXTENSION";

                case ERROR_FILE_IO:
                    return "ERROR FILE IO";

                case ERROR_NO_FILE_ID:
                    return "ERROR NO FILE ID";

                case ERROR_PARSING_ERROR:
                    return "ERROR PARSING ERROR";

                case ERROR_INVALID_FIT_FILE_TYPE:
                    return "ERROR INVALID FIT FILE TYPE";

                // Codes outside 0..6 map to "UNKNOWN" rather than throwing.
                default:
                    return "UNKNOWN";

            }
        }

        @IntDef({
                SUCCESS, ERROR_INVALID_PARAMETERS, ERROR_INVALID_EXTENSION,
                ERROR_FILE_IO, ERROR_NO_FILE_ID, ERROR_PARSING_ERROR,
                ERROR_INVALID_FIT_FILE_TYPE
        })
        @Retention(RetentionPolicy.SOURCE)
        public @interface CruxFitToolResultEnum {}
    }

    public CruxFitTool() {
        Log2.verbose(TAG, "CruxFitTool");
        // Each instance owns its own native object, released in onDestroyCppObj.
        initCppObj(create_c_obj());
    }

    private long cObj() {
        return mCppObj;
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        destroy_c_obj(cppObj);
    }

    /**
     * Check that the file at the input path is a valid FIT file.
     *
     * @param fitFile FIT file to be checked
     * @param fileType expected FIT file type
     * @return a {@link CruxFitToolResult} code
     */
    @WorkerThread
    public int validateFitFileSync(@NonNull File fitFile, int fileType) {
        // Delegates with the path string, so the blank-path check in the String overload also
        // covers File input.
        return validateFitFileSync(fitFile.getPath(), fileType);
    }

    /**
     * Check that the file at the input path is a valid FIT file.
     *
     * @param fitFilePath FIT file path string to be checked
     * @param fileType expected FIT file type
     * @return a {@link CruxFitToolResult} code
     */
    @WorkerThread
    public int validateFitFileSync(@NonNull String fitFilePath, int fileType) {

        // Paths that are empty after trimming return ERROR_INVALID_PARAMETERS without reaching
        // native code.
        if (fitFilePath.trim().isEmpty()) {
            Log2.error(TAG, "validateFitFileSync path is null or empty");
            return CruxFitToolResult.ERROR_INVALID_PARAMETERS;
        }

        // fileType is forwarded unchecked, and the native result is returned as-is.
        return validate_file(cObj(), fitFilePath, fileType);
    }

    @NonNull
    @Override
    protected String TAG() {
        return TAG;
    }

    @WorkerThread
    private static long create_c_obj() {
        // Validation keeps no state, so the peer is only a marker.
        return CruxPeers.put(new Object());
    }
    private static void destroy_c_obj(long cppObj) {
        CruxPeers.free(cppObj);
    }
    private static int validate_file(long cppObj, String fitFilePath, int fileType) {
        return CruxFitFileData.validate(fitFilePath, fileType);
    }
}
