package it.poste.dispatcher.data.model;

import java.util.List;

/**
 * The server's answer for one campaign: its status (code 0 when found) and the campaign, a header
 * image over a list of cards.
 */
public class CampaignResult {
    public Status status;
    public Campaign campaign;

    public static class Status {
        public int code;
    }

    public static class Campaign {
        public String headerUrl;
        public List<Card> cards;
    }
}
