/*
 * Sends fields of a JSON request as a UTF-8 form POST to a given URL and returns the server's
 * reply parsed as a JSON object. Encoding or HTTP failures come back as an object with isFail true
 * and a reason. A missing input field makes the method return null.
 */
package com.velverel.plugin;

import com.velverel.plugin.helper.MoYuLog;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class PayUtil {
    /**
     * Each of product, uid, sid, plat, ext and lan must be present in request. getString throws
     * JSONException for a missing key, and the outer catch turns that into null before any network
     * call.
     */
    protected static JSONObject getDataFromServer(JSONObject request, int curRequestCode, String generateUrl, String clientId, String PayFunc) {
        try {
            String product = request.getString("product");
            String uid = request.getString("uid");
            String sid = request.getString("sid");
            String plat = request.getString("plat");
            String ext = request.getString("ext");
            String lan = request.getString("lan");
            HttpPost httpRequest = new
                    HttpPost(generateUrl);
            try {
                List<NameValuePair> data = new ArrayList<>();
                data.add(new BasicNameValuePair("clientId", String.valueOf(clientId)));
                data.add(new BasicNameValuePair("func", PayFunc));
                data.add(new BasicNameValuePair("product", product));
                data.add(new BasicNameValuePair("uid", uid));
                data.add(new BasicNameValuePair("sid", sid));
                data.add(new BasicNameValuePair("plat", plat));
                data.add(new BasicNameValuePair("lan", lan));
                data.add(new BasicNameValuePair("ext", ext));
                // The form carries clientId, func, product, uid, sid, plat, lan and ext in that
                // order.
                HttpEntity httpentity = new UrlEncodedFormEntity(data,
                        HTTP.UTF_8);
                MoYuLog.i("entity_" + httpentity.toString());
                httpRequest.setEntity(httpentity);
            } catch (UnsupportedEncodingException e) {
                return new JSONObject("{\"isFail\":true,\"reason\":\"Http Param error\"}");
            }
            // A new client is built for each call and is shut down after it.
            DefaultHttpClient httpClient = new DefaultHttpClient();
            try {
                // BasicResponseHandler returns the body only for a status below 300. Other
                // statuses, network errors and a body that is not a JSON object all throw and land
                // in the catch below.
                String responseJson = httpClient.execute(httpRequest, new BasicResponseHandler());
                return new JSONObject(responseJson);
            } catch (Exception e1) {
                return new JSONObject("{\"isFail\":true,\"reason\":\"Http Request error\"}");
            } finally {
                // This runs on every way out of the request, including both early returns.
                httpClient.getConnectionManager().shutdown();
            }
        } catch (JSONException e) {
            return null;
        }
    }
}
