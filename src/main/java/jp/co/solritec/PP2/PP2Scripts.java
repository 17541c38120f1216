package jp.co.solritec.PP2;

public class PP2Scripts {

    /**
     * What ScoreIF.getSBitMap asks the native renderer for.
     */
    public static class SBitmapInfo {
    }

}
