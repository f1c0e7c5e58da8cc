package it.poste.dispatcher.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.nostra13.universalimageloader.b.c;
import com.nostra13.universalimageloader.b.d$1;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.a.e;
import com.nostra13.universalimageloader.core.a.h;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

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

        if (getSupportActionBar() != null) getSupportActionBar().b();

        setContentView(R.layout.activity_campaign);

        { // Init universal-image-loader
            // The loader is configured here, before CampaignLoadTask asks it for any card or
            // header image.
            final ImageLoader imageLoader = ImageLoader.a();
            final ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(this);

            // Disk cache size
            if (builder.o != null) {
                c.c("diskCache(), diskCacheSize() and diskCacheFileCount calls overlap each other");
            }
            // Disk cache limit of 5 * 1024 * 1024 = 5242880 bytes. The disk cache step below reads
            // it, so it must be set before that step.
            builder.l = 5L * 1024 * 1024;

            // Default display options, cached in memory and on disk
            final DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
            optionsBuilder.i = true;
            optionsBuilder.h = true;
            // These options become the defaults that the preload loop in CampaignLoadTask reads
            // back from the configuration.
            builder.s = optionsBuilder.a();

            // Defaults for everything not set above
            if (builder.c == null) {
                builder.c = com.nostra13.universalimageloader.core.a_2.a(builder.g_2, builder.h, builder.j);
            } else {
                builder.e = true;
            }
            if (builder.d == null) {
                builder.d = com.nostra13.universalimageloader.core.a_2.a(builder.g_2, builder.h, builder.j);
            } else {
                builder.f = true;
            }
            // The disk cache is built only when none was given, using the size limit set above.
            // The name generator is filled first because it is passed in.
            if (builder.o == null) {
                if (builder.p == null) {
                    builder.p = new com.nostra13.universalimageloader.a.a.b.b_2();
                }
                builder.o = com.nostra13.universalimageloader.core.a_2.a(builder.b, builder.p, builder.l, builder.m);
            }
            if (builder.n == null) {
                final Context appContext = builder.b;
                int memoryCacheSize = builder.k;
                // Zero means no size was chosen, so an eighth of the heap class is used. With a
                // memory class of 64: 64 * 1048576 / 8 = 8388608 bytes.
                if (memoryCacheSize == 0) {
                    final ActivityManager activityManager =
                            (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
                    final int memoryClass = activityManager.getMemoryClass();
                    // An eighth of the heap, using the large heap class when the app has the large heap flag
                    memoryCacheSize = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                            && (appContext.getApplicationInfo().flags & 0x100000) != 0
                            ? activityManager.getLargeMemoryClass() : memoryClass) * 1048576 / 8;
                }
                builder.n = new com.nostra13.universalimageloader.a.b.a.b_2(memoryCacheSize);
            }
            // This wraps the cache made in the previous step, so it must stay after it.
            if (builder.i) {
                builder.n = new com.nostra13.universalimageloader.a.b.a.a_2(builder.n, new d$1());
            }
            if (builder.q == null) {
                builder.q = new BaseImageDownloader(builder.b);
            }
            if (builder.r == null) {
                builder.r = new com.nostra13.universalimageloader.core.b.a_2(builder.t);
            }
            if (builder.s == null) {
                builder.s = new DisplayImageOptions.Builder().a();
            }
            // The steps above only fill the builder. Nothing takes effect until this call.
            imageLoader.a(new ImageLoaderConfiguration(builder, (byte) 0));
        }

        recyclerView = (RecyclerView) findViewById(R.id.list);
        headerImage = (ImageView) findViewById(R.id.header);

        layoutManager = new GridLayoutManager(this, getResources().getInteger(R.integer.gridColumnNum));
        recyclerView.setLayoutManager(layoutManager);

        // Below Honeycomb the default item animator is kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            final RecyclerView.ItemAnimator itemAnimator = new jp.wasabeef.recyclerview.a.b_2(new DecelerateInterpolator());
            itemAnimator.i = getResources().getInteger(R.integer.config_veryLongAnimTime);
            itemAnimator.k = getResources().getInteger(R.integer.config_veryLongAnimTime);
            recyclerView.setItemAnimator(itemAnimator);
        }

        // If the extra is missing, 0 is sent as the id.
        new CampaignLoadTask().execute(getIntent().getIntExtra("ID_CAMPAIGN", 0));

        // Broadcast to "dispatcherEvent" listeners. onDestroy sends the matching "onDestroy"
        // event.
        LocalBroadcastManager.a(this).a(new Intent("dispatcherEvent").putExtra("type", "onCreate"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.a(this).a(new Intent("dispatcherEvent").putExtra("type", "onDestroy"));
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
                final ImageLoader imageLoader = ImageLoader.a();
                final String imageUrl = card.imageUrl.toString();
                imageLoader.b();
                final e targetSize = imageLoader.b.a();
                final DisplayImageOptions options = imageLoader.b.r;
                imageLoader.a(imageUrl, new com.nostra13.universalimageloader.core.d.c(imageUrl, targetSize, h.b), options);
            }

            final RecyclerView.Adapter adapter = new CardAdapter(((CampaignResult) campaignResult).campaign);
            activity.recyclerView.setAdapter(adapter);
            adapter.d.b();

            ImageLoader.a().a(((CampaignResult) campaignResult).campaign.headerUrl.toString(), activity.headerImage);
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
