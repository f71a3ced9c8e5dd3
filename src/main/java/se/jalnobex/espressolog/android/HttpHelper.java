/*
 * Runs one HTTPS request per execution as a background task, sent to the URL in the first
 * parameter through a TrustKit socket factory for that host. If setData was called it sends a
 * multipart POST, otherwise a GET. A reply of the form userId;accountType;uuid whose first field
 * matches the stored user id updates the account type preference. After a POST, the same reply
 * also writes the uuid into the logs row set by setLogId. On completion the URL and response text
 * are posted as an event, and the POST data and response are cleared.
 */
package se.jalnobex.espressolog.android;

import android.content.Context;
import android.util.Log;

import com.datatheorem.android.trustkit.TrustKit;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.greenrobot.eventbus.EventBus;

import se.jalnobex.espressolog.android.ui.history.LogsDatabase;

/** Helper class for HTTP/HTTPS methods
 */

public class HttpHelper extends AsyncTaskExecutor<String> {
    private static final String TAG = HttpHelper.class.getSimpleName();

    private Context mContext;
    private LogsDatabase mLogsDatabase;
    private PreferenceHelper mPreferenceHelper;

    private String mPostData;
    private byte[] mPostDataBytes;
    private String mServerResponse;
    private URL mURL;
    private String mUserId;
    private String mLogId;
    private boolean mPeerVerified;
    /** Constructor
     */
    public HttpHelper(Context context) {
        mContext = context;
        mLogsDatabase = new LogsDatabase(mContext);
        mPreferenceHelper = new PreferenceHelper(context);
        // The user id is read once here. It is matched against the first field of each reply and
        // embedded in the multipart boundary, so later changes to it are not seen by this
        // instance.
        mUserId = mPreferenceHelper.getUserId();
    }

    /** Implementation of abstracted HTTP GET/POST operation
     */
    @Override
    protected Void doInBackground(String... params) {
        // Only params[0] is read, and it is used as the URL.
        if (mPostData != null) {
            post(params);
        } else {
            get(params);
        }

        return null;
    }

    @Override
    protected void onPostExecute() {
        EventBus.getDefault().post(new ApplicationEvent.OnHttpEvent(mURL, mServerResponse));
        // Clearing the POST data makes the next execution a GET unless setData is called again.
        // mURL and mLogId are kept.
        mPostData = null;
        mPostDataBytes = null;
        mServerResponse = null;
    }


    public void setLogId(String logId) {
        mLogId = logId;
    }

    /** Set data to be sent by consecutive POST request
     */
    public void setData(String postData) {
        mPostData = postData;
        // A null argument throws NullPointerException here.
        mPostDataBytes = mPostData.getBytes(StandardCharsets.UTF_8);
    }

