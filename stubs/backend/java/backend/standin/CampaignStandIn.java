// Stand-in for the campaign dispatcher (dispatcher/campaign/{id}), part of the backend stand-in (see
// BackendStandIn): each campaign a test adds answers with status code 0, its header image and its
// cards (texts, kind, image, photos); a closed one answers status code 1 without a campaign; images
// are a small PNG. Plain, for tests only. BackendStandIn constructs it (backend.campaigns).
package backend.standin;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import okhttp3.mockwebserver.MockResponse;

public class CampaignStandIn {

    public static final String BASE = "/dispatcher/campaign/";
    public static final String IMAGE = "/dispatcher/image.png";

    public final BackendStandIn backend;

    public CampaignStandIn(BackendStandIn backend) {
        this.backend = backend;
        backend.route(IMAGE, r -> new MockResponse().setHeader("Content-Type", "image/png").setBody(new okio.Buffer().write(CoreStandIn.PNG)));
    }

    /** The address of an image the stand-in serves. */
    public String image(String name) {
        return backend.baseUrl() + IMAGE.substring(1) + "?name=" + name;
    }

    /** A card of the given kind; a gallery card gets these photos. */
    public JSONObject card(String type, String title, String subtitle, String... photos) {
        JSONObject card = new JSONObject();
        card.put("type", type);
        card.put("title", title);
        card.put("subtitle", subtitle);
        card.put("imageUrl", image(title));
        JSONArray list = new JSONArray();
        for (String photo : photos) {
            JSONObject p = new JSONObject();
            p.put("url", image(photo));
            list.add(p);
        }
        card.put("photos", list);
        return card;
    }

    /** A campaign with a header image and these cards. */
    public void addCampaign(int id, JSONObject... cards) {
        JSONObject campaign = new JSONObject();
        campaign.put("headerUrl", image("header" + id));
        JSONArray list = new JSONArray();
        for (JSONObject card : cards) list.add(card);
        campaign.put("cards", list);
        answer(id, 0, campaign);
    }

    /** A campaign that is over: status code 1 and no campaign. */
    public void closeCampaign(int id) {
        answer(id, 1, null);
    }

    void answer(int id, int code, JSONObject campaign) {
        JSONObject status = new JSONObject();
        status.put("code", code);
        JSONObject reply = new JSONObject();
        reply.put("status", status);
        if (campaign != null) reply.put("campaign", campaign);
        backend.route(BASE + id, r -> BackendStandIn.json(200, reply.toJSONString()));
    }
}
