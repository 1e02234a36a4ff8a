/*
 * Home screen that wires three buttons. Confirmed appointments and check-in open MillList at once,
 * with check-in adding SHOW_CHECK_IN. Past reservations first downloads on a background thread
 * through ServerMethod. On a good reply it stores the appointments array in the static
 * MillList.pastJsonString and only then starts MillList with is_past. onCreate also refills the
 * static lat and lon from string resources each time the screen is created.
 */
package com.fenvarix.greenapplesalons;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.fenvarix.greenapplesalons.constants.Globals;
import com.fenvarix.greenapplesalons.customviews.CustomProgressDialog;
import com.fenvarix.greenapplesalons.integration.MillList;

import org.json.JSONException;
import org.json.JSONObject;

/** The home screen: opens the client's appointments, past reservations and check-in. */
public class SpaHome extends Activity {

    /** The salon's coordinates, used as the location of calendar events. */
    public static String lat = "", lon = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.spa_home);
        // These are static and start as "", so readers see empty coordinates until a SpaHome has
        // been created.
        lat = getString(R.string.salon_lat);
        lon = getString(R.string.salon_lon);
        findViewById(R.id.confirmed_appts).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(SpaHome.this, MillList.class));
            }
        });
        findViewById(R.id.past_reservations).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new DownloadPastAppointments().execute();
            }
        });
        findViewById(R.id.check_in).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(SpaHome.this, MillList.class).putExtra("SHOW_CHECK_IN", true));
            }
        });
    }

    /** Fetches the past appointments into MillList.pastJsonString, then opens MillList with is_past. */
    class DownloadPastAppointments extends AsyncTask<Void, Void, String> {
        ProgressDialog pd;

        @Override
        protected void onPreExecute() {
            pd = new CustomProgressDialog(SpaHome.this);
            // Not cancelable, so the user cannot dismiss the dialog while the download is still
            // running.
            pd.setCancelable(false);
            pd.setMessage("Loading..");
            pd.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            // Runs off the main thread. A missing slc_id preference is sent as "" rather than
            // stopping the request.
            return new ServerMethod().getSlcAppts(Globals.URL_PAST_APPTS, Globals.loadPreferences(SpaHome.this, "slc_id"));
        }

        @Override
        protected void onPostExecute(String result) {
            pd.cancel();
            // "" is how ServerMethod reports a failure, so an empty reply body gets the same
            // connection message.
            if (result.equals("")) {
                Globals.showAlert(SpaHome.this, "", "Cannot connect to the server. Please try again later.");
                return;
            }
            try {
                JSONObject obj = new JSONObject(result);
                if (obj.getBoolean("status")) {
                    // The array is stored before startActivity, so the value is already set when
                    // MillList is created.
                    MillList.pastJsonString = obj.getJSONArray("appointments").toString();
                    startActivity(new Intent(SpaHome.this, MillList.class).putExtra("is_past", true));
                } else {
                    Globals.showAlert(SpaHome.this, "", obj.getString("message"));
                }
            } catch (JSONException e) {
                // A reply that is not JSON, or lacks status, appointments or message, is only
                // printed. The user gets no alert and stays on the home screen.
                e.printStackTrace();
            }
        }
    }
}
