package it.poste.dispatcher.fragment;

import it.poste.dispatcher.data.model.Card;

/**
 * The content of a VIDEO card in DetailActivity: the card's text, as TextFragment shows it.
 */
public class VideoFragment extends TextFragment {

    public static VideoFragment newInstance(Card card) {
        return withCard(new VideoFragment(), card);
    }
}
