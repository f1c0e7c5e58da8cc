package app.underage.ui;

import android.content.DialogInterface;

import androidx.annotation.NonNull;

import sybevel.posteapp.appposteid.authorize.underageauth.AuthorizeUnderAgeAct;

/*Listener di click del dialog che termina l'activity.*/
public class ExitOnClickListener implements DialogInterface.OnClickListener {

    @NonNull
    public final AuthorizeUnderAgeAct activity;

    public ExitOnClickListener(@NonNull AuthorizeUnderAgeAct act) {
        this.activity = act;
    }

    /*Metodo che permette di terminare l'activity.*/
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Finishes the activity whichever button was pressed, since which is ignored.
        activity.finish();
    }
}
