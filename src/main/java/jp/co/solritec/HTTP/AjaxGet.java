/*
 * Downloads one URL into a file on a background thread and reports byte counts back to the owning
 * connection as chunks arrive. The connection sets id, url and file before execute. doInBackground
 * streams the body in 16 KB chunks, and each chunk triggers a progress callback. Back on the main
 * thread, the result goes to finish or error, while a cancelled task deletes its file instead.
 */
package jp.co.solritec.HTTP;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;

public class AjaxGet extends AsyncTask< Void, Void, Boolean > {

    /**
     * Weak, so a pending task does not by itself keep the connection from being collected.
     */
    private WeakReference< HTTPConnection > http = null;

    public int  id  = -1;
    public URL  url = null;
    public File file = null;

    private final int BUFFER_SIZE = (1024 * 16);
    private byte[] buffer = new byte[ BUFFER_SIZE ];
    private int contentLength = 0;
    private int amount = 0;

    protected AjaxGet( HTTPConnection h ) {

        http =  new WeakReference< HTTPConnection >( h );
    }

    @Override
    protected Boolean doInBackground( Void... params ) {

        BufferedInputStream bis = null;
        FileOutputStream fs = null;
        try {
            URLConnection conn = url.openConnection();
            bis = new BufferedInputStream( conn.getInputStream() );
            fs = new FileOutputStream( file );
            // Is -1 when the server sends no length, and is passed to progress unchanged.
            contentLength = conn.getContentLength();

            while ( ! this.isCancelled() ) {
                int len = bis.read( buffer );
                if ( len == -1 ) {
                    break;
                }
                fs.write( buffer, 0, len );
                amount += len;
                publishProgress();
            }
            // Cancellation also leaves the loop and returns true here, but AsyncTask then delivers
            // onCancelled instead of onPostExecute.
            return new Boolean( true );
        } catch ( IOException e ) {
            return new Boolean( false );
        } finally {
            try {
                if ( fs != null ) {
                    fs.flush();
                    fs.close();
                }
                if ( bis != null ) {
                    bis.close();
                }
            } catch (IOException e) {
                // close failures are ignored
            }
        }
    }

    @Override
    protected void onProgressUpdate( Void... progress )
    {
        http.get().progress( this, contentLength, amount );
    }

    @Override
    protected void onCancelled( Boolean bool )
    {
        // AsyncTask calls this, not onPostExecute, once the task was cancelled.
        file.delete();
    }

    @Override
    protected void onPostExecute( Boolean bool )
    {
        if ( bool.booleanValue() ) {
            http.get().finish( this, file );
        } else {
            http.get().error( this, url );
        }
    }

}
