/*
 * Screen for choosing a new date and time for an appointment passed in as a MillObj. onCreate
 * reads the millObj and is_reschedule extras and fills in the title, service and stylist. The
 * confirm button calls book, which checks only that both fields are non-empty and then queues a
 * Volley POST to URL_BOOK_APPT. The POST sends ap_id and apd_id when rescheduling, and service_id
 * and staff_id otherwise. The server's JSON status decides between finishing with RESULT_OK and
 * showing the server's message. The request queue is created on first use and stopped in
 * onDestroy.
 */
package com.fenvarix.greenapplesalons.bookonline;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.fenvarix.greenapplesalons.R;
import com.fenvarix.greenapplesalons.constants.Globals;
import com.fenvarix.greenapplesalons.customviews.CustomProgressDialog;
import com.fenvarix.greenapplesalons.header.Header;
import com.fenvarix.greenapplesalons.integration.MillObj;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Books the service of the "millObj" extra at a new date and time: with is_reschedule it moves that
 * appointment, with is_rebook it books the same service with the same stylist again.
 * Returns RESULT_OK once the server accepts.
 */
public class BookConfirm extends Activity {

    /**
     * Must be supplied as the "millObj" extra, because onCreate reads its fields straight away.
     */
    MillObj millObj;
    /**
     * Only this flag is read. Any launch without is_reschedule true, including is_rebook, takes
     * the service and staff branch.
     */
    boolean isReschedule;
    EditText date, time;
    RequestQueue requestQueue;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.book_confirm);
        millObj = (MillObj) getIntent().getSerializableExtra("millObj");
        isReschedule = getIntent().getBooleanExtra("is_reschedule", false);
        ((Header) findViewById(R.id.header)).setActivityAndTitle(this, isReschedule ? "Reschedule" : "Rebook");
        ((TextView) findViewById(R.id.service)).setText(millObj.apptService);
        ((TextView) findViewById(R.id.stylist)).setText("Stylist : " + millObj.empName);
        date = (EditText) findViewById(R.id.book_date);
        time = (EditText) findViewById(R.id.book_time);
        findViewById(R.id.book_confirm).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Trimming makes whitespace-only input count as empty in book's check.
                book(date.getText().toString().trim(), time.getText().toString().trim());
            }
        });
    }

    void book(final String newDate, final String newTime) {
        // Only emptiness is checked here. The MM/dd/yyyy and HH:mm format and past dates are left
        // to the server, whose refusal comes back through the message branch below.
        if (TextUtils.isEmpty(newDate) || TextUtils.isEmpty(newTime)) {
            Globals.showAlert(this, "", "Please enter a date (MM/dd/yyyy) and a time (HH:mm).");
            return;
        }
        final ProgressDialog progressDialog = new CustomProgressDialog(this);
        progressDialog.setMessage("Please Wait...");
        progressDialog.show();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Globals.URL_BOOK_APPT,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Both listeners dismiss the dialog first, so it closes whatever the
                        // outcome.
                        progressDialog.dismiss();
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.getBoolean("status")) {
                                // The opener receives RESULT_OK, which is its signal to reload. On
                                // a refusal the screen stays open so the user can change the
                                // fields.
                                setResult(RESULT_OK);
                                finish();
                            } else {
                                Globals.showAlert(BookConfirm.this, "", jsonObject.getString("message"));
                            }
                        } catch (JSONException e) {
                            // An unparseable reply is only printed. The dialog is already gone and
                            // the screen stays open with no message.
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                progressDialog.dismiss();
                // Volley routes network failures and non-success HTTP statuses here, so both show
                // the same connection message.
                Globals.showAlert(BookConfirm.this, "", "Cannot connect to the server. Please try again later.");
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> hashMap = new HashMap<>();
                hashMap.put("salon_id", String.valueOf(Globals.SALON_ID));
                // Both ids come from what sign-in stored and are "" when nothing was stored.
                hashMap.put("client_id", Globals.loadPreferences(BookConfirm.this, "client_id"));
                hashMap.put("slc_id", Globals.loadPreferences(BookConfirm.this, "slc_id"));
                hashMap.put("date", newDate);
                hashMap.put("time", newTime);
                // A reschedule names the existing appointment by ap_id and apd_id. Otherwise the
                // service_id and staff_id copied from the old row ask for the same service with
                // the same stylist.
                if (isReschedule) {
                    hashMap.put("ap_id", millObj.ap_id);
                    hashMap.put("apd_id", millObj.apd_id);
                } else {
                    hashMap.put("service_id", millObj.service_id);
                    hashMap.put("staff_id", millObj.staff_id);
                }
                return hashMap;
            }
        };
        // Created once per activity and reused, so repeated taps on confirm share one queue.
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(stringRequest);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the queue halts its dispatchers, so pending replies do not reach a finished
        // activity.
        if (requestQueue != null)
            requestQueue.stop();
    }
}
