/*
 * Runs the forgot-password screen. It shows the security email stored in preferences, asks a
 * server to send a reset code to that address, and then posts the code the user types back to the
 * server for checking. Both requests run on AsyncTasks that share the activity's email, prefUtils
 * and pDialog fields. Each onPreExecute shows a blocking progress dialog, which the matching
 * onPostExecute dismisses. Server replies are read as JSON with a boolean status and a message,
 * and a true status from the code check opens LockActivity in password-update mode. Leaving the
 * screen or pressing back ends the whole process.
 */
package com.zalremex.applock.locks;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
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
import java.security.SecureRandom;

import org.json.JSONObject;

public class ForgotPasswordActivity extends AppCompatActivity {
    Button sendBtn, resetBtn;
    PrefUtils prefUtils;
    TextView securityEmailText;
    EditText resetCodeEdit;
    /**
     * Read once in onCreate from the displayed text, so both tasks send the address shown when the
     * screen opened, or an empty string if no security email was stored.
     */
    String email;
    /**
     * Holds the status of the latest server reply from either task; it is only read right after
     * being set.
     */
    boolean success;
    /**
     * Shared by both tasks: each onPreExecute replaces it with a new dialog, and onPostExecute
     * dismisses whatever dialog this field holds at that moment.
     */
    ProgressDialog pDialog;
    String alphaNumeric = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    SecureRandom rnd = new SecureRandom();
    String TAG = getClass().getSimpleName();


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        sendBtn = (Button) findViewById(R.id.sendBtn);
        resetBtn = (Button) findViewById(R.id.resetBtn);
        securityEmailText = (TextView) findViewById(R.id.securityEmailText);
        resetCodeEdit = (EditText) findViewById(R.id.resetCodeEdit);
        prefUtils = new PrefUtils(ForgotPasswordActivity.this);

        // When no security email has been saved, the text view keeps its layout text.
        if (prefUtils.getString(R.string.pref_key_security_email) != null) {
            securityEmailText.setText(prefUtils.getString(R.string.pref_key_security_email));
            Log.i(TAG, "onCreate: securityEmail=>" + securityEmailText.getText());
        }

        email = securityEmailText.getText().toString();

        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(TAG, "onClick: sendBtn=>");
                StringBuilder sb = new StringBuilder(6);
                for (int i = 0; i < 6; i++)
                    sb.append(alphaNumeric.charAt(rnd.nextInt(alphaNumeric.length())));


