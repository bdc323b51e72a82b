/*
 * Links a SportTracks account through OAuth2 and uploads FIT workouts to it as JSON. getAuthUrl
 * builds the browser authorization URL and stores a random state, which isValidState later checks;
 * authorize then exchanges the returned code for tokens on a background AccessTokenTask. That task
 * stores both tokens on success and reports the outcome to its callback either way. Each upload
 * first runs a RefreshTokenTask and starts an UploadTask only when that succeeds. The UploadTask
 * wraps the FIT bytes in base64 inside a temporary JSON file, posts it with the access token and
 * records the numeric id from the reply.
 */
package com.ralrevio.support.share;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.fit.session.FitFile;
import app.fit.session.WorkoutId;
import app.http.HttpConnections;
import app.json.JsonHelper;
import app.json.StreamHelper;
import app.log.Log2;
import app.log.LogFormat;
import app.util.TimedAsyncTask;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Client to upload to sporttracks.
 * 
 * importing a FIT file { "format":"FIT", "data":"<base64-encoded-activity>" }
 */
public class SportTracksClient extends FitUploadShare {
	/**
	 * Sent as client_id in the authorization URL and in both token requests, and as the Api-Key
	 * header on every token call.
	 */
	@NonNull
    private static final String CLIENT_ID = "YOUR_CLIENT_ID";
    
	/**
	 * Sent as client_secret in the form body of both the code exchange and the refresh request.
	 */
	@NonNull
    private static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";

	/**
	 * Used whole as the redirect_uri; getRedirectUri returns it unchanged, so the authorization
	 * URL and the code exchange carry the same string.
	 */
	@NonNull
	private static final String REDIRECT_URI_PREFIX = "example-oauth://oauth.example/sporttracks/";
	
	/**
	 * Base of the browser URL to which getAuthUrl appends the client, redirect, response type and
	 * state parameters.
	 */
	@NonNull
    private static final String AUTHORIZE_URL = "https://api.sporttracks.mobi/oauth2/authorize";
    
	/**
	 * Target of every AccessTokenTask POST; buildRequestBody also parses it, but only to borrow a
	 * Uri.Builder for encoding, and keeps just the query.
	 */
	@NonNull
    private static final String TOKEN_URL = "https://api.sporttracks.mobi/oauth2/token";
    
	/**
	 * Receives the JSON body built by UploadTask.writeJsonFile, with the FIT file base64-encoded
	 * inside it.
	 */
	@NonNull
    private static final String UPLOAD_URL = "https://api.sporttracks.mobi/api/v2/fileUpload";
    
	@NonNull
    private static final String TAG = "SportTracksClient";

    /**
     * Sent with the last authorization request; the redirect must bring it back.
     */
    @Nullable
    private String state = null;
    
	public SportTracksClient(@NonNull Context context) {
		super(context);
	}

	/**
	 * The content argument is the authorization code from the redirect; the exchange runs as a
	 * background task, and the callback gets true only if both tokens were stored.
	 */
	@Override
    public void authorize(@NonNull ShareSiteClient.BooleanCallback callback,
                          @NonNull String content) {
        new AuthorizationCodeTask(content, callback).start();
	}

    @Override
    @NonNull
    public String getAuthUrl() {
        // If parsing or building fails at any step, an assertion is reported and an empty string
        // is returned instead of a URL.
        Uri uri = Uri.parse(AUTHORIZE_URL);
        
        if (uri != null) {
            Uri.Builder builder = uri.buildUpon();
            
            if (builder != null) {
                builder.appendQueryParameter("client_id", CLIENT_ID);
                // getRedirectUri() returns the redirect prefix, and the token exchange must send
                // the same value.
                builder.appendQueryParameter("redirect_uri", getRedirectUri());
                
                builder.appendQueryParameter("response_type", "code");
                // Each call makes a fresh UUID and overwrites the previous state, so only the URL
                // from the most recent call passes isValidState.
                state = UUID.randomUUID().toString();
                builder.appendQueryParameter("state", state);
                uri = builder.build();

                if (uri != null) return uri.toString();
            }
        }
        
        Log2.reportAssertion("getAuthorizeUrl Invalid URL");
        return "";
    }

	@Override
	@NonNull
	public ShareSite getAccount() {
		return ShareSite.SPORTTRACKS;
	}

	@Override
	@NonNull
	protected String getLogTag() {
		return TAG;
	}

	@Override
	@NonNull
	public String getRedirectUri() {
		return REDIRECT_URI_PREFIX;
	}

