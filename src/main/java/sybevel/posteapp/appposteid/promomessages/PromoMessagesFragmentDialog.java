/*
 * Shows one promotional message in a dialog with no title bar. onCreateView reads a serialized
 * Message from the arguments, sets its title, picks an image from its type and feeds its pages to
 * a ViewPager that a circle indicator follows. The close icon dismisses the dialog. The "don't
 * show again" label adds the message to MessageStore's hidden list and saves that list. It then
 * asks the static listener to animate the removal, using the uid kept in the label's tag, and
 * dismisses the dialog. Views are bound in onCreateView and released in onDestroyView, and a
 * tracking event is sent once the view exists.
 */
package sybevel.posteapp.appposteid.promomessages;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.promo.MessageStore;
import app.promo.PromoPagerAdapter;
import app.support.AppUtils;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import it.poste.app.toolsanduiaddons.viewpagerindicator.CirclePageIndicator;

import java.util.List;

import sybevel.posteapp.appposteid.home.HomeFragment;
import sybevel.posteapp.appposteid.models.messages.Message;
import sybevel.posteapp.appposteid.models.messages.Page;

/**
 * Classe utilizzata per la visualizzazione dei messaggi promozionali
 */
public class PromoMessagesFragmentDialog extends DialogFragment {

    // TAG relativo al'istanza del Fragment
    public static final String TAG =
            PromoMessagesFragmentDialog.class.getSimpleName();

    /**
     * Static, so every instance shares it; when it is set, the hide handler casts it to
     * HomeFragment to call animateMessageRemoval.
     */
    public static PromoActionListener actionListener;

    // Istanza del View Pager con cui visualizzare i messaggi
    public ViewPager viewPager;

    // Bindings ButterKnife
    public Unbinder unbinder;
    /**
     * These fields are filled by the ButterKnife bind call in onCreateView and are only meant to
     * be used between that call and onDestroyView.
     */
    public ImageView messageDetailCloseIV;
    public ImageView messageDetailImageIV;
    public TextView messageDetailTitleTV;
    public TextView messageDetailDontShowMeAgainTV;
    public CirclePageIndicator messageDetailIndicatorPI;


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog d = super.onCreateDialog(savedInstanceState);
        // The title feature is requested on the fresh dialog, before any content is set, because
        // Android accepts window features only before content is added.
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return d;
    }


    @Override
    public View onCreateView(final LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // The view fields below are set by binding right after inflation, so every later step can
        // use them.
        View rootView = inflater.inflate(2131493003, container);
        unbinder = ButterKnife.bind(this, rootView);

        // Callers must put the message in the arguments bundle under this key; if the entry is
        // missing or null, the layout is returned with nothing filled in and no listeners.
        final Message messageToShow = (Message) getArguments().getSerializable("_MESSAGE_EXTRA");

        if (messageToShow == null) {
            return rootView;
        }

        List<Page> pagesToShow = messageToShow.getPages();
        messageDetailTitleTV.setText(messageToShow.getTitle());

        // Default image resource, used for type 2 and for any type outside 1 to 4; for example,
        // type 7 matches no case and keeps this value.
        int imageResId = 2131230972;
        switch (messageToShow.getType()) {
            case 1: {
                imageResId = 2131231035;
                break;
            }
            case 2: {
                imageResId = 2131230972;
                break;
            }
            case 3: {
                imageResId = 2131231023;
                break;
            }
            case 4: {
                imageResId = 2131231000;
                break;
            }
        }

        messageDetailCloseIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Any failure while installing the accessibility delegate is printed and ignored, so the
        // rest of the dialog is still built.
        try {
            messageDetailCloseIV.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                @Override
                public void onPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
                    super.onPopulateAccessibilityEvent(host, event);
                    // Each time accessibility focus lands on the close icon, its content
                    // description is set from a string resource after the default event data is
                    // filled.
                    if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
                        host.setContentDescription(getString(2131755328));
                    }
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Setting immagine
        messageDetailImageIV.setImageResource(imageResId);

        // Istanzio un nuovo PromoPagerAdapter per la preparazione al
        // binding delle pagine di testo al viewPager
        PromoPagerAdapter adapter = new PromoPagerAdapter(pagesToShow);

        // Assegnazione dell'adapter prima di ogni cosa
        viewPager.setAdapter(adapter);

        // Binding del View Pager per l'indicator
        messageDetailIndicatorPI.setViewPager(viewPager);


        // Il tag del "Non mostrare piu'" contiene l'identificativo univoco
        // del messaggio per la successiva elaborazione
        messageDetailDontShowMeAgainTV.setTag(messageToShow.getUid());

        // Assegnazione button 'Non mostrare piu'
        messageDetailDontShowMeAgainTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Aggiunta del messaggio a quelli nascosti e salvataggio
                    MessageStore ms = MessageStore.getInstance();
                    // The message is added to the in-memory hidden set first and then written
                    // using the application context, so the save includes it.
                    ms.addHidden(messageToShow);
                    ms.saveHiddenMessages(getActivity().getApplicationContext());

                    // Notifica al listener dell'identificativo del messaggio nascosto
                    if (actionListener != null) {
                        // The uid is read back from the tag set on the label, not from the
                        // captured message.
                        final String messageIdTag = (String) v.getTag();

                        ((HomeFragment) actionListener).animateMessageRemoval(messageIdTag);
                    }

                    // The dialog closes only if hiding, saving and notifying all succeed; any
                    // exception is printed and the dialog stays open.
                    dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        return rootView;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unbinding releases the view references taken in onCreateView; the check skips it when
        // bind never ran.
        if (unbinder != null) {
            unbinder.unbind();
        }
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Sends one tracking event built from three string resources each time the view is
        // created.
        AppUtils.sendTrackingEvent(getString(2131755156),
                getString(2131755157), getString(2131755285));
    }

    /**
     * Listener delle azioni sui messaggi promozionali
     */
    public interface PromoActionListener {
    }
}
