/*
 * Builds and runs one HTTP request over HttpURLConnection and wraps the outcome in a NetResult. A
 * subclass supplies the request details by overriding the protected hooks: body, headers, input
 * and output files, extra multipart fields and progress. The constructor fixes the URL, method,
 * body type and a name used in logs. executeSync does the whole exchange on the calling thread: it
 * sets headers and the method, sends a string body or a multipart file, then streams the reply
 * into memory for parsed JSON or into a file for downloads. executeAsync and execute run the same
 * steps on an AsyncTaskV2 and pass the result to a handler, while run simply calls executeSync.
 */
package app.http;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.json.FileUtils;
import app.json.JsonHelper;
import app.json.JsonObjectOrArray;
import app.log.Log2;
import app.log.LogFormat;
import app.util.AsyncTaskV2;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

public class NetRequest
{    
    /**
     * Static, so setDebug turns body and response dumping on or off for every NetRequest at once,
     * not per instance.
     */
    private static boolean debug = false;
    
    @NonNull
    private static final String TAG = "NetRequest";
    
    /**
     * Sent in the multipart Content-Type header and handed to MultipartWriter; the two uses must
     * stay the same value or the server cannot split the parts.
     */
    private static final String BOUNDARY = "*****";
    
    @NonNull
    private final String url;
    /**
     * One of the HttpMethod constants; it picks the verb and whether a request body can be sent.
     */
    private final int method;
    /**
     * One of the ResultType constants, though the constructor calls it contentType; it decides
     * both the request headers and how the reply is stored.
     */
    private final int bodyType;
    @NonNull
    private final String name;
    /**
     * Checked after each chunk of the reply is read; once true the read loop stops and executeSync
     * returns result code 8.
     */
    @NonNull
    private final AtomicBoolean cancelled = new AtomicBoolean( false );

    /**
     * Only stores its arguments; nothing touches the network until execute, executeAsync,
     * executeSync or run is called.
     */
    public NetRequest( @HttpMethod.HttpMethodDef int method, @NonNull String url, @ResultType.ResultTypeDef int contentType, @NonNull String name )
    {
        this.url = url;
        this.method = method;
        this.bodyType = contentType;
        this.name = name;
    }
    
    public static void setDebug( boolean debug )
    {
        NetRequest.debug = debug;
    }
    
    /**
     * Prepares a fresh file for a download and returns a buffered stream to it, or null after
     * logging if any step fails. An existing file is deleted first so the reply never appends to
     * old content, and a directory at that path is refused.
     */
    @Nullable
    private static OutputStream openOutputStream( @NonNull File file )
    {
        if ( file.isDirectory() )
        {
            Log2.error( TAG, "getOutputStream is directory", file );
            return null;
        }
        
        if ( file.isFile() )
        {
            if ( !file.delete() )
            {
                Log2.error( TAG, "getOutputStream delete failed" );
                return null;
            }
        }
    
        try
        {
            File parent = file.getParentFile();
            if ( parent != null )
            {
                // The mkdirs result is not checked here; a failure shows up in the isFile test
                // below.
                parent.mkdirs();
            }
            file.createNewFile();
        }
        catch ( Exception e )
        {
            Log2.error( TAG, "getOutputStream Exception", e );
            e.printStackTrace();
            return null;
        }
        
        // Catches createNewFile returning false or a parent folder that could not be made, before
        // any stream is opened.
        if ( !file.isFile() )
        {
            Log2.error( TAG, "getOutputStream failed to setup file", file );
            return null;
        }
        
        OutputStream output;
        try
        {
            output = new FileOutputStream( file );
            output = new BufferedOutputStream( output );
        }
        catch ( FileNotFoundException e )
        {
            Log2.error( TAG, "getOutputStream FileNotFoundException", e );
            e.printStackTrace();
            return null;
        }
        
        return output;
    }
    
    /**
     * Same as executeAsync; this method never runs the request on the calling thread.
     */
    public void execute( @Nullable NetResult.ResultHandler handler )
    {
        executeAsync( handler );
    }
    
