package it.poste.dispatcher.fragment;

import it.poste.dispatcher.data.model.Card;

/**
 * The content of a CALENDAR card in DetailActivity: the card's text, as TextFragment shows it.
 */
public class CalendarFragment extends TextFragment {

    public static CalendarFragment newInstance(Card card) {
        return withCard(new CalendarFragment(), card);
    }
}
