package it.poste.dispatcher.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import it.poste.dispatcher.R;
import it.poste.dispatcher.adapter.CardAdapter;
import it.poste.dispatcher.data.DispatcherTask;
import it.poste.dispatcher.data.model.Card;
import it.poste.dispatcher.data.model.CampaignResult;

/**
 * Shows one campaign as a grid of cards under a header image. The campaign id arrives as the
 * "ID_CAMPAIGN" extra.
 */
public class CampaignActivity extends AppCompatActivity {
    private RecyclerView recyclerView;
    private ImageView headerImage;
    public GridLayoutManager layoutManager;

    /**
     * onCreate reads this same "ID_CAMPAIGN" key, so the two must change together.
     */
    public static Intent newIntent(final Context context, final int idCampaign) {
        return new Intent(context, CampaignActivity.class)
                .putExtra("ID_CAMPAIGN", idCampaign);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) getSupportActionBar().hide();

        setContentView(R.layout.activity_campaign);

        { // Init universal-image-loader
            // The loader is configured here, before CampaignLoadTask asks it for any card or
            // header image.
            final ImageLoader imageLoader = ImageLoader.getInstance();
            final ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(this);

            // Disk cache limit of 5 * 1024 * 1024 = 5242880 bytes. The disk cache that build() makes
            // below reads it, so it must be set before that step.
            builder.diskCacheSize(5 * 1024 * 1024);

            // Default display options, cached in memory and on disk
            final DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
            optionsBuilder.cacheOnDisk(true);
            optionsBuilder.cacheInMemory(true);
            // These options become the defaults that the preload loop in CampaignLoadTask reads
            // back from the configuration.
            builder.defaultDisplayImageOptions(optionsBuilder.build());

            // build() fills everything not set above with the loader's defaults: the task
            // executors, the disk cache (file names from the URL's hash code, the size limit set
            // above), a memory cache of an eighth of the heap class (with a memory class of 64:
            // 64 * 1048576 / 8 = 8388608 bytes; the large heap class when the app has the large
            // heap flag), the downloader and the decoder.
            // The steps above only fill the builder. Nothing takes effect until this call.
            imageLoader.init(builder.build());
        }

        recyclerView = (RecyclerView) findViewById(R.id.list);
        headerImage = (ImageView) findViewById(R.id.header);

        layoutManager = new GridLayoutManager(this, getResources().getInteger(R.integer.gridColumnNum));
        recyclerView.setLayoutManager(layoutManager);

        // Below Honeycomb the default item animator is kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            final RecyclerView.ItemAnimator itemAnimator = new jp.wasabeef.recyclerview.animators.SlideInUpAnimator(new DecelerateInterpolator());
            itemAnimator.setAddDuration(getResources().getInteger(R.integer.config_veryLongAnimTime));
            itemAnimator.setRemoveDuration(getResources().getInteger(R.integer.config_veryLongAnimTime));
            recyclerView.setItemAnimator(itemAnimator);
        }

        // If the extra is missing, 0 is sent as the id.
        new CampaignLoadTask().execute(getIntent().getIntExtra("ID_CAMPAIGN", 0));

        // Broadcast to "dispatcherEvent" listeners. onDestroy sends the matching "onDestroy"
        // event.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("dispatcherEvent").putExtra("type", "onCreate"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("dispatcherEvent").putExtra("type", "onDestroy"));
    }

    private final class CampaignLoadTask extends DispatcherTask {
        private CampaignActivity activity;

        @Override
        protected final void onPostExecute(final Object campaignResult) {
            super.onPostExecute((CampaignResult) campaignResult);
            // Nothing is shown when the result is null or its status code is anything but 0.
            if (campaignResult == null || ((CampaignResult) campaignResult).status.code != 0) return;

            // Each request uses the default target size and display options from the configuration
            // set in onCreate.
            for (Card card : ((CampaignResult) campaignResult).campaign.cards) {
                // Preload the card image
                final ImageLoader imageLoader = ImageLoader.getInstance();
                final String imageUrl = card.imageUrl;
                // With no size and no options, loadImage takes the configuration's maximum image
                // size and default options, into a cropped target that is no view.
                imageLoader.loadImage(imageUrl, (ImageSize) null, (DisplayImageOptions) null, null);
            }

            final RecyclerView.Adapter adapter = new CardAdapter(((CampaignResult) campaignResult).campaign);
            activity.recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            ImageLoader.getInstance().displayImage(((CampaignResult) campaignResult).campaign.headerUrl.toString(), activity.headerImage);
        }

        /**
         * The outer activity is kept so onPostExecute can reach its views.
         */
        public CampaignLoadTask() {
            super(CampaignActivity.this);
            this.activity = CampaignActivity.this;
        }
    }
}
