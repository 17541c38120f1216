/*
 * Starts and tracks background file downloads, giving each an integer id and forwarding its
 * progress, completion or failure to an optional delegate. download creates a task, lists it in a
 * vector guarded by its own lock, and runs it. The task calls back progress, finish or error, and
 * the last two drop it from the list. cancel stops one task by id, and destroy cancels them all
 * and clears the delegate and context.
 */
package jp.co.solritec.HTTP;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Vector;

public class HTTPConnection {

    private Context applicationContext = null;
    private Vector< AjaxGet > tasks = new Vector< AjaxGet >();
    private int nextId = 0;

    public HTTPConnectionDelegate delegate = null;

    public HTTPConnection( Context context ) {

        applicationContext = context;
    }

    /**
     * Returns the new task's id, or -1 when url is null or no temporary file could be made. A null
     * file means a fresh temp file named with ajaxGet and tmp in the external cache directory.
     */
    public int download( URL url, File file ) {

        if ( url == null ) {
            return -1;
        }

        if ( file == null ) {
            try {
                file = File.createTempFile( "ajaxGet", "tmp", applicationContext.getExternalCacheDir() );
            } catch ( IOException e ) {
                return -1;
            }
        }

        AjaxGet task = new AjaxGet( this );
        synchronized ( tasks ) {
            tasks.addElement( task );
        }
        // Each task gets an id of its own, which stays when other tasks leave the vector.
        task.id = nextId++;
        task.url = url;
        task.file = file;

        task.execute();

        return task.id;
    }

    public void cancel( int id ) {

        synchronized ( tasks ) {
            // Ids of no listed task are ignored.
            for ( AjaxGet task: tasks ) {
                if ( task.id == id ) {
                    task.cancel( true );
                    tasks.removeElement( task );
                    return;
                }
            }
        }
    }

    protected void progress( AjaxGet task, int max, int amount ) {

        if ( delegate != null ) {
            delegate.downloadDidReceiveData( task.id, max, amount );
        }
    }

    protected void finish( AjaxGet task, File file ) {

        if ( delegate != null ) {
            // Reports the task's own file, which is the temp file when download was given null.
            delegate.downloadDidFinishLoading( task.id, task.file );
        }
        synchronized ( tasks ) {
            tasks.removeElement( task );
        }
    }

    protected void error( AjaxGet task, URL url ) {

        if ( delegate != null ) {
            delegate.downloadErrorDidOccur( task.id, task.url );
        }
        synchronized ( tasks ) {
            tasks.removeElement( task );
        }
    }

    /**
     * Cancelled tasks get onCancelled rather than finish or error, so the delegate hears nothing
     * further about them.
     */
    public void destroy() {

        synchronized ( tasks ) {
            for ( AjaxGet task: tasks ) {
                task.cancel( true );
            }
            tasks.removeAllElements();
        }
        delegate = null;
        applicationContext = null;
    }

}
