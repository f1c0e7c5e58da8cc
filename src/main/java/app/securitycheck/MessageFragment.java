/*
 * Shows one message screen whose central image, title and message come from integer resource ids
 * in the fragment arguments under "CENTRAL_IMAGE", "TITLE" and "MESSAGE". onCreateView inflates
 * the layout, finds the four views, reads the ids and sets what each view shows: a missing title
 * or message id hides that view, and a missing image id shows a default picture with a
 * connection-verifying text.
 */
package app.securitycheck;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import it.poste.app.toolsanduiaddons.customviews.CustomTextView;

import sybevel.posteapp.appposteid.R;

public class MessageFragment extends Fragment {

    public CustomTextView title;
    public CustomTextView message;
    public CustomTextView primaryText;

    public ImageView image;

    /**
     * Zero means "no resource supplied", which the checks below rely on because a valid Android
     * resource id is never zero.
     */
    public int titleRes = 0;
    public int messageRes = 0;
    public int centralImageRes = 0;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View ret = inflater.inflate(R.layout.fragment_message, container, false);
        primaryText = ret.findViewById(R.id.text_view);
        image = ret.findViewById(R.id.poste_id_image);
        title = ret.findViewById(R.id.title);
        message = ret.findViewById(R.id.message);

        if(getArguments() != null) {
            centralImageRes = getArguments().getInt("CENTRAL_IMAGE", 0);
            titleRes = getArguments().getInt("TITLE", 0);
            messageRes = getArguments().getInt("MESSAGE", 0);

        }
        // The primary text is made INVISIBLE rather than GONE, so it keeps its layout space when
        // an image replaces it.
        if(centralImageRes != 0) {
            primaryText.setVisibility(View.INVISIBLE);
            image.setImageResource(centralImageRes);
        } else {
            primaryText.setVisibility(View.VISIBLE);
            primaryText.setText(R.string.verifying_your_connection);
            image.setImageResource(R.mipmap.smartphone_android_pin);
        }

        if(titleRes != 0) {
            title.setVisibility(View.VISIBLE);
            title.setText(titleRes);
        } else title.setVisibility(View.INVISIBLE);

        if(messageRes != 0) {
            message.setVisibility(View.VISIBLE);
            message.setText(messageRes);
        } else message.setVisibility(View.INVISIBLE);

        return ret;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
