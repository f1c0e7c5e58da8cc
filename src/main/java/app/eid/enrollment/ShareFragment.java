/*
 * Shows a download link and a share text and lets the user share them or go back. onCreateView
 * binds the views and sends one tracking event whose three strings depend on whether AppUtils
 * reports a tablet. onResume fills in the link and shareBody and attaches handlers: back goes to
 * the host through NavigationListener, and a tap on the share text opens the system chooser with a
 * plain-text message built from string resources, the link and shareBody. onPause removes both
 * handlers.
 */
package app.eid.enrollment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import it.poste.app.toolsanduiaddons.customviews.CustomButton;
import it.poste.app.toolsanduiaddons.customviews.CustomTextView;

import sybevel.posteapp.appposteid.R;

import app.network.ServerConfig;
import app.support.AppUtils;

public class ShareFragment extends Fragment {

    /**
     * Implementatore da parte della attività che gestirà il bottone "Indietro".
     */
    public interface NavigationListener {

        void onBackRequested();
    }

    // -------------------------------------------------------------------------
    // Fields
    // -------------------------------------------------------------------------

    public static final String TAG = ShareFragment.class.getSimpleName();


    public CustomButton backButton;
    public CustomTextView shareText;

    public CustomTextView urlText;
    /**
     * Not set in this class; it is read at each onResume for display and at each tap for sharing,
     * so a change after resume reaches the shared message but not the displayed text until the
     * next resume.
     */
    public String shareBody;

    // -------------------------------------------------------------------------
    // Overrides
    // -------------------------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_share_app, container, false);

        urlText = rootView.findViewById(R.id.share_url);
        backButton = rootView.findViewById(R.id.back_button);
        shareText = rootView.findViewById(R.id.share_text);

        // Sent on every view creation, so a view rebuilt after returning from the back stack sends
        // the event again.
        if (AppUtils.isTablet(getContext()))
            AppUtils.sendTrackingEvent(getString(R.string.share_whats_phrase12) ,getString(R.string.share_whats_phrase13) , getString(R.string.share_whats_phrase11));
        else
            AppUtils.sendTrackingEvent(getString(R.string.share_whats_phrase9) ,getString(R.string.share_whats_phrase14) , getString(R.string.share_whats_phrase10));

        return rootView;
    }

    @Override
    public void onPause() {

        super.onPause();
        // urlText never gets a handler, so only these two need clearing.
        backButton.setOnClickListener(null);
        shareText.setOnClickListener(null);
    }

    @Override
    public void onResume() {

        super.onResume();

        StringBuilder urlBuilder = new StringBuilder();
        ServerConfig.getServerUrls();
        // The displayed link is rebuilt on each resume from a fixed base address and path segment.
        urlText.setText(urlBuilder.append("https://eid.download.example").append("/de").toString());
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // La attività che ospita il fragment è un'istanza di "NavigationListener".
                if (getActivity() != null)
                    ((NavigationListener) getActivity()).onBackRequested();
            }
        });

        shareText.setText(shareBody);
        shareText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // ACTION_SEND with type text/plain offers the message to any app that accepts
                // plain text; the subject extra is used by apps that support one, such as mail
                // clients.
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                String shareSub = getString(R.string.share_email_title);
                sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, shareSub);

                // Message order: the email content string, a colon, a blank line, the link, a
                // blank line, the share phrase with a colon and a blank line, then shareBody; a
                // null shareBody appends the word null.
                StringBuilder extraText = new StringBuilder(getString(R.string.share_email_content));
                extraText.append(" : \n\n");
                ServerConfig.getServerUrls();
                extraText.append("https://eid.download.example").append("/de");
                extraText.append("\n\n" + getString(R.string.share_phrase) + " : \n\n");
                extraText.append(shareBody);
                sharingIntent.putExtra(Intent.EXTRA_TEXT, extraText.toString());
                // createChooser shows the app picker every time instead of a remembered default
                // app, with the Italian prompt given here as its title.
                startActivity(Intent.createChooser(sharingIntent, "Condividi con "));
            }
        });
    }
}
