/*
 * Robolectric tests that seed campaigns on the backend, start CampaignActivity for a campaign id
 * and follow taps into the detail and gallery screens through AppDriver. A local broadcast
 * receiver registered in setUp records the type extra of each dispatcherEvent broadcast in arrival
 * order, so a test can check what the screens reported. tapCard lays the grid out at a fixed size
 * before clicking, because a RecyclerView that was never laid out has no bound view holders. The
 * closed-campaign test waits for the server call and idles the looper before it asserts the empty
 * list.
 */
package it.poste.dispatcher.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.standin.BackendStandIn;
import it.poste.dispatcher.R;
import it.poste.dispatcher.fragment.GalleryFragment;
import it.poste.dispatcher.fragment.PhotoFragment;
import it.poste.dispatcher.fragment.TextFragment;
import net.minidev.json.JSONObject;
import sybevel.posteapp.appposteid.welcome.AppDriver;

/**
 * The campaign screens: CampaignActivity started from its intent (campaign id) loads the
 * campaign from the server's dispatcher and shows its header and cards (images through
 * Universal-Image-Loader) and tells the module's host it opened; a card opens DetailActivity with
 * the card's texts and content; a gallery card's photo opens GalleryActivity, one page a photo in
 * their order. A closed campaign shows no cards.
 */
@RunWith(RobolectricTestRunner.class)
public class CampaignActivityTest {

    BackendStandIn backend;
    /**
     * Event types in arrival order, filled by the receiver and read by the tests.
     */
    final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        backend = BackendStandIn.start();
        // Registered before any activity is built, because the opening event is sent during the
        // activity's setup.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent.getStringExtra("type"));
            }
        }, new IntentFilter("dispatcherEvent"));
    }

    @After
    public void tearDown() throws Exception {
        backend.stop();
    }

    /** The intent started by a tap on the card at this position of the campaign's grid. */
    static Intent tapCard(CampaignActivity act, int position) throws Exception {
        RecyclerView list = act.findViewById(R.id.list);
        // Measuring and laying out at 480 x 800 makes the adapter bind holders; without this,
        // findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Returns the intent that the click started, for the caller to launch.
        return AppDriver.nextActivity(act);
    }

    @Test
    public void campaignShowsItsCardsTheirDetailAndTheGallery() throws Exception {
        // A card whose imageUrl is removed, used to check the detail screen's fallback header.
        JSONObject noImage = backend.campaigns.card("TEXT", "Avviso", "Orari di apertura");
        noImage.remove("imageUrl");
        // Campaign 7 holds, in order, the text card at position 0, the gallery card with photos
        // "b" then "a" at 1, and the imageless card at 2.
        backend.campaigns.addCampaign(7,
                backend.campaigns.card("TEXT", "Offerta", "Scopri l'offerta del mese"),
                backend.campaigns.card("GALLERY", "Foto", "Le foto dell'evento", "b", "a"),
                noImage);
        CampaignActivity act = Robolectric.buildActivity(CampaignActivity.class,
                CampaignActivity.newIntent(RuntimeEnvironment.getApplication(), 7)).setup().get();
        assertEquals("onCreate", events.get(0));

        final RecyclerView list = act.findViewById(R.id.list);
        final ImageView header = act.findViewById(R.id.header);
        // The adapter and the header drawable both arrive asynchronously, so the wait covers both.
        AppDriver.waitFor("the cards and the header", () -> list.getAdapter() != null && header.getDrawable() != null);
        assertEquals(3, list.getAdapter().getItemCount());

        DetailActivity text = AppDriver.start(tapCard(act, 0));
        assertEquals("Offerta", ((TextView) text.findViewById(R.id.title)).getText().toString());
        TextFragment content = AppDriver.waitForFragment(text, TextFragment.class);
        assertEquals("Scopri l'offerta del mese", ((TextView) content.getView().findViewById(R.id.content_text)).getText().toString());

        // a card without an image shows the card's own header picture
        DetailActivity plain = AppDriver.start(tapCard(act, 2));
        // getCreatedFromResId shows which resource the header drawable was created from.
        assertEquals(R.drawable.bg_fake_image, shadowOf(((ImageView) plain.findViewById(R.id.header)).getDrawable()).getCreatedFromResId());

        DetailActivity gallery = AppDriver.start(tapCard(act, 1));
        GalleryFragment photo = AppDriver.waitForFragment(gallery, GalleryFragment.class);
        // Clicking the gallery fragment's view starts GalleryActivity.
        photo.getView().performClick();
        GalleryActivity pages = AppDriver.start(AppDriver.nextActivity(gallery));
        ViewPager pager = pages.findViewById(R.id.pager);
        // One page for each of the two photos.
        assertEquals(2, pager.getAdapter().getCount());
        // the server lists "b" then "a": the pages come in the photos' order
        AppDriver.waitForFragment(pages, PhotoFragment.class);
        FragmentStatePagerAdapter adapter = (FragmentStatePagerAdapter) pager.getAdapter();
        // getItem builds each page's fragment, and its URL argument identifies the photo on that
        // page.
        assertEquals(backend.campaigns.image("a"), adapter.getItem(0).getArguments().getString("URL"));
        assertEquals(backend.campaigns.image("b"), adapter.getItem(1).getArguments().getString("URL"));
    }

    @Test
    public void closedCampaignShowsNoCards() throws Exception {
        // Campaign 8 is marked closed on the server.
        backend.campaigns.closeCampaign(8);
        CampaignActivity act = Robolectric.buildActivity(CampaignActivity.class,
                CampaignActivity.newIntent(RuntimeEnvironment.getApplication(), 8)).setup().get();
        AppDriver.waitFor("the campaign's answer", () -> backend.called("/dispatcher/campaign/8"));
        // After the request is seen, one second of idling lets the reply be handled; no cards
        // shows as a list with no adapter at all.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertNull(((RecyclerView) act.findViewById(R.id.list)).getAdapter());
    }
}