	/**
	 * Returns false until getAuthUrl has run, because state starts null; a null argument also
	 * fails, since equals(null) is false.
	 */
	@Override
	public boolean isValidState(@Nullable String state) {
		return (this.state != null) && this.state.equals(state);
	}

    /**
     * Shared base for the two token requests: subclasses supply the form body and the failure
     * policy, onBackground posts the body and parses the reply, and onComplete stores tokens and
     * calls back.
     */
    @SuppressLint("StaticFieldLeak")
    private abstract class AccessTokenTask extends TimedAsyncTask<Void, Integer, String[]> {
        @NonNull
        private static final String TAG = "SportTracksClient-AccessTokenTask";

        @NonNull
        protected final ShareSiteClient.BooleanCallback callback;
        
        AccessTokenTask(@NonNull String tag, @NonNull ShareSiteClient.BooleanCallback callback) {
            super(tag, "AccessTokenTask");
            this.callback = callback;
        }

        /**
         * Returns {accessToken, refreshToken}, or null on a non-200 reply, unparsable JSON, a
         * missing token or a network error; errors are logged, never thrown.
         */
        @Override
        @Nullable
        protected String[] onBackground(@NonNull Void[] params) {
            HttpURLConnection urlConn = null;
            String[] tokens = null;
            
            try {
            	urlConn = HttpConnections.openConnectionWithMethod(new URL(TOKEN_URL), "POST");
	            // The body is built first so its byte count can go into Content-Length before the
	            // output stream is opened.
	            String data = buildRequestBody(); 
	            byte[] postData = data.getBytes();
	            urlConn.setRequestProperty("Api-Key", CLIENT_ID);
                urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                urlConn.setRequestProperty("Content-Length", "" + postData.length);
                urlConn.setRequestProperty("Content-Language", "en-US");

                // Only the connect step is limited, to 20 seconds; no read timeout is set on this
                // connection.
                urlConn.setConnectTimeout(20000);
                urlConn.setUseCaches(false);
                urlConn.setDoInput(true);
                urlConn.setDoOutput(true);

                // Send request
                DataOutputStream output = new DataOutputStream(urlConn.getOutputStream());
                // The body must be written and the stream closed before getResponseCode, which
                // completes the request and waits for the status.
                output.writeBytes(data);
                output.flush();
                output.close();
                // Only 200 counts as success here; any other status, 201 included, leaves tokens
                // null.
                int rspCode = urlConn.getResponseCode(); 
                if (rspCode == HttpURLConnection.HTTP_OK) {
                    Log2.info(TAG, "doInBackground ok rspCode", rspCode);
                    InputStream is = urlConn.getInputStream();
                    JSONObject jsonObject = JsonHelper.objectFromStream(is);

                    if (jsonObject != null) {
                        String accessToken = (String) JsonHelper.getValue(jsonObject, "access_token");
                        String refreshToken = (String) JsonHelper.getValue(jsonObject, "refresh_token");
                        
                        if (refreshToken == null) {
                            // If missing use our previous refresh token 
                            refreshToken = getRefreshToken();
                        }
                        
                        // Both values must be present; if the reply lacks a refresh token and none
                        // is stored either, tokens stays null and onComplete treats it as a
                        // failure.
                        if ((accessToken != null) && (refreshToken != null)) {
                            Log2.info(TAG, "doInBackground accessToken & refreshToken found");
                            tokens = new String[2];
                            tokens[0] = accessToken;
                            tokens[1] = refreshToken;
                        }
                        else {
                            Log2.error(TAG, "doInBackground accessToken", LogFormat.okOrFailed(accessToken != null),
                                    "refreshToken", LogFormat.okOrFailed(refreshToken != null));
                        }
                    }
                    else {
                        Log2.error(TAG, "doInBackground invalid json response");
                    }
                }
                else {
                    Log2.error(TAG, "doInBackground failure rspCode", rspCode);
                }
            } 
            catch (MalformedURLException e) {
                Log2.error(TAG, "doInBackground MalformedURLException", e.getMessage());
                e.printStackTrace();
            }
            catch (IOException e) {
                Log2.error(TAG, "doInBackground IOException", e.getMessage());
                e.printStackTrace();
            }
            finally {
                // Runs on every path, including the caught exceptions, so the connection is
                // released even when no tokens were found.
                if (urlConn != null) urlConn.disconnect();
            }
            
        	return tokens;
        }

        @NonNull
        protected abstract String buildRequestBody();

