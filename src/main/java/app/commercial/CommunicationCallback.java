/*
 * Receives the promotional card response, checks the card is complete and within its date range,
 * picks the image URL for the screen density and loads it with Glide into the fragment's image
 * view. The Glide listener then tells the fragment to show the card or the fallback. The loading
 * flag, set just before the image load starts, and showPlaceholder decide whether the end of
 * onResponse shows the fallback at once. A network failure goes straight to the fallback.
 */
package app.commercial;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import app.support.DateUtils;
import app.allavo.util.DisplayUtils;

import sybevel.posteapp.appposteid.R;
import sybevel.posteapp.appposteid.models.commercialcommunication.CommercialCommunication;
import sybevel.posteapp.appposteid.models.commercialcommunication.CommercialCommunicationContent;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CommunicationCallback implements Callback<CommercialCommunicationContent> {

    private final CommercialFragment fragment;

    public CommunicationCallback(CommercialFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResponse(Call<CommercialCommunicationContent> call, Response<CommercialCommunicationContent> response) {
        if (response != null
                && response.code() == 200
                && response.body() != null
                && !"".equals(response.body())) {

            final CommercialCommunication commercialCommunication = response.body().getCommercialCommunicationDetails();

            // The card is accepted only if it is in its date range, has all five images and has a
            // non-empty title, description, CTA label and CTA URL; any other card falls through to
            // the final check and gets the fallback.
            if (commercialCommunication != null
                    && !"".equals(commercialCommunication)
                    && !DateUtils.isOutsideDateRange(
                    commercialCommunication.getFromDate(),
                    commercialCommunication.getToDate())
                    && fragment.hasAllImages(commercialCommunication)
                    && commercialCommunication.getTitolo() != null
                    && !"".equals(commercialCommunication.getTitolo())
                    && commercialCommunication.getDescrizione() != null
                    && !"".equals(commercialCommunication.getDescrizione())
                    && commercialCommunication.getCTALabel() != null
                    && !"".equals(commercialCommunication.getCTALabel())
                    && commercialCommunication.getCTAUrl() != null
                    && !"".equals(commercialCommunication.getCTAUrl())) {
                // If the fragment has no context, nothing is loaded and loading stays false, so
                // the final check shows the fallback.
                if (fragment.getContext() != null) {

                    // Set before the image load starts, so the check at the end of onResponse
                    // leaves the screen to the Glide listener.
                    fragment.loading = true;

                    // The default error drawable is the same header image used by showFallback.
                    RequestManager requestManager = Glide.with(fragment.getContext())
                            .applyDefaultRequestOptions(new RequestOptions()
                                    .error(R.drawable.ex_spid_cie_header));

                    // Pick the image that matches the screen density, the largest one by default
                    Context context = fragment.getContext();
                    // XXXHDPI is the default, used for any density name not listed; for example,
                    // "HDPI" selects the second URL.
                    String imageUrl = commercialCommunication.getImageURL5Android();
                    if (context != null) {
                        switch (DisplayUtils.getDensityName(context)) {
                            case "MDPI":
                                imageUrl = commercialCommunication.getImageURL1Android();
                                break;
                            case "HDPI":
                                imageUrl = commercialCommunication.getImageURL2Android();
                                break;
                            case "XHDPI":
                                imageUrl = commercialCommunication.getImageURL3Android();
                                break;
                            case "XXHDPI":
                                imageUrl = commercialCommunication.getImageURL4Android();
                                break;
                            case "XXXHDPI":
                                imageUrl = commercialCommunication.getImageURL5Android();
                                break;
                            default:
                                break;
                        }
                    }

                    requestManager
                            .load(imageUrl)
                            .listener(new RequestListener() {
                                @Override
                                public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                                    // Shows the fallback, ends loading and clears the disk cache
                                    // in the background. Returning false lets Glide also put the
                                    // error drawable into the view.
                                    fragment.showFallback();

                                    fragment.loading = false;

                                    fragment.new ClearCacheTask().execute();

                                    String LOG_TAG = CommercialFragment.TAG;
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                                    // Shows the card with the loaded drawable and marks the
                                    // placeholder as replaced; returning false lets Glide also set
                                    // the image into the target view.
                                    fragment.showCommunicationView((Drawable) resource, commercialCommunication);
                                    fragment.loading = false;

                                    fragment.showPlaceholder = false;
                                    return false;
                                }
                            }).into(fragment.imageView);
                }
            }
        }
        // For example, a rejected card leaves loading false and showPlaceholder true, so the
        // fallback appears; a valid card sets loading to true, so this is skipped and the Glide
        // listener decides.
        if (fragment.showPlaceholder && !fragment.loading) {
            fragment.showFallback();
        }
    }

    @Override
    public void onFailure(Call<CommercialCommunicationContent> call, Throwable t) {
        String LOG_TAG = CommercialFragment.TAG + " Commercial Communication error " + t.getLocalizedMessage();
        // A network or conversion failure shows the fallback.
        fragment.showFallback();
    }
}
