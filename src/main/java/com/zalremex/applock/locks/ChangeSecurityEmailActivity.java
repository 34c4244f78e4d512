/*
 * Lets the user view and change the security email. The stored value prefills the field. Save
 * validates the input and, when a network is reported available, starts an AsyncTask that posts
 * the device details plus the email as JSON to the server's add_device endpoint. The reply is
 * parsed back on the UI thread. When its status flag is true, the email the server returns, not
 * the typed one, is put in the field and stored in preferences. The activity finishes unless the
 * request fails or reading the reply throws.
 */
package com.zalremex.applock.locks;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zalremex.applock.R;
import com.zalremex.applock.utils.PrefUtils;
import com.zalremex.applock.utils.Utility;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class ChangeSecurityEmailActivity extends AppCompatActivity {

    EditText securityEmailEdit;
    Button saveBtn;
    String TAG = getClass().getSimpleName();
    PrefUtils prefUtils;
    /**
     * Status flag of the latest server reply; it is written only in onPostExecute.
     */
    private boolean success;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_security_email);

        securityEmailEdit = (EditText) findViewById(R.id.securityEmailEdit);
        saveBtn = (Button) findViewById(R.id.saveBtn);
        prefUtils = new PrefUtils(this);

        // Prefills only when a stored email exists; the preference is read once for the check and
        // again for the value.
        if(prefUtils.getString(R.string.pref_key_security_email) != null)
        securityEmailEdit.setText(prefUtils.getString(R.string.pref_key_security_email));


        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty or whitespace-only input fails first. The pattern test runs on the
                // untrimmed text, so a trailing space also fails it. The task starts only after
                // both checks pass and a connection is reported; otherwise a toast is shown and
                // nothing is sent.
                if (securityEmailEdit.getText().toString().trim().length() == 0)
                    securityEmailEdit.setError("Enter valid Email");
                else if (!securityEmailEdit.getText().toString().matches(Patterns.EMAIL_ADDRESS.toString()))
                    securityEmailEdit.setError("Enter valid Email");
                else if (Utility.isNetworkAvailable(ChangeSecurityEmailActivity.this))
                    new ChangeSecurityEmail().execute();
                else
                    Toast.makeText(ChangeSecurityEmailActivity.this, R.string.internet_connection, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Leaving through Home or a similar user action finishes every activity in this task and then
     * ends the process.
     */
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        finishAffinity();
        System.exit(0);
    }

    /**
     * Takes no params. The result is the raw response body, or null on any failure.
     */
    class ChangeSecurityEmail extends AsyncTask<String, String, String> {

        ProgressDialog progressDialog;
        /**
         * Initialised when the click handler creates the task on the UI thread, so the trimmed
         * text captured then is what gets sent, even if the field changes during the request.
         */
        String email = securityEmailEdit.getText().toString().trim();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Shown for the length of the request and dismissed in onPostExecute whatever the
            // outcome.
            progressDialog = new ProgressDialog(ChangeSecurityEmailActivity.this);
            progressDialog.setMessage("Loading..");
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            URL url;

            String response = null;
            try {
                url = new URL(Utility.URL + "add_device");

                // The body carries the stored device id, brand, product and SDK version alongside
                // the new email, encoded as a JSON object.
                JSONObject postDataParams = new JSONObject();
                postDataParams.put("device", prefUtils.getString(R.string.pref_device_id));
                postDataParams.put("brand", prefUtils.getString(R.string.pref_brand));
                postDataParams.put("product", prefUtils.getString(R.string.pref_product));
                postDataParams.put("version_sdk", prefUtils.getString(R.string.pref_version));
                postDataParams.put("email", email);

                Log.i(TAG, "doInBackground: requestParams Update Email=>" + postDataParams.toString());

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                // The body below is written as UTF-8 bytes of the JSON text and the stream is
                // closed before the response is read.
                conn.connect();

                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                wr.write(postDataParams.toString().getBytes("UTF-8"));
                wr.flush();
                wr.close();

                // HttpURLConnection throws here for error statuses of 400 and above, which lands
                // in the catch and yields null.
                InputStream responseInputStream = conn.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(responseInputStream));

                String line;
                response = "";
                // Lines are joined without their line breaks, which the JSON parse in
                // onPostExecute tolerates.
                while ((line = bufferedReader.readLine()) != null) {
                    response += line;
                }
                bufferedReader.close();
                conn.disconnect();
                Log.i("TAG", "onCreateView: " + response);


            } catch (Exception e) {
                // Any failure (URL, JSON, I/O or HTTP status) sets response to null, so
                // onPostExecute skips parsing.
                e.printStackTrace();
                response = null;
            }
            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);

            progressDialog.dismiss();

            // A null response leaves the activity open with no message, so the user can press Save
            // again.
            if (response != null)
                try {

                    JSONObject jsonObject = new JSONObject(response);
                    // Utility.STATUS names the boolean status key. If the key is missing,
                    // getBoolean throws, finish() is skipped and the screen stays open.
                    success = jsonObject.getBoolean(Utility.STATUS);

                    if (success) {
                        JSONObject objRegisterApp = jsonObject.getJSONObject("register_app");
                        String registeredEmail = objRegisterApp.getString("email");

                        securityEmailEdit.setText(registeredEmail);
                        Log.i(TAG, "onPostExecute: updated Email " + securityEmailEdit.getText().toString());
                        prefUtils.put(R.string.pref_key_security_email, securityEmailEdit.getText().toString().trim());
                        prefUtils.apply();
                    }
                    // Reached for both a true and a false status, so a rejected update also closes
                    // the screen without a message.
                    finish();

                } catch (Exception e) {
                    e.printStackTrace();
                }

        }
    }
}
