/*
 * Writes a multipart/form-data body to a stream. Each writeFile or writeField call emits one part
 * opened by "--" plus the boundary. finish must be called last to write the closing "--boundary--"
 * line, flush and close the stream. An optional listener receives a percentage as file bytes are
 * copied.
 */
package app.http;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class MultipartWriter {
   public interface ProgressListener {
      void onProgress(int percentComplete);
   }

   private static final @NonNull String CRLF="\r\n";
   private static final @NonNull String BOUNDARY_PREFIX="--";

   private static final @NonNull String CHARSET="UTF-8";

   private final @NonNull DataOutputStream out;
   private final @NonNull  String boundary;
   private @Nullable ProgressListener progressListener;

   public MultipartWriter(final @NonNull DataOutputStream out, final @NonNull String boundary) {
      this.out=out;
      this.boundary=boundary;
   }

   public void writeFile(
         final @NonNull String fieldName, final @NonNull File file)
            throws IOException {
      out.writeBytes(BOUNDARY_PREFIX+boundary+CRLF);
      out.writeBytes("Content-Disposition: form-data; name=\""+fieldName
            +"\"; filename=\""+file.getName()+"\""+CRLF);
      out.writeBytes(CRLF);
      // The input stream is closed in the finally block even if a read or write fails.
      FileInputStream in = new FileInputStream(file.getAbsoluteFile());
      try {
      // Each chunk is at most 65536 bytes, capped by what the stream reports it can give without
      // blocking.
      int bytesAvailable=Math.min(in.available(),65536);
      int bufferSize=bytesAvailable;
      byte[] buffer = new byte[bufferSize];
      int bytesRead = in.read(buffer, 0, bufferSize);
      long sizeTotal=file.length(), sizeUploaded=0L;
      while (bytesRead > 0) {
         out.write(buffer,0,bytesRead);
         if(progressListener!=null) {
            sizeUploaded+=bytesRead;
            // The percentage is bytes written so far over the file length; for example, 30000 of
            // 120000 bytes gives 25.
            progressListener.onProgress((int)(sizeUploaded*100L/sizeTotal));
         }
         bytesAvailable=Math.min(in.available(),65536);
         bufferSize=bytesAvailable;
         bytesRead = in.read(buffer,0,bufferSize);
      }
      out.writeBytes(CRLF);
      } finally {
      in.close();
      }
   }

   public void writeField(
         final @NonNull String fieldName, final @NonNull String value)
            throws IOException {
      out.writeBytes(BOUNDARY_PREFIX+boundary+CRLF);
      out.writeBytes("Content-Disposition: form-data; name=\""+fieldName+"\""+CRLF);
      out.writeBytes("Content-Type: text/plain; charset="+CHARSET+CRLF);
      out.writeBytes(CRLF);
      // Headers go through writeBytes, which keeps only the low byte of each char, while the value
      // is encoded as UTF-8 to match the declared charset.
      out.write(value.getBytes("UTF-8"));
      out.writeBytes(CRLF);
   }

   public void finish() throws IOException {
      out.writeBytes(BOUNDARY_PREFIX+boundary+BOUNDARY_PREFIX+CRLF);
      out.flush();
      out.close();
   }

   public void setProgressListener(final @NonNull ProgressListener progressListener) {
      this.progressListener=progressListener;
   }
}
