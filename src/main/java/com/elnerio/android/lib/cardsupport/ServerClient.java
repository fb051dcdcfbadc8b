/*
 * Holds the HTTP link to the payment server as a lazily created singleton. init must run first: it
 * fixes the base URL, the user-agent string, two reusable POST objects for the plain and secured
 * servlets, and a DefaultHttpClient with its timeouts. postUnsecured and postSecured set
 * identifying headers on their POST object and share post. post sends the form-encoded pairs,
 * parses the JSON reply, records the error message and code in CheckoutSession, and throws
 * PaymentException for a non-zero status. downloadBitmap and loadImage fetch images, and loadImage
 * falls back to a bundled bitmap.
 */
package com.elnerio.android.lib.cardsupport;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import com.elnerio.android.lib.CheckoutActivity;
import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public final class ServerClient {
    private static ServerClient instance;
    private HttpPost postSecured;
    private HttpPost postLibrary;
    private HttpClient httpClient;// the main connection to server
    private String baseUrl;
    private String packageName;
    private String userAgent;

    private ServerClient() {
    }

    /**
     * The first call creates the instance and later calls return it. Its fields stay null until
     * init runs.
     */
    public static ServerClient getInstance() {
        if (instance == null) {
            instance = new ServerClient();
        }
        return instance;
    }

    /**
     * The host is chosen from IS_SANDBOX at init time; the system property checkout.server.url,
     * when set, replaces it (e.g. a server on this machine). Calling init again rebuilds the posts
     * and the client.
     */
    public final void init(Activity activity) {
        baseUrl = "https://app.payments.example";
        // sandbox host
        if (CheckoutSession.getInstance().getBoolean("IS_SANDBOX")) {
            baseUrl = "https://sandbox.payments.example";
        }
        // The property is read last, so when it is set it overrides both built-in hosts.
        baseUrl = System.getProperty("checkout.server.url", baseUrl);
        packageName = activity.getPackageName();
        Log.d(CheckoutActivity.TAG, "Host: " + baseUrl);
        // For example, package "com.shop", model "X1" and SDK 30 give "PaymentSDK/1.5.2/com.shop
        // (X1; Android/30)".
        userAgent = "PaymentSDK/1.5.2/" + packageName + " (" + Build.MODEL + "; Android/" + Build.VERSION.SDK_INT + ")";
        // prepare the posts
        postSecured = new HttpPost(baseUrl + "/mobile/LibrarySecuredServlet");
        postLibrary = new HttpPost(baseUrl + "/mobile/LibraryServlet");
        BasicHttpParams httpParams = new BasicHttpParams();
        int TIME_OUT_MILLIS = 20000;
        // 2 * 20000 gives a 40000 ms limit for opening a connection.
        HttpConnectionParams.setConnectionTimeout(httpParams, 2 * TIME_OUT_MILLIS);
        // Set the default socket timeout (SO_TIMEOUT)
        // in milliseconds which is the timeout for waiting for data.
        int SO_TIMEOUT_MILLIS = 60000;
        HttpConnectionParams.setSoTimeout(httpParams, SO_TIMEOUT_MILLIS);
        // This one client serves all posts and is replaced on each init.
        httpClient = (new DefaultHttpClient(httpParams));
    }

    public final JSONObject postUnsecured(List<NameValuePair> list) {
        // Headers stay on the shared HttpPost for later posts. setHeader replaces an earlier value
        // instead of adding a second one.
        postLibrary.setHeader("ZooZUniqueID", packageName);
        postLibrary.setHeader("ZooZAppKey", CheckoutSession.getInstance().getString("APP_KEY"));
        return post(list, postLibrary);
    }

    /**
     * Unlike postUnsecured, the app key comes from the caller rather than the session, and a udid
     * header is added.
     */
    public final JSONObject postSecured(List<NameValuePair> list, String appKey, String udid) {
        postSecured.setHeader("ZooZUDID", udid);
        postSecured.setHeader("ZooZUniqueID", packageName);
        postSecured.setHeader("ZooZAppKey", appKey);
        return post(list, postSecured);
    }

    /**
     * @brief Download bitmap from the url.
     */
    public static Bitmap downloadBitmap(String url) {
        // Stays null when any step throws or when BitmapFactory cannot decode the stream.
        Bitmap output = null;
        HttpURLConnection con = null;
        InputStream inputStream = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setDoInput(true);
            con.connect();
            inputStream = con.getInputStream();
            output = BitmapFactory.decodeStream(inputStream);
        } catch (Exception e) {
            Log.w(CheckoutActivity.TAG, "Error to get image. " + e.getMessage());
        } finally {
            // Whether or not decoding worked, the stream is closed and then the connection is
            // disconnected. A failure to close is ignored.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
            if (con != null) {
                con.disconnect();
            }
        }
        return output;
    }

    /**
     * @brief get image from servlet.
     */
    public final Bitmap loadImage(String path, int resource) {
        // add the host to the path
        Bitmap bitmap = downloadBitmap(baseUrl + "/mobile/ImageServlet" + path);
        // if cannot get image from server we use the default one.
        if (bitmap == null) {
            // Reached when the download or decoding fails, and the resource id supplies the
            // bundled bitmap. The path is appended directly after the servlet path, so "/a.png"
            // requests the base URL followed by "/mobile/ImageServlet/a.png".
            Log.w(CheckoutActivity.TAG, "Cannot get image from server use default icon.");
            bitmap = ResourceLoader.getBitmap(resource);
        }
        return bitmap;
    }

    /**
     * @brief helper to post settings to a given servlet.
     */
    private JSONObject post(List<NameValuePair> nameValuePairs, HttpPost post) {
        Log.d(CheckoutActivity.TAG, "Post to payment server...");
        HttpResponse response = null;
        HttpEntity entity = null;
        String responseJson = null;
        JSONObject result = null;
        try {
            // Set on every call, so both POST objects request a JSON reply and carry the user
            // agent.
            post.setHeader("ZooZResponseType", "JSon");
            post.setHeader("User-Agent", userAgent);
            // The body is replaced on each call, so nothing from a previous post is sent again.
            post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            response = httpClient.execute(post);
            entity = response.getEntity();
            responseJson = null;
            // Read the content stream
            responseJson = EntityUtils.toString(entity);
            // A body that is not JSON throws JSONException, which maps to the general server error
            // below.
            result = new JSONObject(responseJson);
            // check to see if response is an error
            if ((Integer) result.get("ResponseStatus") != 0) {
                // we have an error
                String errorMessage = null;
                if((Integer) result.get("ResponseStatus") != 0) {
                    JSONObject object = (JSONObject)result.get("ResponseObject");
                    errorMessage=(String)object.get("errorMessage");
                }
                CheckoutSession.getInstance().put("RESPONSE_ERROR_MESSAGE",errorMessage);
            	int responseError =
                        result
                        .getJSONObject("ResponseObject")
                        .getInt("ResponseErrorCode");
                CheckoutSession.getInstance().put("RESPONSE_ERROR_CODE",responseError);
                throw new PaymentException(errorMessage);
            }
            else
            {
            	// On success both session values are reset, so an error from an earlier call is
            	// not reported again.
            	CheckoutSession.getInstance().put("RESPONSE_ERROR_MESSAGE", null);
            	CheckoutSession.getInstance().put("RESPONSE_ERROR_CODE", 0);
            }
        } catch (UnsupportedEncodingException e) {
        } catch (JSONException e) {
            // Also covers error replies that lack the expected keys, since get and getJSONObject
            // throw JSONException for a missing name.
            throw new PaymentException(ResourceLoader.getString(R.string.server_general_error));
        } catch (ParseException e) {
            Log.e(CheckoutActivity.TAG, ResourceLoader.getString(R.string.server_api_error), e);
            throw new PaymentException(ResourceLoader.getString(R.string.server_api_error) + e.getMessage());
        } catch (IOException e) {
            Log.e(CheckoutActivity.TAG, ResourceLoader.getString(R.string.server_api_error), e);
            // Network failures, including the connect and socket timeouts set in init, arrive here
            // as IOException.
            throw new PaymentException(ResourceLoader.getString(R.string.server_network_error));
        }
        return result;
    }

    public final String getHelpUrl() {
        // Built from baseUrl, so it follows the host chosen in init and needs init to have run.
        return baseUrl + "/mobile/about.html";
    }
}
