/*
 * Click handler that showCommunicationView attaches to the CTA layout; it keeps the fragment and
 * the card on screen so that a tap runs launchCommunication for that card.
 */
package app.commercial;

import android.view.View;

import sybevel.posteapp.appposteid.models.commercialcommunication.CommercialCommunication;

public class CommunicationClickListener implements View.OnClickListener{

    private final CommercialFragment fragment;

    private final CommercialCommunication communication;

    public CommunicationClickListener(CommercialFragment fragment, CommercialCommunication communication){
        this.fragment = fragment;
        this.communication = communication;
    }

    @Override
    public void onClick(View view) {
        fragment.launchCommunication(communication);
    }
}
