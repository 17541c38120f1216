/*
 * Static Java face over the native library ntv_act: loading the class loads the library, and each
 * public method passes its arguments unchanged to the native function of the same name and returns
 * its result. There is no Java-side state or checking, so any required call order and the meaning
 * of returned codes are decided on the native side.
 */
package jp.co.solritec.ScoreIF;

import java.io.Serializable;

import jp.co.solritec.PP2.PP2Scripts;

public class ScoreIF implements Serializable {

    static {
        // Runs once, when the class is first initialized; if the library cannot be loaded, the
        // UnsatisfiedLinkError escapes that first use and later uses of the class fail as well.
        System.loadLibrary("ntv_act");
    }

    private static native void Init();
    private static native void Exit();
    private static native int LoadSMF(String path);
    private static native void CloseSMF();
    private static native int Create(int mode, int measnum);

    private static native int NumOfPage();

    private static native byte[] GetSBitMap(PP2Scripts.SBitmapInfo bminfo);

    private static native int ScoutMeas1(String path);
    private static native String GetTopEndMeasureNum();

    public static void init(){
        Init();
    }

    public static void exit(){
        Exit();
    }

    public static int loadSMF(String path){
        return LoadSMF(path);
    }

    public static void closeSMF(){
        CloseSMF();
    }

    public static int create(int mode, int measnum){
        return Create(mode, measnum);
    }

    public static int numOfPage(){
        return NumOfPage();
    }

    public static byte[] getSBitMap(PP2Scripts.SBitmapInfo bminfo){
        return GetSBitMap(bminfo);
    }

    public static int scoutMeas1(String path){
        return ScoutMeas1(path);
    }

    public static String getTopEndMeasureNum(){
        return GetTopEndMeasureNum();
    }
}
