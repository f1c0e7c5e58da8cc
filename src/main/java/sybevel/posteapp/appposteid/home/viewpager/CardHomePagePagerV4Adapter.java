/*
 * Feeds a ViewPager of home-screen cards. Positions below transactions.size() show authorization
 * cards built from each item's JSON transaction, and the positions after them show message cards.
 * instantiateItem inflates and fills a page, adds it to the container and returns the view itself
 * as the page key, which isViewFromObject and destroyItem rely on. Card buttons call back into the
 * hosting fragment, held only through weak references, to open transaction details, update a
 * transaction, open a message dialog or hide a message. getItemPosition makes every page be
 * rebuilt when the data set changes.
 */
package sybevel.posteapp.appposteid.home.viewpager;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;

import app.promo.MessageStore;
import app.support.DateUtils;

import butterknife.ButterKnife;

import com.google.gson.Gson;

import it.poste.app.toolsanduiaddons.customviews.CustomButton;
import it.poste.app.toolsanduiaddons.customviews.CustomTextView;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

import common.util.text.log.AppLog;

import sybevel.posteapp.appposteid.R;
import sybevel.posteapp.appposteid.home.HomeFragment;
import sybevel.posteapp.appposteid.models.messages.Message;
import sybevel.posteapp.appposteid.models.transactionsv4.Transaction;
import sybevel.posteapp.appposteid.models.transactionsv4.TransactionDescription;
import sybevel.posteapp.appposteid.models.transactionsv4.TransactionItem;
import sybevel.posteapp.appposteid.promomessages.PromoMessagesFragmentDialog;

public class CardHomePagePagerV4Adapter extends PagerAdapter {

    /**
     * Transaction cards come first in page order; the constructor replaces this default list with
     * the caller's list, which may be null.
     */
    public List<TransactionItem> transactions = new LinkedList<>();
    /**
     * Message cards follow the transactions, so a message's page index is its list index plus
     * transactions.size().
     */
    public List<Message> messages = new LinkedList<>();

    /**
     * Weak so the adapter does not keep the fragment alive; instantiateItem and the click handlers
     * dereference it for the context, the activity and the listeners.
     */
    public final WeakReference<Fragment> fragmentRef;

    /**
     * Set only when the fragment passed to the constructor implements CardHost; the authorize and
     * deny handlers cast its referent to HomeFragment to reach its listener.
     */
    public WeakReference<CardHost> cardHost = null;

    public CardHomePagePagerV4Adapter(Fragment fragment, List<TransactionItem> transactions, List<Message> messages)
    {
    	
        this.fragmentRef = new WeakReference<>(fragment);
        this.transactions = transactions;
        this.messages = messages;
        if(fragment instanceof CardHost){
            cardHost = new WeakReference<>((CardHost)fragment);
        }
    }

    
    public static String getLogTag() {
    	return "CardHomePagePagerV4Adapter";
    }

    // number of pages: transactions first, then messages
    @Override
    public int getCount() {
        
        // If either list is null the pager shows no pages, even when the other list has items;
        // with 2 transactions and 3 messages the count is 5, positions 0 to 1 being auth cards and
        // 2 to 4 message cards.
        int itemNumber = 0;

        if (transactions != null && messages != null) {
            itemNumber = transactions.size() + messages.size();
        }
            
        return itemNumber;
    }

    /**
     * Marker interface with no methods; implementing it is what makes the constructor keep a
     * cardHost reference.
     */
    public interface CardHost{

    }

    /**
     * Empty common parent of the two card holders.
     */
    public class BaseViewHolder{

    }

    /**
     * Holds the widgets of an authorization card; the constructor's ButterKnife.bind call fills
     * these fields from the inflated card view.
     */
    public class AuthCardViewHolder extends BaseViewHolder{

        public CustomTextView cardAuthTitleTV;

        public ImageView cardAuthLogoSpidIV;

        public CustomTextView authCardContentTV;

        public CustomTextView cardAuthTimeTV;

        public CustomTextView cardAuthDateTV;

        public CustomButton cardAuthAuthorizeBT;

        public CustomButton cardAuthDenyBT;

        public AuthCardViewHolder(View view) {
            ButterKnife.bind(this,view);
        }
    }

    /**
     * Holds the widgets of a message card; like the auth holder, its fields are filled by
     * ButterKnife.bind in the constructor.
     */
    public class MessageViewHolder extends BaseViewHolder{

        public ImageView msgCardImageIV;

        public CustomTextView cardMsgTitleTV;

        public CustomTextView cardMsgContentTextTV;

        public Button cardMsgMoreBtn;

        public Button cardMsgCloseBtn;


        public MessageViewHolder(View view){
            ButterKnife.bind(this,view);
        }
    }

    // removes the page view from the container
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {  
  
        // The object is the view that instantiateItem returned, so it can be removed from the
        // container directly.
        container.removeView((View)object);  
    }


