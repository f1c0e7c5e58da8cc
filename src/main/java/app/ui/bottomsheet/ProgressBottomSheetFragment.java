package app.ui.bottomsheet;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import app.text.spans.FormattedText;

import it.poste.app.toolsanduiaddons.R;

/**
 * Class to manage a custom Bottom Sheet
 * implementing a determinate Progress bar
 */
public class ProgressBottomSheetFragment extends BottomSheetDialogFragment {

    /**
     * TAG of the class
     */
    public static final String TAG = ProgressBottomSheetFragment.class.getSimpleName();



    /**
     * Close button
     */
    public ImageView closeButton;


    /**
     * Label text view
     */
    public TextView bottomSheetLabel;


    /**
     * Progress bottom sheet message
     */
    public TextView bottomSheetMsg;


    /**
     * Progress bar view
     */
    public ProgressBar progressBar;


    /**
     * Define the minimum of the progress bar
     */
    public short minProgress = 0;


    /**
     * Define the maximum of the progress bar
     */
    public short maxProgress = 100;





    /**
     * Create a new instance given the passed arguments
     * @param label Bottom Sheet label
     * @param msg Bottom Sheet message
     * @param maxProgress maximum value of the progress bar
     * @return the new ProgressBottomSheetFragment instance
     */
    public static ProgressBottomSheetFragment newInstance(FormattedText label, FormattedText msg, short maxProgress){


        // Create a new instance of ProgressBottomSheetFragment
        ProgressBottomSheetFragment instance = new ProgressBottomSheetFragment();


        // Create the arguments bundle
        Bundle arguments = new Bundle();
        // The keys must match those read in onCreateView. FormattedText is Serializable, so it can
        // be stored in the Bundle and survives fragment recreation.
        arguments.putSerializable("LABEL_BOTTOM_SHEET",label);
        arguments.putSerializable("MESSAGE_BOTTOM_SHEET",msg);
        arguments.putShort("MAX_PROGRESS_VALUE", maxProgress);


        // Set the arguments bundle in the new instance
        instance.setArguments(arguments);


        // Return the new instance with the configured arguments
        return instance;
    }



    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle must run before the dialog is built, which is why it sits in onCreate.
        setStyle(STYLE_NORMAL, R.style.AppBottomSheetDialogTheme);
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Obtain the view from the layout
        View view = inflater.inflate(R.layout.custom_bottom_sheet_dialogfrag,container,false);


        // Obtain the close button from the view
        closeButton = view.findViewById(R.id.closeBottomSheet);


        // Obtain the label text view from the view
        bottomSheetLabel = view.findViewById(R.id.bottomSheetLabel);


        // Obtain the message text view from the view
        bottomSheetMsg = view.findViewById(R.id.bottomSheetMsg);


        // Obtain the progress bar view from the view
        progressBar = view.findViewById(R.id.progressLinearDeterminatePB);


        // Configure the elements with the passed arguments
        if(this.getArguments() != null){

            // Obtain the passed arguments
            FormattedText bottomSheetLabel = (FormattedText) this.getArguments().getSerializable("LABEL_BOTTOM_SHEET");
            // These locals shadow the view fields, so "this." below refers to the views. The label
            // and message must not be null, or buildSpannableString throws NullPointerException. A
            // blank text yields a null span string, which shows as empty.
            FormattedText bottomSheetMsg = (FormattedText) this.getArguments().getSerializable("MESSAGE_BOTTOM_SHEET");
            // A missing key falls back to 0, giving a bar whose maximum is 0.
            short maxProgressValue = this.getArguments().getShort("MAX_PROGRESS_VALUE", (short) 0);


            // Set the label text
            this.bottomSheetLabel.setText(bottomSheetLabel.buildSpannableString(getContext()));


            // Set the message text
            this.bottomSheetMsg.setText(bottomSheetMsg.buildSpannableString(getContext()));


            // Set the maximum progress bar value
            this.progressBar.setMax(maxProgressValue);
            this.maxProgress = maxProgressValue;

        }

        return view;
    }



    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        // closeButton was bound in onCreateView, which runs before this method.
        super.onViewCreated(view, savedInstanceState);

        // Associate the close button to the listener
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismiss the bottom sheet dialog
                dismiss();
            }
        });

    }



    /**
     * Set the current progress of the Progress bar
     * @param progress new progress value
     */
    public void setProgress(short progress){
        // The range check uses the minProgress and maxProgress fields; maxProgress follows the
        // configured maximum once the view is created. Values outside them are dropped without notice. progressBar is bound
        // in onCreateView, so calling this earlier throws NullPointerException.
        if(progress >= minProgress && progress <= maxProgress){

            // Check the android API level
            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                // The animated overload exists only from API 24 (N). Older devices jump straight
                // to the value.
                progressBar.setProgress(progress, true);

            }else {
                progressBar.setProgress(progress);
            }
        }
    }

}
