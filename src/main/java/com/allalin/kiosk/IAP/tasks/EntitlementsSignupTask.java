/*
 * Signs the user in to the entitlements server from a WebView link. doInBackground posts a
 * "signin" form built from app and device data plus every query parameter of the link's Uri, then
 * reads the reply and parses it as JSON. onPostExecute, on the UI thread, stores a returned token
 * and sends the WebView to the signin_succeeded page, or loads signin_error with the server's
 * message.
 */
package com.allalin.kiosk.IAP.tasks;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.webkit.WebView;

import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.util.DeviceUtil;
import com.allalin.kiosk.IAP.util.KioskUtil;
import com.allalin.kiosk.entitlements.EntitlementsUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class EntitlementsSignupTask extends AsyncTask<Void, Void, JSONObject> {
    public static final String TAG = "com.allalin.kiosk.IAP.tasks.EntitlementsSignupTask";

    Context mContext;
    Uri mUri;
    WebView mWebview;

    /**
     * The WebView supplies the Context and is also the view reloaded with the result.
     */
    public EntitlementsSignupTask(WebView wv, Uri uri) {
        mContext = wv.getContext();
        mWebview = wv;
        mUri = uri;
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(EntitlementsUtil.urlForAction("signin"));

        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("do", "signin"));
            nameValuePairs.add(new BasicNameValuePair("app_id", mContext.getPackageName()));
            nameValuePairs.add(new BasicNameValuePair("udid", DeviceUtil.getUUID(mContext)));
            nameValuePairs.add(new BasicNameValuePair("device_model", DeviceUtil.getDeviceModel()));
            // getPackageInfo can throw NameNotFoundException; the catch-all below handles it like
            // any other failure, and the task returns null.
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            nameValuePairs.add(new BasicNameValuePair("app_version", pInfo.versionName));


            // getQueryParameterNames returns each name once, and getQueryParameter returns the
            // first value for that name. The link's parameters are appended after the fixed
            // fields, so a link that repeats a name such as "do" adds a second pair instead of
            // replacing the first.
            final Set<String> querystrings = mUri.getQueryParameterNames();
            for(String string : querystrings) {
                nameValuePairs.add(new BasicNameValuePair(string, mUri.getQueryParameter(string)));
            }

            // Only log the parameter names, the values may contain credentials
            TMLog.i(getClass(), "signin: " + querystrings.toString());


            HttpEntity entity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
            httppost.setEntity(entity);

            // Execute HTTP Post Request
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity httpentity = response.getEntity();
            InputStream is = httpentity.getContent();

            // convert response to string
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            String line;
            // readLine drops line breaks, so the body is joined into one line before JSON parsing.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            return new JSONObject(sb.toString());
        } catch (Exception e) {
            // Any failure in network access, reading or JSON parsing is only logged, and the task
            // returns null.
            TMLog.e(getClass(), "Error "+e);
        }

        return null;
    }

    @Override
    protected void onPostExecute(JSONObject json_result) {
        try {
            // A null result throws here and is caught below, so nothing loads. "error" is checked
            // first, so a reply with both keys shows the error page; a reply with neither key does
            // nothing.
            if(json_result.has("error")) {
                // loadUrl signin error
                mWebview.loadUrl(EntitlementsUtil.urlForAction("signin_error", "error", json_result.getString("error")));
            } else if (json_result.has("token"))  {
                // store the token
                String token = json_result.getString("token");
                // The token is saved through KioskUtil; DownloadTask reads it back with
                // getEntitlementsToken and sends it as entitlement_token.
                KioskUtil.setEntitlementsToken(mContext, token);
                // loadUrl signin succeeded
                mWebview.loadUrl(EntitlementsUtil.urlForAction("signin_succeeded", "token", token));
            }
        } catch (Exception e) {
            TMLog.e(getClass(), "Error : "+e);
        }

    }
}
