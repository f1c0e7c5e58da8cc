/*
 * Shows a captured bitmap as the full background of the layout, with an optional label and retry
 * and accept buttons that call the host's onRetry2 and onAccept2. The bitmap and label come from
 * newInstance. onResume applies them and binds both buttons, and onPause unbinds them, so clicks
 * only reach the host while the fragment is resumed.
 */
package app.ui.capture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import app.storage.richtext.RichText;

import it.sybevel.mobile.mrtd.R;

public class PreviewFragment extends Fragment {

    public static final String TAG = PreviewFragment.class.getSimpleName();
	
	/**
	 * Assigned in onAttach from the host activity and nulled in onDetach.
	 */
	public PreviewActionListener listener;
	public RichText label;
	public Bitmap previewBitmap;
	
	public ConstraintLayout root;

    public ImageView retryButton;
    public ImageView acceptButton;
    public TextView previewText;
    
    /**
     * The bitmap and label go into plain fields, not arguments, so both are null after the
     * system recreates the fragment; onResume then leaves the text unset.
     */
    public static PreviewFragment newInstance(Bitmap bitmap, RichText label) {
    	PreviewFragment f = new PreviewFragment();
    	f.previewBitmap = bitmap;
    	f.label = label;
    	return f;
    }

    public interface PreviewActionListener {
        void onAccept2();
        void onRetry2();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Hosts that don't implement PreviewActionListener fail here with a RuntimeException.
        if (context instanceof PreviewFragment.PreviewActionListener) {
            listener = (PreviewFragment.PreviewActionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement PreviewCompletedInterface");
        }
    }
    
    @Override
    public void onCreate (Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_preview, container, false);

        // root receives the preview bitmap as its background in onResume.
        root = view.findViewById(R.id.constrLayoutCL);
        retryButton = view.findViewById(R.id.retryIV);
        acceptButton = view.findViewById(R.id.acceptIV);
        previewText = (TextView) view.findViewById(R.id.textPreview);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing both listeners keeps clicks from reaching the host while paused; onResume binds
        // new ones.
        retryButton.setOnClickListener(null);
        acceptButton.setOnClickListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The background is rebuilt from the stored bitmap on every resume, using the fragment's
        // resources.
        root.setBackground(new BitmapDrawable(getResources(), previewBitmap));
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A local copy guards against onDetach nulling the field between the check and the
                // call.
                PreviewFragment.PreviewActionListener listener = PreviewFragment.this.listener;
                if (listener != null) {
                    listener.onRetry2();
                }
            }
        });
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreviewFragment.PreviewActionListener listener = PreviewFragment.this.listener;
                if (listener != null) {
                	listener.onAccept2();
                }
            }
        });
        // A null label leaves the text view untouched.
        if (label != null) {
            previewText.setText(label.toSpannableString(getActivity()));
        }
    }
}
