package app.promo;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.support.DateUtils;

import sybevel.posteapp.appposteid.models.messages.Message;

/**
 * Gestisce i messaggi promo nascosti (hidden) sia in memoria che su SharedPreferences.
 * Fornisce utility per salvare, caricare, filtrare, aggiungere e rimuovere messaggi scaduti.
 */
public class MessageStore {

    /**
     * Shared instance, created lazily by getInstance().
     */
    public static MessageStore instance;
    public ArrayList<Message> messages = new ArrayList<>();
    public Gson gson = new Gson();

    /** Restituisce l'istanza singleton del MessageStore (creata al primo utilizzo). */
    public static MessageStore getInstance() {
        if (instance == null) {
            instance = new MessageStore();
        }

        return instance;
    }

    /**
     * Carica dalla SharedPreferences la lista dei messaggi nascosti (hidden messages).
     * Se non presenti, la lista in memoria resta vuota.
     */
    public void loadHiddenMessages(Context context) {
        SharedPreferences sharedPrefs = context.getSharedPreferences("HIDDEN_MESSAGES_PREFS_NAME", Context.MODE_PRIVATE);
        String json = sharedPrefs.getString("HIDDEN_MESSAGES_KEY", null);
        // Gson with a raw ArrayList.class yields maps, not Message objects. A missing key gives a
        // null json, which gives a null tmp.
        ArrayList<Map> tmp = gson.fromJson(json, ArrayList.class);

        // Clearing first makes a reload replace the list instead of appending to it. With nothing
        // stored, the list ends up empty.
        messages.clear();
        if (tmp != null) {
            for (Map map : tmp) {
                // Each map is written back to JSON and parsed as Message, so the fields end up
                // typed as the Message class declares them.
                Message message = gson.fromJson(gson.toJson(map), Message.class);
                messages.add(message);
            }
        }

        if (messages == null) {
            messages = new ArrayList<>();
        }
    }

    /**
     * Salva in modo sincronizzato la lista dei messaggi nascosti nelle SharedPreferences.
     */
    public synchronized void saveHiddenMessages(Context context){
        SharedPreferences sharedPrefs = context.getSharedPreferences("HIDDEN_MESSAGES_PREFS_NAME", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        // The whole in-memory list overwrites the stored one. apply() returns before the write
        // reaches disk.
        editor.putString("HIDDEN_MESSAGES_KEY", gson.toJson(messages));
        editor.apply();
    }

    /**
     * Aggiunge un messaggio nascosto in memoria.
     * @param msg Messaggio da considerare "hidden".
     * @return true se aggiunto con successo.
     */
    public synchronized boolean addHidden(Message msg) {
        // The uid is not checked for duplicates, and nothing is stored until saveHiddenMessages()
        // is called.
        return this.messages.add(msg);
    }

    /**
     * Filtra la lista in ingresso rimuovendo i messaggi
     * già presenti nella lista dei messaggi nascosti (match per uid).
     * @param showed Lista originale da mostrare.
     * @return Lista filtrata contenente solo messaggi non nascosti.
     */
    public synchronized ArrayList<Message> filterUnhidden(List<Message> showed) {
        ArrayList<Message> toShow = new ArrayList<>();
        Map<String, Message> toHide = new HashMap<>();

        // Preparo mappa per lookup O(1)
        for (Message message : messages){
            // Duplicate uids collapse into one key, which is harmless because only key presence is
            // tested below.
            toHide.put(message.getUid(), message);
        }

        for (Message msg : showed) {
            // The order of showed is kept. An empty showed gives an empty list, and an empty
            // hidden list returns every message.
            if(!toHide.containsKey(msg.getUid())) {
                toShow.add(msg);
                String logLine = "MessagesToShow: " + msg.getUid();
            }
        }

        return toShow;
    }

    /**
     * Rimuove dalle SharedPreferences i messaggi scaduti (toTs già passato),
     * aggiornandole solo se sono stati rimossi elementi.
     */
    public void removeExpired(Context context) {
        SharedPreferences sharedPrefs = context.getSharedPreferences("HIDDEN_MESSAGES_PREFS_NAME", Context.MODE_PRIVATE);
        String json = sharedPrefs.getString("HIDDEN_MESSAGES_KEY", null);
        // This works on the stored JSON only; the in-memory messages list is left unchanged.
        ArrayList<Map> tmp = gson.fromJson(json, ArrayList.class);
        ArrayList<Message> valids = new ArrayList<>();
        boolean expired = false;

        // toTs is compared in epoch seconds, so the current millis are divided by 1000.
        long timestamp = System.currentTimeMillis() / 1000;
        String date = DateUtils.formatEpochSeconds(timestamp, "dd/MM/yyyy HH:mm");
        if (tmp != null) {
            for (Map map : tmp) {
                Message message = gson.fromJson(gson.toJson(map), Message.class);
                date = DateUtils.formatEpochSeconds(message.getToTs(), "dd/MM/yyyy HH:mm");
                // A message whose toTs equals now is dropped. For example, toTs 1000 at now 1000
                // counts as expired.
                if (message.getToTs() > timestamp) {
                    valids.add(message);
                } else {
                    expired = true;
                }
            }

            // Preferences are rewritten only when at least one entry was dropped.
            if (expired) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString("HIDDEN_MESSAGES_KEY", gson.toJson(valids));
                editor.apply();
            }
        }
    }
}