        @Override
        protected void onComplete(@Nullable String[] result, boolean wasCancelled) {
            // Success means exactly two non-null strings, the shape onBackground builds.
            boolean success = (result != null) && (result.length == 2) 
            && (result[0] != null) && (result[1] != null);
            
            Log2.infoOrError(TAG, success, "onPostExecute tokens=", LogFormat.okOrFailed(success));
            
            if (success) {
                setTokens(result[0], result[1]);
            }
            else {
                onAuthFailed();
            }

            // Runs for both outcomes, after the tokens are stored or the subclass failure hook has
            // run.
            callback.onResult(success);
        }
        
        /**
         * Subclass hook for a failed exchange; it runs before the callback is told the result.
         */
        protected abstract void onAuthFailed();
    }

    @SuppressLint("StaticFieldLeak")
	private class AuthorizationCodeTask extends AccessTokenTask {
        @NonNull
        final String authCode;
        
        AuthorizationCodeTask(@NonNull String authCode, @NonNull ShareSiteClient.BooleanCallback callback) {
            super(TAG, callback);
            this.authCode = authCode;
        }

        @Override
        @NonNull 
        protected String buildRequestBody() {
            // The builder only encodes the pairs: host and path are dropped and the query string
            // alone is returned as the form body, such as
            // client_secret=...&grant_type=authorization_code&... .
            Uri uri = Uri.parse(TOKEN_URL);
            
            if (uri != null) {
                Uri.Builder builder = uri.buildUpon();
                
                if (builder != null) {
                    builder.appendQueryParameter("client_secret", CLIENT_SECRET);
                    builder.appendQueryParameter("grant_type", "authorization_code");
                    builder.appendQueryParameter("client_id", CLIENT_ID);
                    // Must equal the redirect_uri sent by getAuthorizeUrl, which is also
                    // getRedirectUri().
                    builder.appendQueryParameter("redirect_uri", getRedirectUri());
                    builder.appendQueryParameter("code", authCode);
                    // A fixed literal is sent here, not the random value that getAuthUrl stored in
                    // the state field.
                    builder.appendQueryParameter("state", "none");
                    
                    uri = builder.build();
                    if (uri != null) {
                        String query = uri.getQuery();
                        if (query != null) return query;                    	                
                    }
                }
            }
            
            // The empty string reaches onBackground unchecked, so the POST is still sent with an
            // empty body.
            Log2.reportAssertion("getContent Invalid URL");
            return "";
        }

        @Override
        protected void onAuthFailed() {
            Log2.error(TAG, "onAuthFailed deleting tokens");
            deauthorize();
        }
    }
    
    @SuppressLint("StaticFieldLeak")
	private class RefreshTokenTask extends AccessTokenTask {
        RefreshTokenTask(@NonNull ShareSiteClient.BooleanCallback callback) {
            super(TAG, callback);
        }

        @Override
        @NonNull 
        protected String buildRequestBody() {
            Uri uri = Uri.parse(TOKEN_URL);
            
            if (uri != null) {
                Uri.Builder builder = uri.buildUpon();
                
                if (builder != null) {
                    builder.appendQueryParameter("client_secret", CLIENT_SECRET);
                    builder.appendQueryParameter("grant_type", "refresh_token");
                    builder.appendQueryParameter("client_id", CLIENT_ID);
                    // Uses the refresh token saved by an earlier setTokens call.
                    builder.appendQueryParameter("refresh_token", getRefreshToken());
                    builder.appendQueryParameter("state", "none");
                    uri = builder.build();
                    
                    if (uri != null) {
                        String query = uri.getQuery();
                        if (query != null) return query;                    	                
                    }
                }
            }
            
            Log2.reportAssertion("Invalid URL");
            return "";
        }

        @Override
        protected void onAuthFailed() {
            Log2.error(TAG, "onAuthFailed keeping tokens");
        }
    }
    
    /**
     * Every upload refreshes the token first; the refresh and the upload run as two background
     * tasks, chained through this callback.
     */
    @Override
    protected void uploadFitFile2(@NonNull final FitFile fitFile,
			@Nullable final ShareSiteClient.UploadListener listener) {
		Log2.info(TAG, "uploadFile refreshing access token");
		
		new RefreshTokenTask(new ShareSiteClient.BooleanCallback() {
			@Override
			public void onResult(boolean success) {
				Log2.infoOrError(TAG, success, "uploadFile onAuthorize", LogFormat.okOrFailed(success));
				
				// The key is read before branching so that the upload task and the error report
				// name the same workout.
				WorkoutId workoutId = fitFile.getKey();
				
				if (success) {
					 new UploadTask(fitFile.getFile(), workoutId, listener).start();
				}
				else {
				    // With no listener, a failed refresh is only logged.
				    if (listener != null) {
				        ShareSiteUploadError error = new ShareSiteUploadError(ShareSiteClient.UploadStatus.AUTH_ERROR, 
	                            "Failed to refresh access token");
				        listener.onError(workoutId, getAccount(), error);
				    }
				}
			}
		}).start();
	}
    
