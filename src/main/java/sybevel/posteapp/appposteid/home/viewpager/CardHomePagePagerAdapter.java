/*
 * Supplies a ViewPager with one card per authorization transaction followed by one card per
 * message, so the transactions occupy the first positions and the messages fill the rest.
 * instantiateItem picks the card kind from the position, inflates its layout, fills it, wires its
 * buttons, adds it to the container and returns it as the page key; destroyItem removes it.
 * Transaction cards decode a Base64 JSON Payload for their text and logo, and their authorize and
 * deny buttons call the hosting activity as a HomeFragment.HomeActionListener. Message cards open
 * a PromoMessagesFragmentDialog or mark the message read and notify the fragment as a
 * PromoMessageListener.
 */
package sybevel.posteapp.appposteid.home.viewpager;

import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.gson.Gson;

import it.poste.app.toolsanduiaddons.customviews.CustomButton;
import it.poste.app.toolsanduiaddons.customviews.CustomTextView;

import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.List;

import sybevel.posteapp.appposteid.R;
import sybevel.posteapp.appposteid.utils.DateFormatter;
import sybevel.posteapp.appposteid.home.HomeFragment;
import sybevel.posteapp.appposteid.models.messages.Message;
import sybevel.posteapp.appposteid.models.transactionhistory.Payload;
import sybevel.posteapp.appposteid.models.transactionhistory.TransactionListItem;
import sybevel.posteapp.appposteid.promomessages.PromoMessagesFragmentDialog;
import sybevel.posteapp.appposteid.promomessages.PromoMessagesManager;

public class CardHomePagePagerAdapter extends PagerAdapter {
    private static final String TAG = "CardHomePagePagerAdapter";

    //..listener
    private WeakReference<CardActionListener> listener = null;

    /**
     * Held weakly so the pager does not keep the fragment alive; inflating a card and every button
     * click call get() on it, so the fragment must still be reachable then.
     */
    private final WeakReference<Fragment> fragmentRef;

    /**
     * Replaced by the constructor argument; the adapter reads it by position and never edits it,
     * so callers who change it must call notifyDataSetChanged.
     */
    public List<TransactionListItem> transactions = new LinkedList<>();

    /**
     * Also replaced by the constructor argument; closing a card marks its message read but does
     * not remove it from this list.
     */
    public List<Message> messages = new LinkedList<>();

    public interface CardActionListener {

    }


    /**
     * Keeps the caller's lists rather than copies, so later changes to them are seen by getCount
     * and instantiateItem.
     */
    public CardHomePagePagerAdapter(Fragment fragment, List<TransactionListItem> transactions, List<Message> messages) {
        fragmentRef = new WeakReference<Fragment>(fragment);

        this.transactions = transactions;
        this.messages = messages;

        if (fragment instanceof CardActionListener) {
            listener = new WeakReference<CardActionListener>((CardActionListener) fragment);
        }
    }

    @Override
    public final int getCount() {
        // Transactions come first: with 2 transactions and 3 messages the count is 5, positions 0
        // and 1 being authorization cards and 2 to 4 message cards.
        return transactions.size() + messages.size();
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the card layout that instantiateItem returned, so it can be removed as a
        // View.
        container.removeView((View) object);
    }

