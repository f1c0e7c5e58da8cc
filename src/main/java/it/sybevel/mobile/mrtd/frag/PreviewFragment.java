package it.sybevel.mobile.mrtd.frag;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import it.sybevel.mobile.mrtd.R;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link PreviewFragment.PreviewCompletedInterface} interface
 * to handle interaction events.
 * Use the {@link PreviewFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PreviewFragment extends Fragment {

    /*****************************************
     * STATIC ELEMENTS
     *****************************************/

    /**
     * TAG del frammento
     */
    public static final String TAG = PreviewFragment.class.getSimpleName();

    /**
     * Coppia chiavi - valori
     */
    private static final String PREVIEW_INTERFACE_PARAM = "PREVIEW_INTERFACE_PARAM";
    private static final String PREVIEW_IMAGE_PARAM = "PREVIEW_IMAGE_PARAM";
    private static final String PREVIEW_TEXT_PARAM = "PREVIEW_TEXT_PARAM";

    /*****************************************
     * DATA ELEMENTS
     *****************************************/

    /**
     * Immagine da mostrare
     */
    private Bitmap tempPreviewImage;
    /**
     * Interfaccia per notificare l'accettazione o il rifiuto
     */
    private PreviewCompletedInterface listener;
    /**
     * Testo da mostrare
     */
    private String textToShow;

    /*****************************************
     * GRAPHIC RESOURCES
     *****************************************/

    /**
     * Layout con l'immagine
     */
    protected ConstraintLayout layoutCL;
    /**
     * Immagine per ripetere
     */
    protected ImageView retryIV;
    /**
     * Immagine per accettare
     */
    protected ImageView acceptIV;
    /**
     * Testo da mostrare
     */
    protected TextView textViewPreview;

    /**
     * Image and text live in fields, and the text also in the saved state, not in the arguments bundle. They must be set before
     * onResume, which reads them.
     */
    public void setTempPreviewImage(Bitmap tempPreviewImage) {
        this.tempPreviewImage = tempPreviewImage;
    }

    public void setTextToShow(String textToShow) {
        this.textToShow = textToShow;
    }

    /**
     * onAttach replaces a listener set here with the host activity, and onDetach clears it.
     */
    public void setListener(PreviewCompletedInterface listener) {
        this.listener = listener;
    }

    /*****************************************
     * CTOR
     *****************************************/
    public PreviewFragment() {
        // Required empty public constructor
    }

    /**
     * Restituisce un'istanza di {@link PreviewFragment}
     *
     * @param tempPreviewImage immagine
     * @param textToShow       testo
     * @return L'istanza di frammento
     */
    public static PreviewFragment newInstance(Bitmap tempPreviewImage, String textToShow) {
        PreviewFragment fragment = new PreviewFragment();
        fragment.setTempPreviewImage(tempPreviewImage);
        fragment.setTextToShow(textToShow);
        return fragment;
    }

    /*****************************************
     * LIFECYCLE
     *****************************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            textToShow = savedInstanceState.getString(PREVIEW_TEXT_PARAM);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(PREVIEW_TEXT_PARAM, textToShow);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_preview, container, false);

        // Layout dell'immagine
        layoutCL = v.findViewById(R.id.constrLayoutCL);
        // Immagine per rifiutare
        retryIV = v.findViewById(R.id.retryIV);
        // Immagine per accettare
        acceptIV = v.findViewById(R.id.acceptIV);

        // Testo da mostrare
        textViewPreview = v.findViewById(R.id.textPreview);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Impostazione dell'immagine
        layoutCL.setBackground(new BitmapDrawable(getResources(), tempPreviewImage));

        // Click handlers are installed on each resume and removed in onPause, so accept and retry
        // do nothing while paused.
        retryIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // listener is null after onDetach, so a late click is dropped.
                if (listener != null) {
                    listener.onPreviewRefused();
                }
            }
        });

        acceptIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onPreviewAccepted();
                }
            }
        });

        // Mostrata la stringa trovata
        textViewPreview.setText(textToShow);
    }

    @Override
    public void onPause() {
        super.onPause();
        retryIV.setOnClickListener(null);
        acceptIV.setOnClickListener(null);
    }

    /*****************************************
     * HELPERS
     *****************************************/

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement PreviewCompletedInterface. Any other host fails here at
        // attach time.
        if (context instanceof PreviewCompletedInterface) {
            listener = (PreviewCompletedInterface) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Interfaccia di notifica del completamento dell'operazione
     */
    public interface PreviewCompletedInterface {
        void onPreviewAccepted();

        void onPreviewRefused();
    }
}