    @SuppressLint("StaticFieldLeak")
	private class UploadTask extends ShareSiteClient.UploadTask {
    	@NonNull
        private static final String TAG = "SportTracksClient-UploadTask";
		
    	@NonNull
		final File file;
    	
    	/**
    	 * Formats the fitFile as JSON and attempts to upload it to SportTracks.
    	 */
    	UploadTask(@NonNull File file,
                   @NonNull WorkoutId workoutId, 
                   @Nullable ShareSiteClient.UploadListener listener) {
            super(SportTracksClient.TAG, SportTracksClient.this.getAccount(), workoutId, listener);
            this.file = file;
        }

    	/**
    	 * Create a .tp.json file from the specified file to upload to sporttracks.
    	 * 
    	 * @return null if it failed to create the file. You must delete this file when done with it.
    	 */
    	@Nullable
    	private File writeJsonFile(@NonNull File file) {
    		File out = null;
    		InputStream in = null;
    		OutputStream os = null;
    		boolean ok = false;

    		try {
                // The temp file sits beside the source with .tp.json appended, so ride.fit becomes
                // ride.fit.tp.json; an existing file of that name is overwritten.
                out = new File(file.getAbsolutePath() + ".tp.json");
                os = new FileOutputStream(out);
                in = new FileInputStream(file);
    			
              	// The JSON wrapper is written by hand so that the base64 payload can be streamed
              	// chunk by chunk rather than built as one string in memory.
              	os.write("{".getBytes());
               	os.write("\"format\": \"FIT\",".getBytes());
               	os.write("\"data\": \"".getBytes());
   	            // 1020 is 340 groups of 3 bytes, each group becoming 4 characters, so a full
   	            // buffer encodes without '=' padding.
   	            byte[] buf = new byte[1020]; // 1020 bytes are always encoded into 1360 bytes. base64
   	            int bytes;
   	            while ((bytes = in.read(buf)) > 0) {
   	            	// NO_WRAP keeps line breaks out of the JSON string value.
   	            	byte[] raw = Base64.encode(buf, 0, bytes, Base64.NO_WRAP);
   	            	os.write(raw, 0, raw.length);
   	            }                    
               	os.write("\"}".getBytes());

               	// ok is set only after the closing quote and brace are written; an exception
               	// before this point leaves it false.
               	ok = true;
            }
            catch (FileNotFoundException e) {
            	Log2.error(TAG, "writeJsonFile FileNotFoundException", e);
                e.printStackTrace();
            }
            catch (IOException e) {
            	Log2.error(TAG, "writeJsonFile IOException", e);
                e.printStackTrace();
            }
            finally {
            	if (in != null)
            		try { in.close(); } catch (IOException e) {Log2.error(TAG, "writeJsonFile IOException (close in)", e); e.printStackTrace();};
            	if (os != null)
            		try { os.close(); } catch (IOException e) {Log2.info(TAG, "writeJsonFile IOException (close out)", e); e.printStackTrace();};
            }
                               
            // On failure the partial file is deleted and null is returned, so callers get either a
            // complete document or nothing.
            if (!ok) {
            	boolean deleted = out.delete();
            	Log2.infoOrError(TAG, deleted, "writeJsonFile delete", LogFormat.okOrFailed(deleted));
            	out = null;
            }
            
            return out;
    	}
    	
