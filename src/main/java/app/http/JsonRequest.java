/*
 * Builds a request whose body is a JSON object assembled through chained put calls. getBody
 * serializes whatever the object holds at the moment it is called, so puts made after construction
 * still change the body.
 */
package app.http;

import androidx.annotation.NonNull;

import app.json.JsonHelper;

import org.json.JSONObject;

public class JsonRequest extends NetRequest {
   private @NonNull JSONObject params;

   public JsonRequest(final int method, final @NonNull String url, final @NonNull String tag) {
      super(method, url, 0, tag);
      params=new JSONObject();
   }

   @Override
   protected @NonNull String getBody() {
      return params.toString();
   }

   public @NonNull JsonRequest put(final @NonNull String name, final @NonNull Object val) {
      JsonHelper.putValue(params,name,val);
      return this;
   }

   public @NonNull JsonRequest putNested(
         final @NonNull String nestedObjectKey,
         final @NonNull String name,
         final @NonNull Object val) {
      // optJSONObject yields null when the key is absent or holds a non-object, and in either case
      // a fresh object is stored under that key.
      JSONObject nestedObject=params.optJSONObject(nestedObjectKey);
      if(nestedObject==null) {
         nestedObject=new JSONObject();
         JsonHelper.putValue(params,nestedObjectKey,nestedObject);
      }
      JsonHelper.putValue(nestedObject,name,val);
      return this;
   }

   public @NonNull JsonRequest putObject(final @NonNull String name, final @NonNull JSONObject object) {
      JsonHelper.putValue(params,name,object);
      return this;
   }

   public @NonNull JsonRequest setParams(final @NonNull JSONObject params) {
      // Keeps the given object itself, so later puts write into the caller's object.
      this.params=params;
      return this;
   }
}
