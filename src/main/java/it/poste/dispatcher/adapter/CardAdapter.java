/*
 * Binds each Card of one campaign to a grid cell inflated from dispatcher_card_item, loading its
 * image through the shared ImageLoader instance. Each cell's click starts DetailActivity with the
 * bound Card, which is Serializable, as the "CARD" extra. The item count is read from
 * campaign.cards on every call, and a null list counts as empty.
 */
package it.poste.dispatcher.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;

import it.poste.dispatcher.R;
import it.poste.dispatcher.activity.DetailActivity;
import it.poste.dispatcher.data.model.CampaignResult;
import it.poste.dispatcher.data.model.Card;

/**
 * The campaign's cards in CampaignActivity's grid: image, title and subtitle; a tap opens the card
 * in DetailActivity (extra "CARD").
 */
public class CardAdapter extends RecyclerView.Adapter<CardAdapter.CardHolder> {
    /**
     * The reference is kept as given, so the cards list is read at bind and count time; changing
     * that list needs the adapter's notify calls before the grid updates.
     */
    private final CampaignResult.Campaign campaign;

    public CardAdapter(CampaignResult.Campaign campaign) {
        this.campaign = campaign;
    }

    static final class CardHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView title;
        final TextView subtitle;

        CardHolder(View view) {
            super(view);
            image = view.findViewById(R.id.header);
            title = view.findViewById(R.id.title);
            subtitle = view.findViewById(R.id.subtitle);
        }
    }

    @Override
    public CardHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CardHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.dispatcher_card_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final CardHolder holder, int position) {
        // position is below getItemCount, so cards is non-null whenever this runs.
        final Card card = campaign.cards.get(position);
        holder.title.setText(card.title);
        holder.subtitle.setText(card.subtitle);
        ImageLoader.getInstance().displayImage(card.imageUrl, holder.image);
        // The listener captures this card; because holders are rebound when recycled, each bind
        // replaces the previous listener.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.getContext().startActivity(new Intent(view.getContext(), DetailActivity.class).putExtra("CARD", card));
            }
        });
    }

    @Override
    public int getItemCount() {
        return campaign.cards == null ? 0 : campaign.cards.size();
    }
}
