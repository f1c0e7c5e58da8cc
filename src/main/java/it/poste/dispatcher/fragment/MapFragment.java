package it.poste.dispatcher.fragment;

import it.poste.dispatcher.data.model.Card;

/**
 * The content of a MAP card in DetailActivity: the card's text, as TextFragment shows it.
 */
public class MapFragment extends TextFragment {

    public static MapFragment newInstance(Card card) {
        return withCard(new MapFragment(), card);
    }
}
