package jp.co.solritec.HTTP;

import java.io.File;
import java.net.URL;

/**
 * Told by HTTPConnection, on the UI thread, of each download's progress and result, under the id
 * that download returned.
 */
public interface HTTPConnectionDelegate {

    void downloadDidReceiveData( int id, int max, int amount );

    void downloadDidFinishLoading( int id, File file );

    void downloadErrorDidOccur( int id, URL url );

}
