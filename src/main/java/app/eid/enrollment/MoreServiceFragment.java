/*
 * Shows one card offering extra services and forwards taps on the card or its image to a listener
 * set by the host. The card text is a formatted resource string whose placeholder is filled from
 * the shared AppState when the extra-service info is present and enabled. A tracking event is sent
 * once the view is created.
 */
package app.eid.enrollment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import app.support.AppState;
import app.support.AppUtils;

import it.poste.app.toolsanduiaddons.customviews.CustomTextView;

import java.text.MessageFormat;

import sybevel.posteapp.appposteid.R;

/**
 * Fragment showing the more services card.
 */

public class MoreServiceFragment extends Fragment {

    public static final String TAG = MoreServiceFragment.class.getSimpleName();

    public interface MoreServiceListener {
        void onMoreServiceClicked();
    }

    // CardViews
    public CardView cardView;
    public CustomTextView text;
    public ImageView imageView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_more_service, container, false);

        cardView = (CardView) view.findViewById(R.id.more_service_card);
        imageView = (ImageView) view.findViewById(R.id.more_service_image);

        text = (CustomTextView) view.findViewById(R.id.bonifio_txt);

        // set more service onclick callback
        imageView.setOnClickListener(new ActionClickListener());
        // The card and the image each get their own ActionClickListener, and both trigger the same
        // callback.
        cardView.setOnClickListener(new ActionClickListener());

        AppState appState = AppState.getInstance();

        // The text is filled in once, at view creation; a later change to AppState does not appear
        // until the view is rebuilt.
        if (appState.moreServiceInfo != null && appState.moreServiceInfo.isEnabled()) {

            // MessageFormat replaces the resource's placeholder with the bonifico value on a new
            // line. For example, the value "X" is inserted as "\nX".
            text.setText(MessageFormat.format(getResources().getString(R.string.more_services), new StringBuilder().append("\n").append(appState.moreServiceInfo.getBonifico()).toString()));
        } else {
            text.setText(MessageFormat.format(getResources().getString(R.string.more_services), ""));
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Sending the event in onViewCreated ties it to each time the view is built, not to each
        // time it is shown.
        AppUtils.sendTrackingEvent(getString(R.string.title_dialog_more_service), getString(R.string.message_dialog_more_service), getString(R.string.okay_img));
    }

    // notifies the listener when the card or the image is clicked
    public class ActionClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // With no listener set, taps are ignored.
            if (listener != null) {
                listener.onMoreServiceClicked();
            }
        }
    }

    // fragment activity interaction listener
    public MoreServiceListener listener;
}
