/*
 * Shows a card's photos in a swipeable pager, one PhotoFragment per photo, after sorting them by
 * their natural order.
 */
package it.poste.dispatcher.activity;

import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import it.poste.dispatcher.R;
import it.poste.dispatcher.fragment.PhotoFragment;
import it.poste.dispatcher.data.model.Card;

import java.util.Collections;

public class GalleryActivity extends AppCompatActivity {
    private Card card;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_gallery);
        setTitle(null);

        card = (Card) getIntent().getSerializableExtra("CARD");
        // Sorting in place before the adapter exists makes page positions follow the sorted order;
        // an empty list gives a pager with no pages.
        Collections.sort(card.photos);

        ((ViewPager) findViewById(R.id.pager)).setAdapter(new GalleryPagerAdapter());
    }

    /**
     * A state adapter may destroy fragments for pages far off screen and keep only their saved
     * state.
     */
    private final class GalleryPagerAdapter extends FragmentStatePagerAdapter {
        private GalleryActivity activity;

        @Override
        public final Fragment getItem(final int position) {
            // position runs from 0 to the size reported by getCount() minus one.
            return PhotoFragment.newInstance(activity.card.photos.get(position).url);
        }

        @Override
        public final int getCount() {
            // Must match the list that getItem indexes, or positions would run past its end.
            return activity.card.photos.size();
        }

        public GalleryPagerAdapter() {
            super(GalleryActivity.this.getSupportFragmentManager());
            this.activity = GalleryActivity.this;
        }
    }
}
