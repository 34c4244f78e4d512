/*
 * Registers the device with a remote endpoint on a background thread and records the outcome in
 * preferences. The constructor gathers the device fields once. doInBackground posts them with the
 * email as a JSON body and returns the raw reply, or null on any error. On the UI thread,
 * onPostExecute reads the reply's status flag. When that flag is true it stores the device fields
 * and a registered flag, and when the task was created from a LockActivity it replaces that screen
 * with DefaultLockActivity.
 */
package com.zalremex.applock.locks;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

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

public class SaveEmailAddress extends AsyncTask<String, String, String> {

    String TAG = getClass().getSimpleName();
    String product,version_sdk,device,brand;
    Context context;
    PrefUtils prefUtils;

    String email;
    boolean success;

    public SaveEmailAddress(Context context, String email) {
        this.context = context;
        this.email=email;

        prefUtils = new PrefUtils(context);
        getDeviceInfo(context);
    }

    /**
     * Fills the four fields that doInBackground sends and onPostExecute saves: version_sdk holds
     * the device model and device holds the secure ANDROID_ID.
     */
    public void getDeviceInfo(Context context) {
        version_sdk = Build.MODEL;
        device = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        Log.i(TAG, "getDeviceInfo: "+device);
        product = Build.PRODUCT;
        brand = Build.BRAND;

        Log.i(TAG, "getDeviceInfo:Pref deviceId ==>" + device+"--"+version_sdk+"---"+product+"----"+brand);
        Log.i("LockTypeActivity", "getDeviceInfo: " + version_sdk+"device=>"+device+"product=>"+product+"brand=>"+brand);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }


    @Override
    protected String doInBackground(String... params) {

        URL url = null;

        String response = "";

        try {
            // The endpoint is Utility's base address with add_device appended, and the body is a
            // raw JSON object rather than form-encoded pairs.
            url = new URL(Utility.URL + "add_device");

            JSONObject postDataParams = new JSONObject();
            postDataParams.put("device", device);
            postDataParams.put("brand", brand);
            postDataParams.put("product", product);
            postDataParams.put("version_sdk", version_sdk);
            postDataParams.put("email",email );

            Log.i(TAG, "doInBackground: requestParams=>" + postDataParams.toString());

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            conn.connect();

            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            wr.write(postDataParams.toString().getBytes("UTF-8"));
            wr.flush();
            wr.close();


            // getInputStream throws for error status codes, so a rejected request lands in the
            // catch and yields null instead of an error body.
            InputStream inputStream = conn.getInputStream();
            BufferedReader bReader = new BufferedReader(new InputStreamReader(inputStream));

            String temp;
            // Lines are joined without newlines, which JSON parsing does not need.
            while ((temp = bReader.readLine()) != null) {
                response = response + temp;
            }
            bReader.close();
            conn.disconnect();
            Log.i("TAG", "onCreateView: " + response);

        } catch (Exception e) {
            e.printStackTrace();
            // A null result tells onPostExecute to do nothing at all.
            response = null;
        }
        return response;
    }

    @Override
    protected void onPostExecute(String jsonString) {

        super.onPostExecute(jsonString);

        if (jsonString != null) {

            try {
                JSONObject mainJsonObject = new JSONObject(jsonString);
                // getBoolean throws if the status key is missing or is not a boolean, which skips
                // both the saving and the screen switch below.
                success = mainJsonObject.getBoolean(Utility.STATUS);
                if(success)
                {
                    prefUtils.put(R.string.pref_version,version_sdk);
                    prefUtils.put(R.string.pref_device_id,device);
                    prefUtils.put(R.string.pref_product,product);
                    prefUtils.put(R.string.pref_brand,brand);
                    prefUtils.apply();

                    prefUtils.put(R.string.pref_is_registered,true);
                    prefUtils.apply();
                }
                // The screen switch runs whenever the reply parsed, even when status was false,
                // but only if this task was built with a LockActivity as its context.
                if (context instanceof LockActivity) {
                    ((LockActivity) context).finish();
                    Intent intent = new Intent(context, DefaultLockActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);

                }


            } catch (Exception e) {
                e.printStackTrace();


            }

        }
    }

}