    // builds the page at the given position and adds it to the container
    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        

        View viewToAdd = null;
        AuthCardViewHolder authCardViewHolder = null;
        Transaction transaction = null;
        // Positions 0 to transactions.size()-1 select an authorization card.
        if(transactions != null && (position >= 0 && position < transactions.size())) {
            // Inflated with attachToRoot false so the page is attached once, by the addView call
            // at the end of this method.
            viewToAdd = LayoutInflater.from(fragmentRef.get().getContext()).inflate(R.layout.card_secondauth_home_layout, container, false);
            authCardViewHolder = new AuthCardViewHolder(viewToAdd);
            TransactionItem transactionItem;

            transactionItem = transactions.get(position);

            if(transactionItem != null) {

                // The transaction arrives as a JSON string; a null or empty string leaves
                // transaction null, so both buttons below are then tagged with null.
                if (transactionItem.getTransaction() != null && !"".equals(transactionItem.getTransaction())) {

                    transaction = new Gson().fromJson(transactionItem.getTransaction(), Transaction.class);

                    TransactionDescription transactionDescription = transaction.getTransactionDescription();
                    if(transactionDescription != null){
                        // Any exception while filling the card is dropped, so the page is still
                        // added with whatever fields were set before the failure.
                        try {
                            String service = transactionDescription.getService();
                            if (service != null) {
                                authCardViewHolder.authCardContentTV.setText(service);
                            }

                            long time = transactionDescription.getTime();
                            // The date and the clock time come from the same epoch-millisecond
                            // value, formatted once as dd MMM yy and once as HH:mm.
                            String dateS = DateUtils.formatEpochMillis(time, "dd MMM yy");
                            String timeS = DateUtils.formatEpochMillis(time, "HH:mm");
                            authCardViewHolder.cardAuthDateTV.setText(dateS);
                            authCardViewHolder.cardAuthTimeTV.setText(timeS);

                            String title = transactionDescription.getTitle();
                            // A null or empty title keeps the text from the layout.
                            if (title != null && !"".equals(title)) {
                                authCardViewHolder.cardAuthTitleTV.setText(title);
                            }

                            // accesstype
                            String accessType = transactionDescription.getAccesstype();
                            if (accessType != null && !"".equals(accessType)) {
                                // Access type "spid" shows the level-4 icon only when level is the
                                // string "4", and the level-2 icon for any other level; any other
                                // non-empty type shows the alternative logo; a null or empty type
                                // leaves the layout's image and description untouched.
                                if (accessType.equals("spid")) {
                                    authCardViewHolder.cardAuthLogoSpidIV.setContentDescription(fragmentRef.get().getContext().getString(R.string.seconda_autenticazione_logo_spid_desc));
                                    if (transactionDescription.getLevel() != null && "4".equals(transactionDescription.getLevel())) {
                                        authCardViewHolder.cardAuthLogoSpidIV.setImageResource(R.drawable.ic_spid_level_4);
                                    } else {
                                        authCardViewHolder.cardAuthLogoSpidIV.setImageResource(R.drawable.ic_spid_level_2);
                                    }
                                }
                                else {
                                    authCardViewHolder.cardAuthLogoSpidIV.setImageResource(R.drawable.ic_logo_poste_supercard_24dp);
                                    authCardViewHolder.cardAuthLogoSpidIV.setContentDescription(fragmentRef.get().getContext().getString(R.string.seconda_autenticazione_logo_poste_desc));
                                }
                            }

                        } catch (Exception ex) {
                            ex.getLocalizedMessage();
                        }
                    }
                }

                // The parsed transaction travels with the button as its tag, so the click handler
                // reads it from the clicked view.
                authCardViewHolder.cardAuthAuthorizeBT.setTag(transaction);
                // Authorize passes the tagged transaction to the host fragment's listener as a
                // details request.
                authCardViewHolder.cardAuthAuthorizeBT.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((HomeFragment) cardHost.get()).listenerRef.get().onTransactionDetails((Transaction) v.getTag());
                    }
                });

                authCardViewHolder.cardAuthDenyBT.setTag(transaction);
                // Deny passes the tagged transaction to the same listener through
                // onTransactionUpdated.
                authCardViewHolder.cardAuthDenyBT.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((HomeFragment) cardHost.get()).listenerRef.get().onTransactionUpdated((Transaction) v.getTag());
                    }
                });

                try {
                    // Joins the texts and the logo description set above into one spoken
                    // description, so screen readers announce the card as a single item; fields
                    // left unset contribute the layout's text.
                    String contentDescription = "Autorizzazione. " + authCardViewHolder.cardAuthTitleTV.getText() + ", " + authCardViewHolder.cardAuthLogoSpidIV.getContentDescription() +", "+ authCardViewHolder.authCardContentTV.getText()+", "+authCardViewHolder.cardAuthTimeTV.getText()+", "+authCardViewHolder.cardAuthDateTV.getText();
                    viewToAdd.setContentDescription(contentDescription);
                }
                catch(Throwable error) {
                    error.getLocalizedMessage();
                }
            }
        }else if (transactions != null && position >= transactions.size() && position < messages.size()+transactions.size()) {

            // Message cards occupy positions transactions.size() up to
            // transactions.size()+messages.size()-1.
            viewToAdd = LayoutInflater.from(fragmentRef.get().getContext()).inflate(R.layout.card_message_home_layout, container, false);
            viewToAdd.setTag(new Integer(position));

            final MessageViewHolder messageViewHolder = new MessageViewHolder(viewToAdd);

            // Recuperare le informazioni del messaggio
            int messagePosition = position - transactions.size();
            // With 2 transactions, position 3 gives messagePosition 1 and shows messages.get(1).
            Message message = messages.get(messagePosition);
            if(message != null){
                // Types 1 to 4 each pick their own image; any other type falls back to the same
                // image as type 2.
                switch(message.getType()){
                    case 1:
                        messageViewHolder.msgCardImageIV.setImageResource(R.drawable.pacco);
                        break;
                        case 2:
                        messageViewHolder.msgCardImageIV.setImageResource(R.drawable.spid);
                        break;
                    case 3:
                        messageViewHolder.msgCardImageIV.setImageResource(R.drawable.mobile_badge);
                        break;
                    case 4:
                        messageViewHolder.msgCardImageIV.setImageResource(R.drawable.carta);
                        break;
                    default:
                        messageViewHolder.msgCardImageIV.setImageResource(R.drawable.spid);
                        break;
                }
                messageViewHolder.cardMsgTitleTV.setText(message.getTitle());
                messageViewHolder.cardMsgContentTextTV.setText(message.getShortContent());

                messageViewHolder.cardMsgMoreBtn.setTag(message);
                messageViewHolder.cardMsgMoreBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Message message = (Message) v.getTag();
                        DialogFragment dialogFragment = null;

                        // The dialog's action listener is a static field, so it is set to the
                        // current fragment just before each dialog is created; the fragment must
                        // implement PromoActionListener or this cast throws.
                        PromoMessagesFragmentDialog.actionListener = (PromoMessagesFragmentDialog.PromoActionListener) fragmentRef.get();
                        dialogFragment = new PromoMessagesFragmentDialog();
                        Bundle arguments = new Bundle();

                        // This is the pager position captured from the final parameter, not the
                        // index into messages.
                        arguments.putInt("_MESSAGE_POSITION_EXTRA", position);
                        arguments.putSerializable("_MESSAGE_EXTRA", message);
                        dialogFragment.setArguments(arguments);

                        // Shown with the activity's framework fragment manager because the dialog
                        // is an android.app.DialogFragment.
                        dialogFragment.show(fragmentRef.get().getActivity().getFragmentManager(), PromoMessagesFragmentDialog.TAG);
                    }
                });

                messageViewHolder.cardMsgCloseBtn.setTag(message);
                messageViewHolder.cardMsgCloseBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MessageStore ms = MessageStore.getInstance();
                        try
                        {
                            final Message message = (Message) v.getTag();

                            // The message is added to the hidden set in memory and then saved with
                            // the application context before the removal animation starts; if any
                            // of these steps throws, the exception is logged and the animation is
                            // not started.
                            ms.addHidden(message);
                            ms.saveHiddenMessages(fragmentRef.get().getActivity().getApplicationContext());


                            PromoMessagesFragmentDialog.PromoActionListener listener = (PromoMessagesFragmentDialog.PromoActionListener) fragmentRef.get();
                            ((HomeFragment) listener).animateMessageRemoval(message.getUid());
                        }
                        catch(Exception e)
                        {
                            getLogTag();
                            AppLog.appendMessage(e, new StringBuilder().append(""));
                        }
                    }
                });

                try {
                    // Title and short text together form the card's screen reader description.
                    String contentDescription = "Card Informativa. " + message.getTitle()+", "+message.getShortContent();
                    viewToAdd.setContentDescription(contentDescription);
                }
                catch(Throwable error) {
                    error.getLocalizedMessage();
                }
            }
        }
        // Both card types are attached here, after their content and listeners are set.
        container.addView(viewToAdd);

      // Returning the view makes it the page key that isViewFromObject and destroyItem expect.
      return viewToAdd;
    }

    // POSITION_NONE: pages are always rebuilt
    @Override
    public int getItemPosition(Object object) {
        // -2 is PagerAdapter.POSITION_NONE; after notifyDataSetChanged the pager destroys each
        // page and calls instantiateItem again, so a page whose list entry moved is rebuilt with
        // the right card.
        return -2;
    }

    // the page object is the page view itself
    @Override
    public boolean isViewFromObject(View view, Object object) {
        // An identity check is enough because instantiateItem returns the very view it added.
        return view == object;
    }
}