    	@Override
    	@Nullable
        protected ShareSiteUploadError uploadWorkout() {
            Log2.info(TAG, "doUpload");

            // format the FIT file into .tp.json file that SportTracks can import via a healthy URL connection
            File jsonFile = writeJsonFile(file);
            if (jsonFile == null) {
                Log2.error(TAG, "doUpload writeJsonFile() FAILED");
            	return new ShareSiteUploadError(ShareSiteClient.UploadStatus.IO_ERROR, "Failed to export file");
            }


            HttpURLConnection urlConn = null;
            ShareSiteUploadError error = null;
            
            try {
                // Send the contents of the temporary file to the server
            	URL serverUrl = new URL(UPLOAD_URL); 
            	urlConn = HttpConnections.openConnectionWithMethod(serverUrl, "POST");
                // Both the connect and the read steps are limited to 30 seconds.
                urlConn.setConnectTimeout(30000);
                urlConn.setReadTimeout(30000);
            	// The access token is read here, after the RefreshTokenTask in uploadFitFile2 has
            	// stored its renewed value.
            	urlConn.setRequestProperty("Authorization", "Bearer " + SportTracksClient.this.getAccessToken());
            	urlConn.setDoOutput(true);
            	urlConn.setRequestProperty("Content-Type", "application/json");
            	
            	OutputStream os = urlConn.getOutputStream();
            	if (os == null) {
                    error = new ShareSiteUploadError(ShareSiteClient.UploadStatus.IO_ERROR);
                    Log2.error(TAG, "doUpload StreamHelper.writeFile() FAILED");
            	}
            	else {
            		// writeFile copies the temp file into the request body; a false result skips
            		// reading the response.
            		if (!StreamHelper.writeFile(jsonFile, os)) {
            			error = new ShareSiteUploadError(ShareSiteClient.UploadStatus.IO_ERROR);
            			Log2.error(TAG, "doUpload StreamHelper.writeFile() FAILED");
            		}
            		else {
                        int rspCode = urlConn.getResponseCode();
                        // Both 200 and 201 are accepted as a successful upload.
                        if ((rspCode != HttpURLConnection.HTTP_OK) && (rspCode != HttpURLConnection.HTTP_CREATED)) {
                            // 201 = HTTP_CREATED
                            String rspMsg = urlConn.getResponseMessage();
                            Log2.error(TAG, "doUpload rspCode", rspCode, "FAILED", rspMsg);

                            // The server's error body is logged for diagnosis, and the returned
                            // error carries the HTTP code and message.
                            String response = StreamHelper.readStream(urlConn.getErrorStream());
                            Log2.error(TAG, "========");
                            Log2.error(TAG, response);
                            Log2.error(TAG, "========");
                            error = new ShareSiteUploadError(rspCode, rspMsg);
                        }
                        else {
                            Log2.info(TAG, "uploadFile rspCode", rspCode, "OK");
                            
                            String response = StreamHelper.readStream(urlConn.getInputStream());
                            Log2.info(TAG, "========");
                            Log2.info(TAG, response);
                            Log2.info(TAG, "========");

                            String id = null;
                            try {
                                // A missing fitnessActivities or uris key throws a JSONException
                                // here, which is caught below and leaves id null.
                                JSONObject jsonObject = new JSONObject(response);
                                JSONObject json2 = jsonObject.getJSONObject("fitnessActivities");
                                if (json2 != null) {
                                    JSONArray jsonArray = json2.getJSONArray("uris");
                                    if ((jsonArray != null) && (jsonArray.length() > 0)) {
                                        String uri = jsonArray.getString(0);
                                        // trailing digits of the activity URI are the site workout id
                                        Pattern pattern = Pattern.compile("[0-9]+\\z");
                                        // \z anchors at the very end of the input, so a URI ending
                                        // in /12345 yields 12345, and a URI that does not end in
                                        // digits yields no id.
                                        if ((pattern != null) && (uri != null)) {
                                            Matcher matcher = pattern.matcher(uri);
                                            if (matcher.find()) {
                                                id = matcher.group(0);
                                            }
                                        }
                                    }
                                    else {
                                        Log2.error(TAG, "doUpload unexpected JSON response");
                                    }
                                }
                            }                        
                            catch (JSONException e) {
                                Log2.error(TAG, "doUpload JSONException", e);
                            }                                                                                
                            
                            // An upload that the server accepted is still reported as IO_ERROR
                            // when no id can be extracted from the reply.
                            if (id == null){
                                error = new ShareSiteUploadError(ShareSiteClient.UploadStatus.IO_ERROR);
                                Log2.error(TAG, "doUpload could not extract id from response");
                            }
                            else {
                                Log2.info(TAG, "doUpload siteWorkoutId", id);
                                setSiteWorkoutId(id);
                            }
                        }
            		}
            	}
            }
            catch (MalformedURLException e) {            
            	error = new ShareSiteUploadError(ShareSiteClient.UploadStatus.URL_ERROR);
                Log2.error(TAG, "doUpload MalformedURLException", e.getMessage());
                e.printStackTrace();
            }
            catch (IOException e) {
                error = new ShareSiteUploadError(ShareSiteClient.UploadStatus.IO_ERROR);
                Log2.error(TAG, "doUpload IOException", e.getMessage());
                e.printStackTrace();
            }
            finally {
            	if (urlConn != null) urlConn.disconnect();
            }

            // the temporary json file is no longer needed and should be deleted
            boolean deleted = jsonFile.delete();
        	// The delete runs on every path after writeJsonFile succeeded, including HTTP and IO
        	// errors; a failed delete is only logged.
        	Log2.infoOrError(TAG, deleted, "doUpload delete tmp upload JSON file", 
        			LogFormat.okOrFailed(deleted));

            return error;
        }
    }

}