                try {
                    if (Utility.isNetworkAvailable(ForgotPasswordActivity.this)) {
                        // If the email shown on screen is blank, no request is sent and the user
                        // gets no message.
                        if (securityEmailText.getText().toString().trim().length() > 0) {
                            Log.i(TAG, "onClick: email ");
                            new SendCodeToMailTask().execute();
                        }
                    } else {
                        Toast.makeText(ForgotPasswordActivity.this, R.string.internet_connection, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Log.e("SendMail", e.getMessage(), e);
                }

            }
        });
        resetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.v("TAG", "Reset code entered");

                // Whitespace-only input counts as empty and gets an inline error instead of a
                // request.
                if (resetCodeEdit.getText().toString().trim().length() > 0) {

                    if (Utility.isNetworkAvailable(ForgotPasswordActivity.this)) {
                        // The task reads the typed code in its field initializer, which runs here
                        // on the UI thread, so later edits don't change what is sent.
                        new ResetPassword().execute();
                    } else {
                        Toast.makeText(ForgotPasswordActivity.this, R.string.internet_connection, Toast.LENGTH_SHORT).show();
                    }

                } else {
                    resetCodeEdit.setError("Please enter valid reset code");
                }
            }
        });

    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Calling System.exit(0) after the normal handling ends the whole app process, not just
        // this activity, whenever the user switches away (for example by pressing Home).
        System.exit(0);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back finishes the activity through super and then also ends the process.
        System.exit(0);
    }

    class SendCodeToMailTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(ForgotPasswordActivity.this);
            pDialog.setMessage("Loading..");
            // The dialog can't be cancelled by the user; only onPostExecute removes it, so the
            // screen stays blocked until the request returns or fails.
            pDialog.setCancelable(false);
            pDialog.setIndeterminate(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            URL url;
            JSONObject postDataParams;
            String response = null;

            InputStream is = null;
            try {
                // Posts a JSON body with the email and the device id from preferences to the
                // server's send_message endpoint.
                url = new URL(Utility.URL + "send_message");
                postDataParams = new JSONObject();
                postDataParams.put("email", email);
                postDataParams.put("device", prefUtils.getString(R.string.pref_device_id));

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                // Output is enabled before connect so that the request body can be written.
                conn.connect();

                DataOutputStream os = new DataOutputStream(conn.getOutputStream());
                os.write(postDataParams.toString().getBytes("UTF-8"));
                os.flush();
                os.close();

                is = conn.getInputStream();
                BufferedReader bReader = new BufferedReader(new InputStreamReader(is));
                // Lines are joined without separators, which is enough for a single JSON object.
                response = "";
                String temp;
                while ((temp = bReader.readLine()) != null) {
                    response += temp;
                }
                bReader.close();
                conn.disconnect();
                Log.i(TAG, "onCreateView: " + response);


            } catch (Exception e) {
                e.printStackTrace();
                // Any failure yields null, so onPostExecute only dismisses the dialog and shows
                // nothing. Failures include no connection, a 4xx or 5xx status that makes
                // getInputStream throw, or a JSON error.
                response = null;
            }
            return response;


        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (pDialog != null) {
                pDialog.dismiss();
            }

            if (result != null) {
                JSONObject mainJsonObject;
                try {
                    mainJsonObject = new JSONObject(result);
                    // getBoolean throws if the status key is missing or not a boolean; the catch
                    // below swallows that, so no alert appears.
                    success = mainJsonObject.getBoolean(Utility.STATUS);
                    // Both outcomes show the server's message in an alert; the status only ends up
                    // in the success field.
                    if (success) {
                        Utility.alertDialog(ForgotPasswordActivity.this, mainJsonObject.get(Utility.MESSAGE).toString());

                    } else {
                        Utility.alertDialog(ForgotPasswordActivity.this, mainJsonObject.get(Utility.MESSAGE).toString());
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        }
    }


    class ResetPassword extends AsyncTask<String, String, String> {

        /**
         * This initializer runs when the task is constructed in the click handler, before execute,
         * on the UI thread where reading the EditText is allowed.
         */
        String code = resetCodeEdit.getText().toString();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();


            pDialog = new ProgressDialog(ForgotPasswordActivity.this);
            pDialog.setMessage("Loading..");
            pDialog.setCancelable(false);
            pDialog.setIndeterminate(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            URL url;
            JSONObject postDataParams;
            String response = null;

            InputStream is = null;
            try {
                url = new URL(Utility.URL + "verify_code");
                postDataParams = new JSONObject();
                postDataParams.put("email", email);
                // Same request shape as the send task with the typed code added, posted to
                // verify_code.
                postDataParams.put("code", code);
                postDataParams.put("device", prefUtils.getString(R.string.pref_device_id));


                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.connect();

                DataOutputStream os = new DataOutputStream(conn.getOutputStream());
                os.write(postDataParams.toString().getBytes("UTF-8"));
                os.flush();
                os.close();

                is = conn.getInputStream();
                BufferedReader bReader = new BufferedReader(new InputStreamReader(is));
                response = "";
                String temp;
                while ((temp = bReader.readLine()) != null) {
                    response += temp;
                }
                bReader.close();
                conn.disconnect();

                Log.i(TAG, "onCreateView: " + response);
            } catch (Exception e) {
                e.printStackTrace();
                response = null;
            }


            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Log.i(TAG, "onPostExecute: result=>" + result);
            if (pDialog != null) {
                pDialog.dismiss();
            }

            if (result != null) {
                try {
                    JSONObject mainJsonObject = new JSONObject(result);
                    success = mainJsonObject.getBoolean(Utility.STATUS);

                    if (success) {

                        Intent intent = new Intent(ForgotPasswordActivity.this, LockActivity.class);
                        // FLAG_ACTIVITY_NO_USER_ACTION stops this launch from counting as a user
                        // action, so onUserLeaveHint, which exits the process, is not triggered on
                        // this activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                        intent.putExtra("ACTION", Utility.ACTION_UPDATE_PASSWORD);
                        startActivity(intent);
                        // finish removes this screen so that Back from LockActivity does not
                        // return to it.
                        finish();

                    } else {
                        Utility.alertDialog(ForgotPasswordActivity.this, mainJsonObject.get(Utility.MESSAGE).toString());
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }


    }

}
