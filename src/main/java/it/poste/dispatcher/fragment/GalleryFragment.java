/*
 * Shows a gallery card's first photo in a single ImageView and, on tap, opens GalleryActivity with
 * the whole card. The card travels in the "CARD" argument, set through TextFragment.withCard.
 */
package it.poste.dispatcher.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.nostra13.universalimageloader.core.ImageLoader;

import it.poste.dispatcher.R;
import it.poste.dispatcher.activity.GalleryActivity;
import it.poste.dispatcher.data.model.Card;

/**
 * The content of a GALLERY card in DetailActivity: its first photo; a tap opens all of them in
 * GalleryActivity (extra "CARD").
 */
public class GalleryFragment extends Fragment {

    /**
     * Reuses TextFragment's helper, so both fragments store the card under the same key.
     */
    public static GalleryFragment newInstance(Card card) {
        return TextFragment.withCard(new GalleryFragment(), card);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only works when the fragment was made by newInstance; without the argument, getArguments
        // returns null and this throws.
        final Card card = (Card) getArguments().getSerializable("CARD");
        ImageView photo = (ImageView) inflater.inflate(R.layout.dispatcher_fragment_photo, container, false);
        // With no photos the view stays empty, but a tap still opens the gallery.
        if (card.photos != null && !card.photos.isEmpty()) {
            ImageLoader.getInstance().displayImage(card.photos.get(0).url, photo);
        }
        photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), GalleryActivity.class).putExtra("CARD", card));
            }
        });
        return photo;
    }
}