    @SuppressLint( "StaticFieldLeak" )
    public void executeAsync( @Nullable NetResult.ResultHandler handler )
    {
        AsyncTaskV2<Void, Void, NetResult> wrapper = new AsyncTaskV2<Void, Void, NetResult>( name, TAG )
        {
            @Override
            public NetResult doInBackground( @NonNull Void... voids )
            {
                // The handler sees the result twice: here on the worker thread right after
                // executeSync, and again through onPostExecute.
                NetResult result = NetRequest.this.executeSync();
                if ( handler != null )
                {
                    handler.onResultBackground( result );
                }
                return result;
            }
            
            @Override
            public void onPostExecute( @Nullable NetResult result, boolean cancelled )
            {
                if ( handler != null )
                {
                    handler.onResult( result );
                }
            }
        };
        wrapper.start( new Void[ 0 ] );
    }
    
    /**
     * Returns a NetResult for every handled outcome: code 0 with data on HTTP 200, 5 with the
     * parsed error body on any other status, and 2, 3, 8 or 4 when the URL is malformed, the
     * protocol fails, the read is cancelled or other I/O fails. Runtime exceptions are not caught
     * and reach the caller.
     */
    @NonNull
    public NetResult executeSync()
    {
        String httpMethodStr = HttpMethod.nameOf( method );
    
        Log2.verbose(TAG, "executeSync", httpMethodStr, url );
        
        NetResult result = null;
        
        String tag = "executeSync [" + httpMethodStr + " " + name + "]";
        
        URL uri;
        HttpURLConnection conn = null;
        try
        {
            uri = new URL( url );
            
            conn = HttpConnections.openConnection( uri );

            // Only string and file types get JSON headers and multipart gets its boundary header;
            // the stream type gets no content headers from this switch.
            switch ( bodyType )
            {
                case ResultType.TYPE_STRING:
                case ResultType.TYPE_FILE:
                    conn.setRequestProperty( "Content-Type", "application/json" );
                    conn.setRequestProperty( "Accept", "application/json" );
                    break;
                
                case ResultType.TYPE_MULTIPART:
                    conn.setRequestProperty( "Content-Type", "multipart/form-data;boundary=" + BOUNDARY );
                    conn.setRequestProperty( "Connection", "Keep-Alive" );
                    conn.setRequestProperty( "Accept", "application/json" );
                    break;
            }
            
            // Headers come as a flat array of alternating keys and values, so {"Authorization",
            // "x", "Accept-Language", "en"} sets two headers; the array must have even length or
            // reading i + 1 runs past its end. They are applied after the defaults, so a subclass
            // can replace them.
            String[] headers = getHeaders();
            if ( headers != null )
            {
                for ( int i = 0; i < headers.length; i += 2 )
                {
                    String key = headers[ i ];
                    String value = headers[ i + 1 ];
                    conn.setRequestProperty( key, value );
                }
            }
            
            // PUT and POST enable output so a body can be written; GET and DELETE never send one,
            // which the body step below tests through getDoOutput.
            switch ( method )
            {
                case HttpMethod.METHOD_PUT:
                    conn.setRequestMethod( "PUT" );
                    conn.setDoOutput( true );
                    conn.setDoInput( true );
                    break;
                
                case HttpMethod.METHOD_POST:
                    conn.setRequestMethod( "POST" );
                    conn.setDoOutput( true );
                    conn.setDoInput( true );
                    break;
                
                case HttpMethod.METHOD_GET:
                    conn.setRequestMethod( "GET" );
                    conn.setDoOutput( false );
                    conn.setDoInput( true );
                    break;
                
                case HttpMethod.METHOD_DELETE:
                    conn.setRequestMethod( "DELETE" );
                    conn.setDoOutput( false );
                    conn.setDoInput( true );
                    break;
            }
            
            // Both timeouts are in milliseconds, so 20 seconds each.
            conn.setReadTimeout( 20000 );
            conn.setConnectTimeout( 20000 );
            
            String body = null;
            // For string, file and stream types the body comes from getBody only when output is
            // enabled; otherwise body stays null and nothing is written after connect.
            switch ( bodyType )
            {
                case ResultType.TYPE_STRING:
                case ResultType.TYPE_FILE:
                case ResultType.TYPE_STREAM:
                    if ( conn.getDoOutput() )
                    {
                        body = getBody();
                        if ( debug )
                        {
                            Log2.verbose(TAG, tag, "==== >>> ====" );
                            Log2.verbose(TAG, tag, body );
                            Log2.verbose(TAG, tag, "==== >>> ====" );
                        }
                        
                        byte[] buffer = body.getBytes();
                        // Fixed-length mode needs the exact byte count up front; it matches
                        // because the write below encodes the same string the same way.
                        conn.setFixedLengthStreamingMode( buffer.length );
                        
                    }
                    
                    conn.connect();
                    
                    if ( body != null )
                    {
                        OutputStream out = conn.getOutputStream();
                        
                        out = new BufferedOutputStream( out );
                        out.write( body.getBytes() );
                        out.flush();
                        out.close();
                    }
                    break;
            }
    
            // Multipart writing relies on getOutputStream to open the connection, since connect is
            // not called for this type. The file part is written first, then any extra parts from
            // writeBody, then finish closes the form.
            switch ( bodyType )
            {
                case ResultType.TYPE_MULTIPART:
                    {
                        OutputStream out = conn.getOutputStream();
    
                        DataOutputStream output = new DataOutputStream( out );
                        MultipartWriter writer = new MultipartWriter( output, BOUNDARY );
    
                        File inputFile = getInputFile();
                        // The default getInputFile returns null, which becomes an IOException here
                        // and result code 4.
                        if (inputFile == null)
                        {
                            throw new IOException( "Forgot to override getInputFile " + name );
                        }
                        String fieldName = getFileFieldName();
                        writer.writeFile( fieldName, inputFile );
    
                        writeBody( writer );
    
                        writer.finish();
                    }
                    break;
            }
            
            // Reading the response code sends the request and waits for the reply when no earlier
            // step has done so.
            int rspCode = conn.getResponseCode();
            String rspMsg = conn.getResponseMessage();
            
            // Only 200 counts as success; any other status, including other 2xx codes such as 201
            // or 204, takes the error branch.
            if ( rspCode == HttpURLConnection.HTTP_OK )
            {
                int contentLength = conn.getContentLength();
                OutputStream output;
                File inFile = null;
                File outFile = null;
                Object resultData = null;
                
                if ( conn.getDoInput() )
                {
                    InputStream input = conn.getInputStream();
                    
                    // File and stream replies are written straight to the final output file on
                    // disk, while string and multipart replies are collected in memory for JSON
                    // parsing.
                    switch ( bodyType )
                    {
                        case ResultType.TYPE_FILE:
                        case ResultType.TYPE_STREAM:
                            {
                                inFile = getOutputFile();
                                outFile = getFinalOutputFile();
                                if ( inFile == null || outFile == null )
                                {
                                    throw new IOException( "No output file specified" );
                                }

                                output = openOutputStream( outFile );
                                if ( output == null )
                                {
                                    throw new IOException( "Could not setup output file " + outFile );
                                }
                            }
                            break;

                        case ResultType.TYPE_STRING:
                        case ResultType.TYPE_MULTIPART:
                            output = new ByteArrayOutputStream();
                            break;

                        default:
                            output = null;
                            break;
                    }

                    // Reads in 1024-byte chunks. With a content length of 2048, the first chunk
                    // gives total 1024 and percent 50 and the second gives 100, so onProgress gets
                    // 50 then 100; it is called only when the whole-number percent rises, and
                    // never when the server sends no length.
                    byte[] data = new byte[ 1024 ];
                    long total = 0;
                    int percent = -1;
                    StringBuilder buffer = new StringBuilder();
                    try
                    {
                    for (;;)
                    {
                        int count = input.read( data );
                        if ( count == -1 )
                        {
                            break;
                        }
                        if ( cancelled.get() )
                        {
                            throw new CancelledException();
                        }
    
                        total += count;
                        if ( contentLength > 0 )
                        {
                            // Multiplying by 100 before dividing keeps integer precision, and
                            // total is a long so the product does not overflow on large downloads.
                            int newPercent = (int) (( total * 100 ) / contentLength);
                            if ( newPercent > percent )
                            {
                                percent = newPercent;
                                onProgress( percent );
                            }
                        }
    
                        output.write( data, 0, count );
                        
                        if ( debug )
                        {
                            buffer.append( new String( data, 0, count ) );
                        }
                    }
    
                    if ( debug )
                    {
                        Log2.verbose(TAG, tag, "==== <<< ====" );
                        Log2.verbose(TAG, tag, buffer.toString() );
                        Log2.verbose(TAG, tag, "==== <<< ====" );
                    }
                    
                    }
                    finally
                    {
                        // Both streams are closed even when the read is cancelled or fails, so a
                        // partial file is flushed and released before the exception reaches the
                        // catch blocks.
                        input.close();
                        output.close();
                    }
                    
                    switch ( bodyType )
                    {
                        default:
                            resultData = null;
                            break;
                
                        case ResultType.TYPE_FILE:
                        case ResultType.TYPE_STREAM:
                            // the download went to the final output file; move it to the output file when they differ
                            if ( !inFile.equals( outFile ) )
                            {
                                Log2.verbose( TAG, tag, "move", FileUtils.moveFile( outFile, inFile, true ), inFile );
                            }
                    
                            if ( debug )
                            {
                                Log2.verbose(TAG, tag, "contentLength=", inFile.length() );
                            }
                            
                            // The caller receives the output file, which after any move holds the
                            // download.
                            resultData = inFile;
                            break;
                
                        case ResultType.TYPE_STRING:
                        case ResultType.TYPE_MULTIPART:
                            ByteArrayOutputStream buf = (ByteArrayOutputStream) output;
                            // The whole reply is decoded with the platform default charset and
                            // parsed as either a JSON object or a JSON array.
                            resultData = JsonObjectOrArray.parse( new String( buf.toByteArray() ) );
                            if ( debug )
                            {
                                Log2.verbose(TAG, tag, "contentLength=", buf.size() );
                            }
                            buf.close();
                            break;
                    }
                }
            
                // resultData stays null when input was disabled or the type is not listed above.
                result = new NetResult( 0, resultData, rspCode, rspMsg );
            }
            else
            {
                Log2.error(TAG, tag, "FAILED rspCode=" + rspCode, "rspMsg=" + rspMsg );
                // Non-200 replies carry their body on the error stream, which is read as a JSON
                // document for the result.
                InputStream in = conn.getErrorStream();
                JsonObjectOrArray resultData = JsonHelper.readDocument( in );
                if (in != null)
                {
                    in.close();
                }
                if ( debug )
                {
                    Log2.verbose(TAG, tag, "==== <<< ====" );
                    Log2.verbose(TAG, resultData );
                    Log2.verbose(TAG, tag, "==== <<< ====" );
                }
                
                result = new NetResult( 5, resultData, rspCode, rspMsg );
            }
        }
        catch ( MalformedURLException e )
        {
            // MalformedURLException and ProtocolException are subclasses of IOException, so their
            // handlers must come before the IOException one to keep their own codes.
            Log2.error(TAG, tag, "MalformedURLException", e );
            e.printStackTrace();
            result = new NetResult( 2, null, null, null );
        }
        catch ( ProtocolException e )
        {
            Log2.error(TAG, tag, " ProtocolException", e );
            e.printStackTrace();
            result = new NetResult( 3, null, null, null );
        }
        catch ( CancelledException e)
        {
            Log2.error(TAG, tag, " Cancelled", e );
            e.printStackTrace();
            result = new NetResult( 8, null, null, null );
        }
        catch ( IOException e )
        {
            Log2.error(TAG, tag, " IOException", e );
            e.printStackTrace();
            result = new NetResult( 4, null, null, null );
        }
        finally
        {
            // Runs on every path, including failures and uncaught exceptions, so this method does
            // not leave the connection open.
            if ( conn != null )
            {
                conn.disconnect();
            }
        }
        
        return result;
    }

