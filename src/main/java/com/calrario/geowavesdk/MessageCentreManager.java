/*
 * Fetches and caches the Message Centre for one handset and app. getMessageCentre posts the
 * handset UDID and app ID as a URL-encoded form to the API's /api/messagecentre endpoint. It
 * parses the JSON Campaigns array into Campaign objects and keeps the result in messageCentre.
 * That cached object is returned until a refresh is requested, either by the argument or by the
 * forceRefresh field. The field starts true and is cleared only after an HTTP 200 response has
 * been parsed without an exception. Any failure is logged and leaves an empty MessageCentre in the
 * cache, so callers never get null.
 */
package com.calrario.geowavesdk;

import android.util.Log;

import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Processes interaction for Message Centre campaigns
 */
public class MessageCentreManager {
    ///////////////////////////////////////////////////////////////////////////////////////////////
    //                                         VARIABLES                                         //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private Geowave.MessageCentre messageCentre;
    /**
     * Sent as the HandsetUDID form field on each request.
     */
    private String handsetUdid;
    /**
     * Sent as the AppID form field on each request.
     */
    private String appId;
    /**
     * True from construction, so the first getMessageCentre call always queries the server; it is
     * cleared only after a successful parse and can be raised again through setForceRefresh.
     */
    private boolean forceRefresh;

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //                           SETUP, RESET, STARTUP AND SHUTDOWN                              //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Constructor to initialize the Message Centre Manager
     *
     * @param handsetUdid Handset UDID of the current device used to retrieve Message Centre
     * @param appId Application ID passed in during initialisation of Geowave
     */
    protected MessageCentreManager(String handsetUdid, String appId) {
        this.handsetUdid = handsetUdid;
        this.appId = appId;
        this.forceRefresh = true;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //                                      PROCESS DATA                                         //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    protected void setForceRefresh(boolean forceRefresh) {
        this.forceRefresh = forceRefresh;
    }

    /**
     * Reloads when there is no cache, when the argument is true or when the stored flag is still
     * true, so passing false does not stop a reload while the flag is set; otherwise the cached
     * instance is returned with no network access.
     */
    protected Geowave.MessageCentre getMessageCentre(boolean forceRefresh) {
        if (messageCentre == null || forceRefresh || this.forceRefresh) {
            // Replaced before the request, so a non-200 response returns an empty Message Centre
            // while the flag stays true, and the next call tries again.
            messageCentre = new Geowave.MessageCentre();
            HttpURLConnection conn = null;

            try {
                HashMap<String, String> parameters = new HashMap<>();
                parameters.put("HandsetUDID", handsetUdid);
                parameters.put("AppID", appId);

                // A null Geowave.instance throws here and lands in the catch below, giving an
                // empty result.
                URL url = new URL(Geowave.instance.getApiUrl() + "/api/messagecentre");
                conn = (HttpURLConnection) url.openConnection();
                // Both timeouts are 10000 ms, so a stalled connect or read fails the call after
                // about ten seconds rather than blocking indefinitely.
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(10000);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                // The body is a form string such as AppID=x&HandsetUDID=y, with pairs in HashMap
                // iteration order.
                Writer writer = new OutputStreamWriter(conn.getOutputStream());
                writer.write(getDataString(parameters));
                writer.flush();
                writer.close();

                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    JSONObject jsonResponse = new JSONObject(Utilities.streamToString(conn.getInputStream()));
                    JSONArray jsonArrCampaigns = jsonResponse.getJSONArray("Campaigns");

                    for (int i = 0; i < jsonArrCampaigns.length(); i++) {
                        Geowave.MessageCentre.Campaign campaign = new Geowave.MessageCentre.Campaign();
                        JSONObject jsonCampaign = jsonArrCampaigns.getJSONObject(i);

                        // getInt, getString and getBoolean throw when a key is missing, and that
                        // exception leaves the loop for the outer catch, discarding every campaign
                        // parsed so far.
                        campaign.setId(jsonCampaign.getInt("ID"));

                        // The payload is optional: a missing Payload object, Field or Value sets
                        // the payload to null instead of failing the campaign, and at most one
                        // payload is stored, wrapped in a list.
                        try {
                            Geowave.MessageCentre.Campaign.Payload payload = new Geowave.MessageCentre.Campaign.Payload();
                            payload.setField(jsonCampaign.getJSONObject("Payload").getString("Field"));
                            payload.setValue(jsonCampaign.getJSONObject("Payload").getString("Value"));

                            List<Geowave.MessageCentre.Campaign.Payload> lstPayload = new ArrayList<>();
                            lstPayload.add(payload);

                            campaign.setPayload(lstPayload);
                        } catch (Exception ex) {
                            campaign.setPayload(null);
                        }

                        // Dates are read as UTC with a literal trailing Z; an unparseable string
                        // falls back to the current time, while a missing Date key still throws to
                        // the outer catch.
                        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
                        try {
                            campaign.setDate(fmt.parse(jsonCampaign.getString("Date")));
                        } catch (ParseException ex) {
                            campaign.setDate(new Date());
                        }

                        campaign.setUrl(jsonCampaign.getString("URL"));
                        campaign.setMessage(jsonCampaign.getString("Message"));
                        // isOpen and isAdvert are used here as setters taking the parsed flags.
                        campaign.isOpen(jsonCampaign.getBoolean("IsOpen"));
                        campaign.isAdvert(jsonCampaign.getBoolean("IsAdvert"));

                        messageCentre.addCampaign(campaign);
                    }

                    this.forceRefresh = false;
                }
            } catch (Exception ex) {
                Geowave.logMessageWithLevel("MessageCentreManager: Exception while Getting Message Centre -> Exception: " + ex, Log.ERROR);
                // Resets the cache so campaigns added before the failure are not returned.
                messageCentre = new Geowave.MessageCentre();
            } finally {
                // Runs on success and failure alike, releasing the connection whenever it was
                // opened.
                if (conn != null) conn.disconnect();
            }
        }

        return messageCentre;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //                                        UTILITIES                                          //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private String getDataString(HashMap<String, String> values) {
        // Skips entries with null values, URL-encodes each key and value as UTF-8 and joins the
        // pairs with &; a null appId leaves only the HandsetUDID pair, and two null values give an
        // empty body.
        StringBuilder builder = new StringBuilder();

        for (Map.Entry<String, String> value : values.entrySet()) {
            if (value.getValue() != null) {
                if (builder.length() > 0)
                    builder.append('&');
                try {
                    builder.append(URLEncoder.encode(value.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(value.getValue(), "UTF-8"));
                } catch (UnsupportedEncodingException ex) {
                    // UTF-8 is a charset every Java platform must support, so this branch is not
                    // expected to run; if it did, the pair would be left out.
                    Geowave.logMessageWithLevel("HttpRequestTask: Exception while Getting Data String -> Exception: " + ex, Log.INFO);
                }
            }
        }

        return builder.toString();
    }
}