    @Override
    public final Object instantiateItem(ViewGroup container, final int position) {
        //Crea la card

        ViewGroup layout = null;

        // A position inside the transaction list yields an authorization card.
        if ((transactions != null) && (position >= 0) && (position < transactions.size())) {
            // attachToRoot is false because the card is added to the container once it is filled.
            layout = (ViewGroup) LayoutInflater.from(fragmentRef.get().getContext())
                    .inflate(R.layout.card_authorization, container, false);
            AuthCardViewHolder viewHolder = new AuthCardViewHolder(layout);

            final TransactionListItem item = transactions.get(position);

            // A null item leaves the card with its layout defaults and no button listeners.
            if (item != null) {

                //..update authcard content (avoid NPE to avoid model itself crashes)

                String dataDecodString = "";
                byte[] dataDecoded;
                Payload payload;
                String content;
                String date;
                String time;

                //..1) get payload
                if ((item.getPayload() != null) && !("".equals(item.getPayload()))) {
                    dataDecoded = Base64.decode(item.getPayload(), Base64.DEFAULT);
                    if (dataDecoded != null) {

                        try {
                            // UTF-8 is named explicitly so the JSON text does not depend on the
                            // platform default charset.
                            dataDecodString = new String(dataDecoded, Charset.forName("UTF-8"));

                            payload = new Gson().fromJson(dataDecodString, Payload.class);

                            //..set content
                            content = payload.getDescription();
                            // An empty or null description falls back to the service name.
                            if (content == null || "".equals(content)) {
                                content = payload.getService();
                            }
                            if (content != null) {
                                viewHolder.authCardContentTV.setText(content);
                            }

                            //..set dates and time
                            date = DateFormatter.format(payload.getTime(), "dd MMM yy");
                            time = DateFormatter.format(payload.getTime(), "HH:mm");
                            viewHolder.cardAuthDateTV.setText(date);
                            viewHolder.cardAuthTimeTV.setText(time);


                            //..set title
                            content = payload.getTitle();
                            // The title is set only when non-empty; otherwise the layout's title
                            // stays.
                            if (content != null && !"".equals(content))
                                viewHolder.cardAuthTitleTV.setText(content);

                            //..differentiate between pid and spid, get right logo
                            content = payload.getAccessType();
                            // Only an access type exactly equal to "spid" gets a spid logo, level
                            // "4" choosing spid3 and any other level spid2; any other non-empty
                            // type gets pid_logo; an empty or null type keeps the layout's image
                            // and description.
                            if (content != null && !"".equals(content)) {
                                if (content.equals("spid")) {
                                    viewHolder.cardAuthLogoSpidIV.setContentDescription(fragmentRef.get().getContext().getString(R.string.contentdescription_logo_spid));
                                    if (payload.getLevel() != null && "4".equals(payload.getLevel()))
                                        viewHolder.cardAuthLogoSpidIV.setImageResource(R.drawable.spid3);
                                    else
                                        viewHolder.cardAuthLogoSpidIV.setImageResource(R.drawable.spid2);
                                } else {
                                    viewHolder.cardAuthLogoSpidIV.setImageResource(R.drawable.pid_logo);
                                    viewHolder.cardAuthLogoSpidIV.setContentDescription(fragmentRef.get().getContext().getString(R.string.contentdescription_logo_pid));
                                }
                            }


                        } catch (Exception e) {
                            // A failure part way keeps the views already set, leaves the rest at
                            // their layout values and still lets the buttons be wired below.
                            Log.e(TAG, "Payload parsing failed", e);
                        }
                    }
                }


                // The item travels on the button tag and the click reads it back, so the handler
                // uses the card's own item.
                viewHolder.cardAuthAuthorizeBT.setTag(item);
                viewHolder.cardAuthAuthorizeBT.setOnClickListener(new View.OnClickListener() {
                    // The hosting activity must implement HomeFragment.HomeActionListener, or this
                    // cast throws on click.
                    @Override
                    public void onClick(View view) {
                        ((HomeFragment.HomeActionListener) fragmentRef.get().getActivity()).authorize((TransactionListItem) view.getTag());
                    }
                });

                // Same tag pattern as authorize, routed to deny instead.
                viewHolder.cardAuthDenyBT.setTag(item);
                viewHolder.cardAuthDenyBT.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((HomeFragment.HomeActionListener) fragmentRef.get().getActivity()).deny((TransactionListItem) view.getTag());
                    }
                });

