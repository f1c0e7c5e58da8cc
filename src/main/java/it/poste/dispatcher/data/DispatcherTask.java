package it.poste.dispatcher.data;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import app.network.ServerConfig;
import app.network.ServerUrls;
import it.poste.dispatcher.data.model.CampaignResult;

/**
 * Loads one campaign, by the id given to execute, from the server's dispatcher
 * (dispatcher/campaign/{id}, JSON). The result is a CampaignResult, or null when the campaign
 * could not be read.
 */
public class DispatcherTask extends AsyncTask<Integer, Void, Object> {
    /** The task is made by a screen of the module; the address comes from the app's one server setting. */
    public DispatcherTask(Context context) {
    }

    @Override
    protected Object doInBackground(Integer... ids) {
        try {
            URL url = new URL(ServerUrls.resolve(ServerConfig.getInstance().getBaseUrl() + "dispatcher/campaign/" + ids[0]));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try (InputStreamReader reader = new InputStreamReader(connection.getInputStream(), "UTF-8")) {
                return new Gson().fromJson(reader, CampaignResult.class);
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            return null;
        }
    }
}
