package it.poste.dispatcher.data.model;

import java.io.Serializable;
import java.util.List;

import it.poste.dispatcher.R;

/**
 * One card of a campaign: its texts, the kind of content DetailActivity shows (TEXT, GALLERY, MAP,
 * VIDEO or CALENDAR), its image and the photos GalleryActivity pages through.
 */
public class Card implements Serializable {
    public String title;
    public String subtitle;
    public String type;
    public String imageUrl;
    public List<Photo> photos;

    /** A photo of a gallery card; photos sort by their address. */
    public static class Photo implements Serializable, Comparable<Photo> {
        public String url;

        @Override
        public int compareTo(Photo other) {
            return url.compareTo(other.url);
        }
    }

    /** The icon of the detail's action button. */
    public int getFabIconResource() {
        return R.drawable.ic_piu_blu;
    }

    /** The header shown when the card has no image. */
    public int getHeaderImageResource() {
        return R.drawable.bg_fake_image;
    }
}
