package it.poste.dispatcher.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import it.poste.dispatcher.R;
import it.poste.dispatcher.data.model.Card;

/**
 * The content of a TEXT card in DetailActivity: the card's text (its subtitle). The map, video and
 * calendar cards carry no other data, so their fragments show the same.
 */
public class TextFragment extends Fragment {

    public static TextFragment newInstance(Card card) {
        return withCard(new TextFragment(), card);
    }

    static <T extends Fragment> T withCard(T fragment, Card card) {
        Bundle args = new Bundle();
        args.putSerializable("CARD", card);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dispatcher_fragment_text, container, false);
        ((TextView) view.findViewById(R.id.content_text)).setText(((Card) getArguments().getSerializable("CARD")).subtitle);
        return view;
    }
}
