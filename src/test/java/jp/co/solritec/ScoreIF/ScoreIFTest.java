package jp.co.solritec.ScoreIF;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import jp.co.solritec.PP2.PP2Scripts;

/**
 * ScoreIF's calls reach the native library (here the stand-in in stubs/ntv_act). Plain JUnit:
 * a Robolectric sandbox would load ScoreIF, and so the library, in a second class loader.
 */
public class ScoreIFTest {

    @Test
    public void rendersALoadedSMF() throws Exception {
        File smf = File.createTempFile("score", ".mid");
        Files.write(smf.toPath(), new byte[]{'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96});

        ScoreIF.init();
        assertEquals(0, ScoreIF.scoutMeas1(smf.getPath()));
        assertEquals(0, ScoreIF.loadSMF(smf.getPath()));
        assertEquals(0, ScoreIF.create(0, 1));
        assertEquals(1, ScoreIF.numOfPage());
        assertNotNull(ScoreIF.getSBitMap(new PP2Scripts.SBitmapInfo()));
        assertNotNull(ScoreIF.getTopEndMeasureNum());
        ScoreIF.closeSMF();
        ScoreIF.exit();
    }
}