    /**
     * Multipart requests must override this; the default reports an assertion and returns null,
     * which executeSync turns into an IOException.
     */
    @Nullable
    protected File getInputFile()
    {
        Log2.reportAssertion( "Forgot to override getInputFile " + name );
        return null;
    }
    
    public @HttpMethod.HttpMethodDef int getMethod()
    {
        return method;
    }
    
    /**
     * File and stream requests must override this; when it or getFinalOutputFile returns null the
     * download fails with result code 4.
     */
    @Nullable
    protected File getOutputFile()
    {
        Log2.reportAssertion( "Forgot to override getOutputFile " + name );
        return null;
    }
    
    /**
     * Target for the download while the reply is read; overriding it with a different file makes
     * executeSync move the finished file to getOutputFile.
     */
    @Nullable
    protected File getFinalOutputFile()
    {
        return getOutputFile();
    }
    
    @NonNull
    public String getUrl()
    {
        return url;
    }
    
    /**
     * Form field name under which the multipart file part is written.
     */
    @NonNull
    protected String getFileFieldName()
    {
        return "file";
    }
    
    /**
     * Sent only for PUT and POST with string, file or stream types; the empty default still sets a
     * zero content length.
     */
    @NonNull
    protected String getBody()
    {
        return "";
    }
    
