/*
 * Shows one card in full, read from the intent's "CARD" extra: title, subtitle, button icon and
 * header image, an optional fading sticky image, and a content fragment chosen by the card's type.
 * Tapping the background closes the screen. Remote images go through the shared ImageLoader, so it
 * must already be initialised when this screen opens.
 */
package it.poste.dispatcher.activity;

import android.os.Build;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import it.poste.dispatcher.R;
import it.poste.dispatcher.fragment.CalendarFragment;
import it.poste.dispatcher.fragment.GalleryFragment;
import it.poste.dispatcher.fragment.MapFragment;
import it.poste.dispatcher.fragment.TextFragment;
import it.poste.dispatcher.fragment.VideoFragment;
import it.poste.dispatcher.data.model.Card;
import it.poste.dispatcher.data.model.StickyImage;

public class DetailActivity extends AppCompatActivity {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_detail);
        if (getSupportActionBar() != null) getSupportActionBar().hide();
        // Width in density-independent pixels, as float division: 1200 px at density 2.0 gives
        // 600, so the detail background colour is set on screens at least 600 dp wide.
        if (getResources().getDisplayMetrics().widthPixels
                / getResources().getDisplayMetrics().density >= 600)
            getWindow().setBackgroundDrawableResource(R.color.detailBackground);

        // The extra must hold a Card, since the lines below read its fields directly.
        final Card card = (Card) getIntent().getSerializableExtra("CARD");

        ((TextView) findViewById(R.id.title)).setText(card.title);
        ((TextView) findViewById(R.id.subtitle)).setText(card.subtitle);
        ((FloatingActionButton) findViewById(R.id.fab)).setImageResource(card.getFabIconResource());
        // A card with no image URL falls back to a bundled header drawable chosen by the card.
        if (card.imageUrl == null) {
            ((ImageView) findViewById(R.id.header)).setImageResource(card.getHeaderImageResource());
        } else {
            ImageLoader.getInstance().displayImage(card.imageUrl.toString(), (ImageView) findViewById(R.id.header));
        }

        final ImageView imageView = (ImageView) findViewById(R.id.sticky);
        final StickyImage stickyImage = (StickyImage) getIntent().getSerializableExtra("STIKY_IMAGE");
        // When the extra is absent the sticky view is left empty but still runs the fade-in below.
        if (stickyImage != null) ImageLoader.getInstance().displayImage(stickyImage.toString(), imageView);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            // Alpha starts at 0 so the animation fades the view in from fully transparent to
            // opaque.
            imageView.setAlpha(0.0f);
            imageView.animate().alpha(1.0f).setDuration(getResources().getInteger(R.integer.config_veryLongAnimTime));
        }

        Fragment fragment = null;
        // Only these five type strings match; any other type leaves fragment null.
        switch (card.type) {
            case "TEXT": {
                fragment = TextFragment.newInstance(card);
                break;
            }

            case "GALLERY": {
                fragment = GalleryFragment.newInstance(card);
                break;
            }

            case "MAP": {
                fragment = MapFragment.newInstance(card);
                break;
            }

            case "VIDEO": {
                fragment = VideoFragment.newInstance(card);
                break;
            }

            case "CALENDAR": {
                fragment = CalendarFragment.newInstance(card);
                break;
            }
        }

        // Without a matching type no fragment is added and the content area stays empty.
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().setCustomAnimations(
                    R.anim.enter_from_right,
                    R.anim.exit_to_left)
                    .add(R.id.content, fragment)
                    .commit();
        }

        final View background = findViewById(R.id.bg);
        // findViewById returns null when the inflated layout has no such view, so the close
        // listener is only set where it exists.
        if (background != null) {
            background.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(final View view) {
                    // On API 21 and later finishAfterTransition plays any shared-element
                    // transition in reverse before finishing.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) finishAfterTransition();
                    else finish();
                }
            });
        }
    }
}