    private String post(String...params) {
        URL url;
        HttpsURLConnection connection;
        DataOutputStream outputStream;
        String responseString = null;
        String[] serverResponseElements;

        try {
            url = new URL(params[0]);
            mURL = url;
            String host = url.getHost();
            // A non-https URL makes this cast throw ClassCastException, which the catch below
            // swallows.
            connection = (HttpsURLConnection)url.openConnection();
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            // Redirects are not followed, so a 3xx reply leaves mServerResponse null.
            connection.setInstanceFollowRedirects(false);
            connection.setSSLSocketFactory(getSSLSocketFactory(host));
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + getBoundary());
            outputStream = new DataOutputStream(connection.getOutputStream());
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));

            writer.write(getPayload());
            // Closing the writer flushes the buffered payload into the request body before the
            // response is requested.
            writer.close();

            outputStream.flush();
            outputStream.close();

            // Completes the request and blocks until the status line arrives.
            int responseCode = connection.getResponseCode();
            switch(responseCode) {
                case HttpsURLConnection.HTTP_OK:
                    mServerResponse = readStream(connection.getInputStream());
                    responseString = mServerResponse;
                    // Suppose the user id is 42. The reply 42;3;ab-12 stores account type 3 and
                    // sets uuid ab-12 on the row for mLogId. A reply with no semicolon, or with
                    // another leading id, stays in mServerResponse but changes nothing.
                    if (responseString.contains(";")) {
                        serverResponseElements = responseString.split(";");
                        if (serverResponseElements[0].equals(mUserId)) {
                            if (serverResponseElements.length >= 2 && !serverResponseElements[1].equals("")) {
                                // A non-numeric field yields -1, which leaves the preference
                                // unchanged.
                                int userAccountType = StringHelper.getNumericIntegerValue(serverResponseElements[1], -1);
                                Log.v(TAG, "userAccountType = " + userAccountType);
                                if (userAccountType != -1) {
                                    mPreferenceHelper.setUserAccountType(userAccountType);
                                }
                            }

                            if (serverResponseElements.length >= 3 && !serverResponseElements[2].equals("")) {
                                String uuid = serverResponseElements[2];
                                Log.v(TAG, "serverLogId = " + uuid);
                                // Doubling single quotes keeps the uuid inside the SQL string
                                // literal. mLogId is inserted as given, so setLogId must be called
                                // before the POST.
                                String sqlQuery = "UPDATE logs SET uuid = '" + uuid.replace("'", "''") + "' WHERE log_id = " + mLogId + ";";
                                mLogsDatabase.executeSQL(sqlQuery);
                            }
                        }
                    }
                    break;
                case HttpsURLConnection.HTTP_NOT_FOUND:
                    // Status codes other than 200 and 404 leave mServerResponse null.
                    mServerResponse = "404, Not Found";
                    break;
            }
        } catch (Exception e) {
            // Failures are only logged, and the method still returns normally.
            e.printStackTrace();
        }
        // Callers get the result through mServerResponse and the event, not through this return
        // value.
        return null;
    }

    private String getBoundary() {
        // With user id 42, this gives EL----42----.
        return String.format("EL----%s----", mUserId);
    }

    /**
     * Builds one form-data part named payload: the opening boundary line, the Content-Disposition
     * line, a blank line, the data, then the closing --EL----42------ for user id 42. Each line
     * ends in CRLF.
     */
    private String getPayload() {
        StringBuilder builder = new StringBuilder();

        builder.append(String.format("--%s\r\n", getBoundary()));
        builder.append(String.format("Content-Disposition: form-data; "));
        builder.append(String.format("name=\"payload\"\r\n\r\n"));
        builder.append(String.format("%s\r\n", mPostData));
        builder.append(String.format("--%s--\r\n", getBoundary()));
        Log.v(TAG, "" + builder.toString());

        return builder.toString();
    }

    private String get(String...params) {
        URL url;
        HttpsURLConnection connection;
        String[] serverResponseElements;

        try {
            url = new URL(params[0]);
            mURL = url;
            String host = url.getHost();
            connection = (HttpsURLConnection)url.openConnection();
            connection.setSSLSocketFactory(getSSLSocketFactory(host));
            // Sends the default GET request. Only a 200 reply whose first field matches the user
            // id can update the account type.
            int responseCode = connection.getResponseCode();

            if (responseCode == HttpsURLConnection.HTTP_OK) {
                mServerResponse = readStream(connection.getInputStream());
                if (mServerResponse.contains(";")) {
                    serverResponseElements = mServerResponse.split(";");
                    if (serverResponseElements[0].equals(mUserId)) {
                        if (!serverResponseElements[1].equals("")) {
                            int userAccountType = StringHelper.getNumericIntegerValue(serverResponseElements[5], -1);
                            Log.v(TAG, "userAccountType = " + userAccountType);
                            if (userAccountType != -1) {
                                mPreferenceHelper.setUserAccountType(userAccountType);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Joins lines with their terminators dropped, so a\nb becomes ab. Bytes are decoded with the
     * platform default charset. Text read before an IOException is still returned, and the reader
     * is closed in finally.
     */
    private String readStream(InputStream is ) {
        StringBuffer sb = new StringBuffer();
        BufferedReader br = null;
        String read = null;

        try {
            br = new BufferedReader(new InputStreamReader(is));

            while((read = br.readLine()) != null) {
                sb.append(read);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }

    /**
     * Returns TrustKit's socket factory for this host, so certificate checks follow TrustKit's
     * configuration for that domain.
     */
    private SSLSocketFactory getSSLSocketFactory(String domain) {
        TrustKit trustKit = TrustKit.getInstance();

        return trustKit.getSSLSocketFactory(domain);
    }
}