                // Built after the views are filled, so it reads their final text, including layout
                // values the payload did not replace.
                try {
                    //..set content description
                    CharSequence cm = "Autorizzazione. " + viewHolder.cardAuthTitleTV.getText() + ", "
                            + viewHolder.cardAuthLogoSpidIV.getContentDescription() + ", "
                            + viewHolder.authCardContentTV.getText() + ", "
                            + viewHolder.cardAuthTimeTV.getText() + ", "
                            + viewHolder.cardAuthDateTV.getText();
                    layout.setContentDescription(cm);
                } catch (final Throwable t) {
                    t.getLocalizedMessage();
                }

            }
        } else if ((transactions != null) && (position >= transactions.size()) &&
                (position < (messages.size() + transactions.size()))) {
            // Reached for positions past the transactions but still below the total count.
            layout = (ViewGroup) LayoutInflater.from(fragmentRef.get().getContext())
                    .inflate(R.layout.card_message, container, false);

            MessageViewHolder viewHolder = new MessageViewHolder(layout);
            // The card records its page position on its tag as an Integer.
            layout.setTag(new Integer(position));
            // Message index is the position minus the transaction count: position 4 with 2
            // transactions reads messages.get(2).
            int messagePos = position - transactions.size();
            final Message message = messages.get(messagePos);

            if (message != null) {
                // Types 1, 3 and 4 each get their own icon; any other type gets the generic info
                // icon.
                switch (message.getType()) {
                    case 1:
                        viewHolder.msgCardImageIV.setImageResource(R.drawable.suggerimento_small);
                        break;
                    case 3:
                        viewHolder.msgCardImageIV.setImageResource(R.drawable.scadenza_small);
                        break;
                    case 4:
                        viewHolder.msgCardImageIV.setImageResource(R.drawable.nuove_features_small);
                        break;
                    default:
                        viewHolder.msgCardImageIV.setImageResource(R.drawable.nuove_info_generica_small);
                }
                viewHolder.cardMsgTitleTV.setText(message.getTitle());
                viewHolder.cardMsgContentTextTV.setText(message.getShortContent());

                viewHolder.cardMsgMoreBtn.setTag(message);
                viewHolder.cardMsgMoreBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The dialog gets the tagged message, the position captured when this card
                        // was built, and the fragment cast to PromoMessageListener, so the
                        // fragment must implement that interface.
                        PromoMessagesFragmentDialog dialog = PromoMessagesFragmentDialog.newInstance((Message) view.getTag(), position, (PromoMessagesFragmentDialog.PromoMessageListener) fragmentRef.get());
                        // Shown through the activity's getFragmentManager(), not a support
                        // fragment manager.
                        dialog.show(fragmentRef.get().getActivity().getFragmentManager(), PromoMessagesFragmentDialog.TAG);
                    }
                });

                viewHolder.cardMsgCloseBtn.setTag(message);
                viewHolder.cardMsgCloseBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Order matters: the message is marked read and the manager saved before
                        // the fragment is told the uid was dismissed; an exception at any step
                        // skips the steps after it.
                        PromoMessagesManager promoMsgManager = PromoMessagesManager.getInstance();
                        try {
                            Message messageToClose = (Message) view.getTag();
                            promoMsgManager.markAsRead(messageToClose);
                            promoMsgManager.save(fragmentRef.get().getActivity().getApplicationContext());
                            ((PromoMessagesFragmentDialog.PromoMessageListener) (fragmentRef.get())).onMessageDismissed(messageToClose.getUid());
                        } catch (Exception e) {
                            new StringBuilder().append(e.getLocalizedMessage());
                        }

                    }
                });

                try {
                    //..set content description
                    CharSequence cm = "Card Informativa. " + message.getTitle() + ", "
                            + message.getShortContent();
                    // The spoken description reads "Card Informativa." followed by the message
                    // title and short content.
                    layout.setContentDescription(cm);
                } catch (final Throwable t) {
                    t.getLocalizedMessage();
                }


            }
        }

        //..allinea cards views nel container
        container.addView(layout);

        // The returned layout is the page key that isViewFromObject compares by identity.
        return layout;
    }

    @Override
    public final boolean isViewFromObject(final View view, final Object object) {
        // Page key and page view are the same object, so reference equality matches them.
        return (view == object);
    }

    @Override
    public final int getItemPosition(final Object object) {
        // POSITION_NONE makes the ViewPager destroy and rebuild every page on
        // notifyDataSetChanged, so cards follow the current lists and the positions captured in
        // click handlers stay current.
        return POSITION_NONE;
    }


    /**
     * Empty common supertype for the two card holders.
     */
    class ViewHolderBase {

    }


    /**
     * A plain holder rather than a RecyclerView one, used only while instantiateItem builds a
     * message card.
     */
    class MessageViewHolder extends ViewHolderBase {

        @BindView(R.id.cardMsgMoreBtn)
        Button cardMsgMoreBtn;
        @BindView(R.id.cardMsgCloseBtn)
        Button cardMsgCloseBtn;
        @BindView(R.id.cardMsgTitleTV)
        CustomTextView cardMsgTitleTV;
        @BindView(R.id.cardMsgContentTextTV)
        CustomTextView cardMsgContentTextTV;
        @BindView(R.id.msgCardImageIV)
        ImageView msgCardImageIV;

        MessageViewHolder(View v) {
            // Binding happens first so the annotated views are set before instantiateItem uses
            // them.
            ButterKnife.bind(this, v);
        }
    }

    /**
     * A plain holder used only while instantiateItem fills an authorization card.
     */
    class AuthCardViewHolder extends ViewHolderBase {

        @BindView(R.id.cardAuthAuthorizeBT)
        CustomButton cardAuthAuthorizeBT;
        @BindView(R.id.cardAuthDenyBT)
        CustomButton cardAuthDenyBT;
        @BindView(R.id.cardAuthTitleTV)
        CustomTextView cardAuthTitleTV;
        @BindView(R.id.cardAuthTimeTV)
        CustomTextView cardAuthTimeTV;
        @BindView(R.id.cardAuthDateTV)
        CustomTextView cardAuthDateTV;
        @BindView(R.id.authCardContentTV)
        CustomTextView authCardContentTV;
        @BindView(R.id.cardAuthLogoSpidIV)
        ImageView cardAuthLogoSpidIV;

        AuthCardViewHolder(View v) {
            // Binding happens first so the buttons, texts and logo are set before instantiateItem
            // uses them.
            ButterKnife.bind(this, v);
        }
    }
}