    /**
     * Must return key and value pairs in order; null adds no headers.
     */
    @Nullable
    protected String[] getHeaders()
    {
        return null;
    }
    
    /**
     * Called after the file part and before the closing boundary, so a subclass can add extra form
     * fields.
     */
    protected void writeBody( @NonNull MultipartWriter writer ) throws IOException
    {
    }
    
    /**
     * Receives a whole-number percent on the thread running executeSync, only when the server
     * reports a content length.
     */
    protected void onProgress( int progress )
    {
    }
    
    @NonNull
    public NetResult run()
    {
        return executeSync();
    }
    
    private static class CancelledException extends Exception
    {
    }

    /**
     * Integer constants for the HTTP verb; HttpMethodDef is a source-only marker annotation for
     * the parameters and return values that take them.
     */
    public static class HttpMethod
    {
        @Retention( RetentionPolicy.SOURCE )
        public @interface HttpMethodDef
        {
        }
    
        public static final int METHOD_PUT = 0;
        public static final int METHOD_POST = 1;
        public static final int METHOD_DELETE = 2;
        public static final int METHOD_GET = 3;

        /**
         * Maps a constant to its verb for logs; an unknown value is reported as an assertion and
         * rendered as UNKNOWN_ followed by the number, for example UNKNOWN_7.
         */
        @NonNull
        public static String nameOf( @HttpMethod.HttpMethodDef int defValue )
        {
            String str;
            switch ( defValue )
            {
                case METHOD_PUT     : str = "PUT";      break;
                case METHOD_POST    : str = "POST";     break;
                case METHOD_DELETE  : str = "DELETE";   break;
                case METHOD_GET     : str = "GET";      break;
                
                default:
                    Log2.reportAssertion( defValue );
                    str = "UNKNOWN_" + defValue;
                    break;
            }
            return str;
        }
    }
    
    /**
     * Body and reply modes: string and multipart replies become parsed JSON, while file and stream
     * replies are saved to disk.
     */
    public static class ResultType
    {
        @Retention( RetentionPolicy.SOURCE )
        public @interface ResultTypeDef
        {
        }
        
        public static final int TYPE_STRING = 0;
        public static final int TYPE_FILE = 1;
        public static final int TYPE_STREAM = 2;
        public static final int TYPE_MULTIPART = 3;
        
    }
}
