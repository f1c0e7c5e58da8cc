/*
 * Inflates a two-link bar and forwards taps to the hosting activity. The text and icon on the
 * right both call onRightLinkClick, and those on the left both call onLeftLinkClick. Each side is
 * labeled with its own string resource. The activity is looked up at click time rather than
 * stored, so the host must implement LinkClickListener whenever a tap can happen.
 */
package app.links;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import it.poste.app.toolsanduiaddons.customviews.PosteTextView;

import sybevel.posteapp.appposteid.R;

public class LinksFragment extends Fragment {
    /**
     * The first pair is bound to the right-hand ids and the second pair to the left-hand ids, so
     * first does not mean leftmost.
     */
    public PosteTextView firstLinkText;
    public ImageView firstLinkIcon;
    public PosteTextView secondLinkText;
    public ImageView secondLinkIcon;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View mainView = inflater.inflate(R.layout.fragment_links, container, false);

        firstLinkText = (PosteTextView) mainView.findViewById(R.id.linkRightText);
        firstLinkText.setText(getString(R.string.callCenterTitle));

        firstLinkText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A host that does not implement LinkClickListener throws ClassCastException, and
                // a detached fragment whose activity is null throws NullPointerException; both are
                // caught and printed, so the tap has no other effect.
                try{
                    ((LinkClickListener) getActivity()).onRightLinkClick();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        firstLinkIcon = (ImageView) mainView.findViewById(R.id.linkRightImage);
        // The icon reuses the text label as its content description so screen readers announce it
        // like the matching text.
        firstLinkIcon.setContentDescription(getString(R.string.callCenterTitle));
        firstLinkIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    ((LinkClickListener) getActivity()).onRightLinkClick();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        secondLinkText = (PosteTextView) mainView.findViewById(R.id.linkLeftText);
        secondLinkText.setText(getString(R.string.dovSiTrovanoTitle));
        secondLinkText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    ((LinkClickListener) getActivity()).onLeftLinkClick();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        secondLinkIcon = (ImageView) mainView.findViewById(R.id.linkLeftImage);
        secondLinkIcon.setContentDescription(getString(R.string.dovSiTrovanoTitle));
        secondLinkIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    ((LinkClickListener) getActivity()).onLeftLinkClick();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        return mainView;
    }
}
