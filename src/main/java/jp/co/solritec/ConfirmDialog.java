/*
 * Builds a quit-confirmation alert whose title, message and cancel label switch to Japanese under
 * a Japanese default locale; pressing OK finishes the hosting activity, while cancel only
 * dismisses the dialog.
 */
package jp.co.solritec;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.util.Locale;

import jp.co.solritec.quattro.R;

public class ConfirmDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState ) {

        AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );

        builder.setTitle( isJa() ? "確認" : "Confirm" );
        // The English text is built first and replaced only for Japanese, so every other locale
        // gets English.
        String message = "Are you sure you want to quit " + getString( R.string.app_name ) + "?";
        if ( isJa() ) {
            message = getString( R.string.app_name ) + "を終了しますか？";
        }
        builder.setMessage( message );
        builder.setPositiveButton( "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick( DialogInterface dialog, int id ) {

                getActivity().finish();
            }
        } );
        builder.setNegativeButton( isJa() ? "キャンセル" : "CANCEL", null );

        return builder.create();
    }

    /**
     * True only when the default locale equals ja_JP or bare ja exactly.
     */
    private boolean isJa() {
        return ( Locale.getDefault().equals( Locale.JAPAN ) || Locale.getDefault().equals( Locale.JAPANESE ) );
    }

}
