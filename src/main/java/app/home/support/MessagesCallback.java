/*
 * Handles the Retrofit reply for the home screen's messages by storing a list in the shared
 * AppState and then calling fetchTransactions(0) on the fragment. A 200 reply stores the body's
 * messages after passing them through HomeFragment.filterExpiredMessages. Any other status, or a
 * failed call, stores an empty list, so the transaction fetch runs in every outcome.
 */
package app.home.support;

import java.util.LinkedList;
import java.util.List;

import app.support.AppState;

import sybevel.posteapp.appposteid.home.HomeFragment;
import sybevel.posteapp.appposteid.models.messages.GetMessagesRes;
import sybevel.posteapp.appposteid.models.messages.Message;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MessagesCallback implements Callback<GetMessagesRes> {
    public final HomeFragment fragment;


    public MessagesCallback(HomeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResponse(Call<GetMessagesRes> call, Response<GetMessagesRes> response) {
        // Default kept for non-200 replies, so AppState gets an empty list rather than null.
        List<Message> messages = new LinkedList<>();

        if (response.code() == 200)
        {
            messages = response.body().getMessages();

            HomeFragment.filterExpiredMessages(fragment, messages);
        }
        else
        {
            String tag = HomeFragment.TAG;
        }

        AppState.getInstance().messages = messages;

        // Called only after AppState holds the new list, in both callbacks.
        fragment.fetchTransactions(0);
    }

    @Override
    public void onFailure(Call<GetMessagesRes> call, Throwable e) {
        String tag = HomeFragment.TAG;
        String message = "" + e.getLocalizedMessage();
        // A failed call replaces any earlier messages with an empty list rather than keeping them.
        AppState.getInstance().messages = new LinkedList<>();
        fragment.fetchTransactions(0);
    }
}
