/*
 * Menu screen with three cards whose taps are forwarded to a ServiceMenuListener set by the host.
 * onCreateView inflates the layout and binds the cards. onResume sets the toolbar title and
 * attaches the click handlers, and onPause removes them, so taps reach the listener only while the
 * fragment is resumed.
 */
package app.eid.enrollment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import sybevel.posteapp.appposteid.NoMenuAct;
import sybevel.posteapp.appposteid.R;

public class ServiceMenuFragment extends Fragment {

    // Fields: Interaction
    public ServiceMenuListener listener;

    // Log
    public static final String TAG = ServiceMenuFragment.class.getSimpleName();

    // Fields: Views
    public CardView firstCard;
    public CardView secondCard;
    public CardView thirdCard;


    /**
     * Each method answers the card of the same ordinal name; the declaration order here differs
     * from the card order.
     */
    public interface ServiceMenuListener {

        void onFirstClicked();
        void onThirdClicked();
        void onSecondClicked();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_menu, container, false);

        // Views
        firstCard = rootView.findViewById(R.id.firstCard);
        secondCard = rootView.findViewById(R.id.secondCard);
        thirdCard = rootView.findViewById(R.id.thirdCard);

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with onResume, which creates fresh handlers each time it runs.
        firstCard.setOnClickListener( null );
        secondCard.setOnClickListener( null );
        thirdCard.setOnClickListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The instanceof check lets this fragment sit in any host; hosts that are not NoMenuAct
        // keep their own toolbar title.
        if (getActivity()!=null && getActivity() instanceof NoMenuAct)
            ((NoMenuAct) getActivity()).getToolbar().setTitleText(R.string.title_choice);
        firstCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With no listener set, a tap does nothing.
                if (listener != null)
                    listener.onFirstClicked();
            }
        });
        secondCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (listener != null)
                    listener.onSecondClicked();
            }
        });
        thirdCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null)
                    listener.onThirdClicked();
            }
        });
    }
}
