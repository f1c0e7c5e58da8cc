package it.poste.dispatcher.data.model;

import java.io.Serializable;

/**
 * An image a sender pins over the detail's header; its text is the image's address.
 */
public class StickyImage implements Serializable {
    public String url;

    @Override
    public String toString() {
        return url;
    }
}
