/*
 * Chooses, from the response headers, how a response body string is turned into JSON text. If any
 * header named jwe, X-JWT or x-jwt has "true" as its first value, the body goes through
 * SdkFacade's payload extraction. Otherwise the body is only checked to parse as a JSON object and
 * is returned unchanged.
 */
package sybevel.posteapp.appposteid.restclient;

import android.content.Context;

import app.network.StringMapper;

import app.sdk.core.SdkFacade;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class JsonResponseParserFactory {

    public StringMapper map(Map<String, List<String>> headers, Context context) {
        StringMapper stringMapper;
        boolean isJweRequired = false;
        if (headers != null && headers.keySet() != null) {
            for (String name : headers.keySet()) {
                // Names are matched exactly, so headers spelled X-Jwt or JWE are ignored.
                if (!"jwe".equals(name) && !"X-JWT".equals(name) && !"x-jwt".equals(name)) {
                    continue;
                }

                List<String> headerValues = headers.get(name);
                if (headerValues != null && headerValues.size() > 0) {
                    String value = headers.get(name).get(0);
                    String headerMessage = "HEADER VALUE X-JWT = " + value;
                    // Only the exact lowercase text "true" switches to the JWE parser; "TRUE" does
                    // not, and null or empty value lists are skipped.
                    if ("true".equals(value)) {
                        isJweRequired = true;
                    }
                }

            }
        }

        if (isJweRequired) {
            stringMapper =  new JsonJweResponseParser(context);
        } else {
            stringMapper =  new JsonPlainResponseParser(context);
        }

        return stringMapper;
    }

    public static String getFactoryName() {
        return "JsonResponseParserFactory";
    }

    public static class JsonJweResponseParser implements StringMapper {
        public Context context;

        public JsonJweResponseParser(Context context) {
            this.context = context;
            getFactoryName();
        }

        @Override
        public String map(String input) throws Exception {
            return SdkFacade.getInstance(context).core.extractPayload(input);
        }
    }

    public static class JsonPlainResponseParser implements StringMapper  {

        public JsonPlainResponseParser(Context context) {
            getFactoryName();
        }

        @Override
        public String map(String input) throws Exception {
            // Verifica che la risposta sia un JSON valido
            JSONObject jsonObject = new JSONObject(input);
            // The input is returned only if the JSONObject constructor succeeds, so a body that is
            // not an object, such as a JSON array, throws a JSONException instead.
            return input;
        }
    }
    
}
