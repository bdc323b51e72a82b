/*
 * Carries the outcome of a network request: a status code from NetStatus, an optional payload, the
 * HTTP status and a message, all fixed at construction. The payload may be a JsonObjectOrArray, a
 * wrapper, or a raw org.json object or array. The getPayload accessors convert whichever form is
 * held into the one asked for, and return null when the kinds don't match. Shared constants cover
 * results with no extra data, and ResultHandler lets callers receive a result on a worker thread
 * and on the main thread.
 */
package app.http;

import androidx.annotation.IntDef;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import app.json.JsonArrayWrapper;
import app.json.JsonObjectOrArray;
import app.json.JsonObjectWrapper;
import app.log.Log2;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetResult {
   /**
    * Both callbacks are no-ops by default, so subclasses override only the ones they need; the
    * annotations mark which thread each one is meant for.
    */
   public static class ResultHandler {
      @WorkerThread
      public void onResultBackground(final @NonNull NetResult result) {
         // Default implementation does nothing.
      }

      @MainThread
      public void onResult(final @NonNull NetResult result) {
         // Default implementation does nothing.
      }
   }

   public static class NetStatus {
      public static final int SUCCESS=0;
      public static final int NOT_LOGGED_IN=1;
      public static final int MALFORMED_URL=2;
      public static final int PROTOCOL_ERROR=3;
      public static final int IO_ERROR=4;
      public static final int INVALID_RSP_CODE=5;
      public static final int INVALID_JSON=6;
      public static final int NETWORK_UNAVAILABLE=7;
      public static final int CANCELLED=8;

      /**
       * Source-only annotation that lets lint check that ints passed as result codes are one of
       * these constants.
       */
      @Retention(RetentionPolicy.SOURCE)
      @IntDef({ SUCCESS, NOT_LOGGED_IN, MALFORMED_URL, PROTOCOL_ERROR,
                IO_ERROR, INVALID_RSP_CODE, INVALID_JSON, NETWORK_UNAVAILABLE,
                CANCELLED })
      public @interface ResultCode {}

      @NonNull
      public static String describe(@ResultCode final int code) {
         switch(code) {
            case SUCCESS: return "SUCCESS";
            case NOT_LOGGED_IN: return "NOT_LOGGED_IN";
            case MALFORMED_URL: return "MALFORMED_URL";
            case PROTOCOL_ERROR: return "PROTOCOL_ERROR";
            case IO_ERROR: return "IO_ERROR";
            case INVALID_RSP_CODE: return "INVALID_RSP_CODE";
            case INVALID_JSON: return "INVALID_JSON";
            case NETWORK_UNAVAILABLE: return "NETWORK_UNAVAILABLE";
            case CANCELLED: return "CANCELLED";
            default:
               // An unlisted code is reported and still gets a name; for example, 9 becomes
               // "UNKNOWN_9".
               Log2.reportAssertion(code);
               return "UNKNOWN_"+code;
         }
      }

      public static boolean isSuccess(@ResultCode final int code) { return SUCCESS==code; }
   }

   private final @NetStatus.ResultCode int code;
   /**
    * Left null by the NOT_LOGGED_IN, INVALID_JSON and NETWORK_UNAVAILABLE constants.
    */
   private final @Nullable Object payload;
   private final @Nullable Integer httpStatus;
   private final @Nullable String message;

   /**
    * Carries an empty JSON object so that isSuccessful, which needs a payload, is true for it.
    */
   public final @NonNull static NetResult SUCCESS=
         new NetResult(NetStatus.SUCCESS,new JsonObjectOrArray(new JsonObjectWrapper(new JSONObject())),null,null);
   public final @NonNull static NetResult NOT_LOGGED_IN=
         new NetResult(NetStatus.NOT_LOGGED_IN,null,null,null);
   public final @NonNull static NetResult INVALID_JSON=
         new NetResult(NetStatus.INVALID_JSON,null,null,null);
   public final @NonNull static NetResult NETWORK_UNAVAILABLE=
         new NetResult(NetStatus.NETWORK_UNAVAILABLE,null,null,null);

   public NetResult(@NetStatus.ResultCode final int code,
                    final @Nullable Object payload,
                    final @Nullable Integer httpStatus,
                    final @Nullable String message) {
      this.code=code;
      this.payload=payload;
      this.httpStatus=httpStatus;
      this.message=message;
   }

   /**
    * Falls back when no HTTP status was recorded; for example, getHttpStatusOr(-1) is -1 for
    * NETWORK_UNAVAILABLE.
    */
   public int getHttpStatusOr(final int orValue) {
      Integer status=getHttpStatus();
      return status!=null ? status : orValue;
   }

   public @Nullable Integer getHttpStatus() {
      return httpStatus;
   }

   public @Nullable String getMessage() {
      return message;
   }

   /**
    * A payload held only as an object wrapper or a JSONObject yields null here.
    */
   public @Nullable JSONArray getPayloadArray() {
      if(payload instanceof JsonObjectOrArray) {
         JsonObjectOrArray joa=(JsonObjectOrArray)payload;
         return joa.getJsonArray();
      }
      else if(payload instanceof JsonArrayWrapper) {
         return ((JsonArrayWrapper)payload).getArray();
      }
      else if(payload instanceof JSONArray) {
         return (JSONArray)payload;
      }
      else {
         return null;
      }
   }

   public @Nullable JSONObject getPayloadObject() {
      if(payload instanceof JsonObjectOrArray) {
         JsonObjectOrArray joa=(JsonObjectOrArray)payload;
         return joa.getJsonObject();
      }
      else if(payload instanceof JsonObjectWrapper) {
         return ((JsonObjectWrapper)payload).getJsonObject();
      }
      else if(payload instanceof JSONObject) {
         return (JSONObject)payload;
      }
      else {
         return null;
      }
   }

   public @Nullable JsonArrayWrapper getPayloadValue() {
      if(payload instanceof JsonObjectOrArray) {
         JsonObjectOrArray joa=(JsonObjectOrArray)payload;
         return joa.getArrayWrapper();
      }
      else if(payload instanceof JsonArrayWrapper) {
         return (JsonArrayWrapper)this.payload;
      }
      else if(payload instanceof JSONArray) {
         // A raw array gets a new wrapper on every call, so two calls do not return the same
         // instance.
         return new JsonArrayWrapper((JSONArray)this.payload);
      }
      else {
         return null;
      }
   }

   public @Nullable JsonObjectWrapper getPayloadObjectValue() {
      if(payload instanceof JsonObjectOrArray) {
         JsonObjectOrArray joa=(JsonObjectOrArray)payload;
         return joa.getObjectWrapper();
      }
      else if(payload instanceof JsonObjectWrapper) {
         return (JsonObjectWrapper)this.payload;
      }
      else if(payload instanceof JSONObject) {
         return new JsonObjectWrapper((JSONObject)this.payload);
      }
      else {
         return null;
      }
   }

   public int getCode() { return this.code; }

   public boolean isUnauthorized() {
      // True only for a 401 reported as an invalid response code; the null check comes first
      // because the comparison unboxes the Integer.
      return code==NetResult.NetStatus.INVALID_RSP_CODE&&
             getHttpStatus()!=null&&
             getHttpStatus()==HttpsURLConnection.HTTP_UNAUTHORIZED;
   }

   public boolean isSuccessful() {
      // A SUCCESS code with a null payload still counts as unsuccessful.
      return NetStatus.isSuccess(code)&&payload!=null;
   }

   @Override
   public @NonNull String toString() {
      // For example, code 5 with HTTP status 401 and no message reads "NetResult [INVALID_RSP_CODE
      // 401 null]".
      return "NetResult ["+NetStatus.describe(code)+" "+getHttpStatus()+" "+message+"]";
   }
}
