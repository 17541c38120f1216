/*
 * Abstract handler whose subclasses supply the actions and the eventTrigger hook, while this base
 * queues string events under the queue's lock. Once startEvent enables delivery, the first event
 * posted after a drain calls eventTrigger once. getEvent then takes every queued event as one
 * string and re-arms the trigger.
 */
package jp.co.solritec.JavaScriptInterface;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

import jp.co.solritec.MIDIClient.MIDIServer;

abstract public class JavaScriptHandler extends Handler {

    private final Context applicationContext;
    private Queue< String > queue = new LinkedList< String >();
    /**
     * event means delivery is on; triggered means eventTrigger has fired and the queue has not
     * been drained since, so further posts do not fire it again.
     */
    private boolean event = false;
    private boolean triggered = false;

    abstract public MIDIServer getMIDIServer();
    abstract public void      midiPanel();
    abstract public void      control( String mode );
    abstract public void      exit();
    abstract public void      startListening();
    abstract public void      stopListening();
    abstract public void      execute( String s );
    abstract public void      openPanel( String pickerType );
    abstract public void      savePanel( String filename, String content );
    abstract public void      importFile( String pickerType );
    abstract public void      exportFile( String base64 );
    abstract public void      readBarcode( String s );

    abstract public void      eventTrigger();

    public JavaScriptHandler( Context c ){
        super();
        applicationContext = c;
    }

    protected Context getApplicationContext() {
        return applicationContext;
    }

    protected void postEvent( String s ) {
        synchronized( queue ) {
            queue.offer( s );
            if ( event && !triggered ) {
                triggered = true;
                eventTrigger();
            }
        }
    }

    protected void startEvent( boolean b ) {
        synchronized( queue ) {
            // Enabling fires eventTrigger at once and marks it triggered even if the queue is
            // empty; disabling clears both flags.
            triggered = event = b;
            if ( b ) {
                eventTrigger();
            }
        }
    }

    // drains all queued events into one string separated by "__s__"
    protected String getEvent() {
        ArrayList< String > array = new ArrayList< String >();
        synchronized( queue ) {
            while ( queue.size() > 0 ) {
                array.add( queue.poll() );
                // triggered is reset only when at least one event is taken, so draining an empty
                // queue leaves it unchanged.
                triggered = false;
            }
        }
        return TextUtils.join( "__s__", array );
    }

}
