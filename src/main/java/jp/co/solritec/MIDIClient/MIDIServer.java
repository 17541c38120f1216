package jp.co.solritec.MIDIClient;

import android.webkit.JavascriptInterface;

import jp.co.solritec.quattro.BLEDeviceListService;

/**
 * The page's MIDI side: connects the instruments that the midiPanel event listed.
 */
public class MIDIServer {

    private final BLEDeviceListService bleDeviceListService;

    public MIDIServer( BLEDeviceListService service ) {
        bleDeviceListService = service;
    }

    /**
     * uid is one object of the midiPanel event's JSON array.
     */
    @JavascriptInterface
    public boolean toggleConnect( String uid ) {
        return bleDeviceListService.toggleConnect( uid );
    }

}
