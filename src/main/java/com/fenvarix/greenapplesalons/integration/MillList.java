/*
 * Shows a client's salon appointments as a searchable list, in one of three modes chosen by intent
 * extras: past reservations, confirmed appointments, or check-in. onCreate reads the mode and
 * calls initAfterLoad. For current appointments, DownloadAppointments fetches them and stores the
 * array in the static jsonString before calling doParse; past ones are parsed straight from the
 * static pastJsonString. doParse fills dataList, which ListBaseAdapter renders with check-in,
 * cancel, reschedule, rebook or add-to-calendar actions. A successful cancel, or a BookConfirm
 * result returned with request code 111, downloads the list again.
 */
package com.fenvarix.greenapplesalons.integration;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.fenvarix.greenapplesalons.R;
import com.fenvarix.greenapplesalons.ServerMethod;
import com.fenvarix.greenapplesalons.SpaHome;
import com.fenvarix.greenapplesalons.bookonline.BookConfirm;
import com.fenvarix.greenapplesalons.constants.Globals;
import com.fenvarix.greenapplesalons.customviews.CustomProgressDialog;
import com.fenvarix.greenapplesalons.header.Header;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.joda.time.DateTimeComparator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MillList extends Activity {

    /**
     * Static, so the last downloaded array survives across instances of this screen and is reread
     * by doParse whenever is_past is false.
     */
    public static String jsonString = "";
    /**
     * Filled outside the code shown here; doParse reads it only when is_past is true, since past
     * reservations are never downloaded here.
     */
    public static String pastJsonString = "";

    ListView lv;
    ListBaseAdapter flb;
    EditText mSearch;
    TextView tvtitle, tvcontent;
    /**
     * dataList is what the adapter shows and may be reassigned to the filtered search_list;
     * getCount reads this field, so reassigning it changes what the list displays.
     */
    List<MillObj> dataList, search_list;
    JSONObject obj;
    /**
     * One holder field shared by all rows; getView overwrites it on every call, so it is only
     * valid during that call.
     */
    ViewHolder holder;
    boolean isPast;
    Context ctx;
    JSONArray array;
    ImageButton b1, b2, b3, b4;
    Button lastReceipt;
    String loginStr, passwordStr;
    /**
     * After doParse this refers to the same list object as dataList, not a copy; the search filter
     * reads from it to rebuild results.
     */
    List<MillObj> list_backup = new ArrayList<>();
    String clientId,slcId;
    /**
     * Created lazily by the first check-in tap, and stopped in onDestroy only if it exists.
     */
    RequestQueue requestQueue;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dataList = new ArrayList<>();
        lv = new ListView(this);
        // Defaults to false, so an intent without the extra shows current appointments.
        isPast = getIntent().getBooleanExtra("is_past", false);
        initAfterLoad();
    }

    /**
     * Flattens the server's per-location groups into one MillObj per appointment and keeps only
     * those whose service_type is "S", ignoring case. Only the first appointment of each group
     * gets the location name, so the adapter shows a location heading once per group. If that
     * first appointment is not of type S, it is dropped, and no row of that group shows the
     * location.
     */
    void doParse() {
        // Clearing first lets a reload after a cancel or reschedule replace the rows instead of
        // appending to them.
        dataList.clear();
        try {
            System.out.println("past response: " + pastJsonString);
            // Both strings are static, so they keep their content across instances of this screen.
            // An empty or malformed string ends up in the JSONException handler, which shows a
            // message and leaves the screen.
            if (isPast)
                array = new JSONArray(pastJsonString); //Getting object for past reservations
            else
                array = new JSONArray(jsonString); //Getting object for present reservations

            Globals.log("array : "+array);

            for (int i = 0; i < array.length(); i++) {
                JSONObject itemObj=array.getJSONObject(i);
                String location=itemObj.getString("locationName");
                JSONArray apptArray=itemObj.getJSONArray("appointments");
                Globals.log("apptArray.toString() : "+apptArray.toString());
                for(int j=0; j<apptArray.length(); j++){
                    MillObj millObj = new MillObj();
                    if(j==0){
                        millObj.setLocation(location);
                    }
                    obj = apptArray.getJSONObject(j);
                    // getInt and getString throw JSONException when a key is missing, which aborts
                    // the whole parse and leaves the screen through the catch block.
                    millObj.apptId = obj.getInt("appt_id");
                    millObj.apptService = obj.getString("service");
                    millObj.empName = obj.getString("emp");
                    millObj.ap_id = obj.getString("ap_id");
                    millObj.apd_id = obj.getString("apd_id");
                    millObj.staff_id = obj.getString("staff_id");
                    millObj.service_id = obj.getString("service_id");
                    millObj.time = obj.getString("time");
                    String date = obj.getString("date");
                    String time = obj.getString("time");
                    // Date and time are joined with a space to match the "MM/dd/yyyy HH:mm"
                    // pattern in parseDateTime; the raw time string is also kept for the cancel
                    // request.
                    millObj.date = parseDateTime(date + " " + time);
                    SimpleDateFormat sdf = new SimpleDateFormat();
                    sdf.applyPattern("dd MMM, yyyy hh:mm a");
                    // Builds the display text, so a time of 14:30 is shown as "02:30 PM" after the
                    // day, month name and year.
                    millObj.apptDate = sdf.format(millObj.date);
                    Globals.log("millObj.toString() : "+millObj.toString());

                    if (obj.getString("service_type").equalsIgnoreCase("S")) {
                        dataList.add(millObj);
                    }
                    Globals.log("dataList.size() : "+dataList.size());
                }
            }

            // Plain assignment: list_backup and dataList now point at one list, so a later clear
            // of dataList empties the backup too.
            list_backup = dataList;

            // The adapter reads dataList directly, so notifying it is enough to show the new rows.
            if (lv != null && flb != null) {
                flb.notifyDataSetChanged();
            }
            if (dataList.size() == 0) {
                // Shows the message and leaves the screen; the search box stays hidden because
                // there is nothing to filter.
                Globals.showAlertAndGoBack(ctx, "", "No Appointments found", false);
            }
            else {
                mSearch.setVisibility(View.VISIBLE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // The rows already parsed stay in dataList, so the list is refreshed before the error
            // alert leaves the screen.
            flb.notifyDataSetChanged();
            Globals.showAlertAndGoBack(ctx, "", "Cannot read the appointments. Please try again later.", false);
        }
    }

    /**
     * Converts "yyyy-MM-dd HH:mm:ss" text to the same "dd MMM, yyyy hh:mm a" display pattern
     * doParse uses; an unparsable input returns the empty string.
     */
    String changeDateFormat(String oldDate) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String s = "";
        try {
            Date d = sdf.parse(oldDate);
            sdf.applyPattern("dd MMM, yyyy hh:mm a");
            s = sdf.format(d);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return s;
    }

    /**
     * Parses "MM/dd/yyyy HH:mm" with the device's default time zone; on a parse failure it returns
     * the current time, so a bad value gives a row dated now instead of null.
     */
    Date parseDateTime(String oldDate) {
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm");
        Date date = null;
        try {
            date = sdf.parse(oldDate);
        } catch (ParseException e) {
            e.printStackTrace();
            date = new Date();
        }
        return date;
    }

    /**
     * Wires up the views and chooses the data source by mode; it runs once from onCreate after
     * isPast is set, because the header title and the choice between downloading and parsing
     * depend on it.
     */
    void initAfterLoad() {
        setContentView(R.layout.custom_list_view);
        ctx = this;
        clientId =Globals.loadPreferences(ctx,"client_id");
        slcId = Globals.loadPreferences(ctx,"slc_id");
        // Keeps the keyboard closed when the screen opens, even though the search field can take
        // focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        mSearch= (EditText) findViewById(R.id.millSearch);
        // textWatcher is a field initializer, so it already exists when onCreate runs and is not
        // null here.
        mSearch.addTextChangedListener(textWatcher);
        loginStr = Globals.loadPreferences(ctx, "reviewEmail");
        passwordStr = Globals.loadPreferences(ctx, "reviewPassword");

        lastReceipt = (Button) findViewById(R.id.lastreceipt);

        lastReceipt.setVisibility(View.GONE);

        Header header = (Header) findViewById(R.id.header);
        // is_past wins over SHOW_CHECK_IN; the check-in title only appears for current
        // appointments.
        if (isPast) {
            header.setActivityAndTitle(this, "My Past Reservations");
        } else if(getIntent().getBooleanExtra("SHOW_CHECK_IN", false)){
            header.setActivityAndTitle(this, "Check In");
        }else{
            header.setActivityAndTitle(this, "My Confirmed Appts");
        }
        // The adapter reads the dataList field itself, so it must exist before this line, which
        // onCreate ensures.
        flb = new ListBaseAdapter(getApplicationContext(), dataList);
        lv = (ListView) findViewById(R.id.androidlist);

        lv.setAdapter(flb);

        // Past reservations come from the static string and need no network call; current ones are
        // downloaded first, and doParse runs from onPostExecute.
        if (!isPast)
            new DownloadAppointments().execute();
        else
            doParse();
    }


    /**
     * Closes the activity only when exit is 1; any other value just dismisses the dialog.
     */
    void showAlertAndExit(String msg, final int exit) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(msg);
        dialog.setNeutralButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (exit == 1) {
                    finish();
                }
            }
        });
        dialog.create().show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops any pending check-in requests so their callbacks do not show dialogs on a
        // destroyed activity.
        if (requestQueue != null)
            requestQueue.stop();
    }

    public void showAlert(String msg) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(msg);
        dialog.setNeutralButton("OK", null);
        dialog.create().show();
    }

    static class ViewHolder {
        TextView text;
        TextView date;
        TextView desc;
        TextView status;
        TextView cancelAppt;
        TextView addAppt;
        TextView locationText;
    }

    /**
     * Renders dataList rows; each row's buttons depend on whether the intent asked for check-in
     * mode and on isPast.
     */
    public class ListBaseAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private List<MillObj> list;

        public ListBaseAdapter(Context context, List<MillObj> list) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Counts whichever list dataList currently points to, so a search reassignment changes
            // the row count after notifyDataSetChanged.
            return dataList.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                // A new row gets a fresh holder; its tag is set further down, after the views are
                // looked up.
                convertView = mInflater.inflate(R.layout.custom_row, null);
                holder = new ViewHolder();
            } else {
                // A recycled row reuses the holder stored by setTag, but the views are still
                // looked up again below.
                holder = (ViewHolder) convertView.getTag();
            }

            try {
                // Captured as final so click listeners and getParams use this row's ap_id, apd_id
                // and staff_id later.
                final MillObj obj = dataList.get(position);
                holder.locationText=(TextView)convertView.findViewById(R.id.location);
                holder.locationText.setText(obj.location);
                Globals.log("obj.location : "+obj.location);
                // Hides the heading on every row but the first of each location group, as set up
                // by doParse.
                if(obj.location==null || TextUtils.isEmpty(obj.location))
                    holder.locationText.setVisibility(View.GONE);
                else
                    holder.locationText.setVisibility(View.VISIBLE);
                holder.text = (TextView) convertView.findViewById(R.id.make);
                holder.text.setText(obj.apptService);

                holder.date = (TextView) convertView.findViewById(R.id.date);
                holder.date.setText(obj.apptDate);

                holder.desc = (TextView) convertView.findViewById(R.id.desc);
                holder.desc.setText("Stylist : " + obj.empName);
                holder.addAppt=(TextView)convertView.findViewById(R.id.addappt);

                holder.status = (TextView) convertView.findViewById(R.id.status);
                // Cleared so a recycled row does not keep text from an earlier position.
                holder.status.setText("");

                convertView.setTag(holder);
                holder.cancelAppt = (TextView) convertView.findViewById(R.id.cancel_appt);
                // Hidden by default and shown again only outside check-in mode.
                holder.cancelAppt.setVisibility(View.GONE);
                if(getIntent().getBooleanExtra("SHOW_CHECK_IN", false)){
                    holder.addAppt.setText("Check In");
                    // Compares calendar days only, ignoring the time; a negative result means an
                    // earlier day and a positive one a later day, and both disable the button.
                    int compare=DateTimeComparator.getDateOnlyInstance().compare(obj.date, new Date(System.currentTimeMillis()));
                    Globals.log("DateTimeComparator.getDateOnlyInstance() : "+DateTimeComparator.getDateOnlyInstance());
                    Globals.log("compare : "+compare);
                    // Check-in is only enabled for appointments on today's date
                    if(compare==0){
                        holder.addAppt.setBackgroundColor(getResources().getColor(R.color.$3a3333));
                        holder.addAppt.setTextColor(getResources().getColor(R.color.white));
                        holder.addAppt.setEnabled(true);
                    }
                    else{
                        holder.addAppt.setBackgroundColor(getResources().getColor(R.color.$aaaaaa));
                        holder.addAppt.setTextColor(getResources().getColor(R.color.white));
                        holder.addAppt.setEnabled(false);
                    }
                    holder.addAppt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The dialog is shown before the request is queued and is dismissed in
                            // both the success and the error callback.
                            final ProgressDialog progressDialog=new CustomProgressDialog(MillList.this);
                            progressDialog.setMessage("Please Wait...");
                            progressDialog.show();
                            Globals.log("Globals.URL_CHECKIN : "+Globals.URL_CHECKIN);
                            StringRequest stringRequest=new StringRequest(com.android.volley.Request.Method.POST, Globals.URL_CHECKIN,
                                    new Response.Listener<String>() {
                                        @Override
                                        public void onResponse(String response) {
                                            Globals.log("onResponse : "+response);
                                            progressDialog.dismiss();
                                            try {
                                                JSONObject jsonObject=new JSONObject(response);
                                                // A true status shows the server message titled
                                                // "Success"; false shows it untitled. A response
                                                // that is not valid JSON only logs the error, after
                                                // the dialog is already gone.
                                                if(jsonObject.getBoolean("status")) {
                                                    Globals.showAlert(MillList.this, "Success", jsonObject.getString("message"));
                                                } else {
                                                    Globals.showAlert(MillList.this, "", jsonObject.getString("message"));
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }

                                    , new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError volleyError) {
                                    Globals.log("volleyError.toString() : "+volleyError.toString());
                                    progressDialog.dismiss();
                                    Globals.showAlert(MillList.this, "", "Cannot connect to the server. Please try again later.");
                                }
                            })
                            {
                                @Override
                                protected Map<String, String> getParams() throws AuthFailureError {
                                    Map<String, String> hashMap=new HashMap<>();

                                    hashMap.put("appointment_id", obj.getAp_id());
                                    hashMap.put("appointment_iid", obj.getApd_id());
                                    hashMap.put("salon_id", String.valueOf(Globals.SALON_ID));
                                    hashMap.put("checked_in", String.valueOf(1));
                                    Globals.log("hashMap.toString() : "+hashMap.toString());
                                    return hashMap;
                                }
                            };
                            // One queue is shared by all check-in taps on this screen.
                            if (requestQueue == null)
                                requestQueue = Volley.newRequestQueue(MillList.this);
                            requestQueue.add(stringRequest);
                        }
                    });
                }else{
                    holder.cancelAppt.setVisibility(View.VISIBLE);
                    // In past mode the same button is relabelled and opens BookConfirm to rebook,
                    // while current appointments get a reschedule or cancel choice.
                    if(isPast){
                        holder.cancelAppt.setText("Rebook");
                    }
                    holder.cancelAppt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(isPast){
                                Intent intent=new Intent(MillList.this, BookConfirm.class);
                                intent.putExtra("is_rebook",true);
                                // Passing MillObj as an intent extra requires it to be
                                // Serializable or Parcelable; request code 111 is what
                                // onActivityResult checks before reloading.
                                intent.putExtra("millObj",dataList.get(position));
                                startActivityForResult(intent, 111);
                            }
                            else{
                                AlertDialog.Builder builder1 = new AlertDialog.Builder(MillList.this);
                                builder1.setMessage("Do you want to reschedule this appointment, or cancel?");
                                builder1.setCancelable(true);
                                builder1.setPositiveButton("Reschedule",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                                Intent intent=new Intent(MillList.this, BookConfirm.class);
                                                intent.putExtra("is_reschedule",true);
                                                intent.putExtra("millObj",dataList.get(position));
                                                startActivityForResult(intent, 111);
                                            }
                                        });

                                builder1.setNegativeButton("Cancel",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                                // The date sent is apptDate in the display pattern,
                                                // not the server's original date text, while time is
                                                // the raw value from the response.
                                                List<NameValuePair> nameValuePairs=new ArrayList<>(1);
                                                nameValuePairs.add(new BasicNameValuePair("ClientId",clientId));
                                                nameValuePairs.add(new BasicNameValuePair("slc_id",slcId));
                                                nameValuePairs.add(new BasicNameValuePair("salon_id",Globals.SALON_ID + ""));
                                                nameValuePairs.add(new BasicNameValuePair("date",dataList.get(position).apptDate));
                                                nameValuePairs.add(new BasicNameValuePair("time",dataList.get(position).time));
                                                nameValuePairs.add(new BasicNameValuePair("service",dataList.get(position).apptService));
                                                nameValuePairs.add(new BasicNameValuePair("ap_id",obj.ap_id));
                                                nameValuePairs.add(new BasicNameValuePair("apd_id",obj.apd_id));
                                                nameValuePairs.add(new BasicNameValuePair("staff_id",obj.staff_id));
                                                // Runs the cancel request off the UI thread; a
                                                // successful answer reloads the list from
                                                // CancelAppt.onPostExecute.
                                                new CancelAppt(nameValuePairs).execute();
                                            }
                                        });

                                AlertDialog alert11 = builder1.create();
                                alert11.show();
                            }
                        }
                    });
                    holder.addAppt.setText("");
                    // Outside check-in mode this button becomes the calendar icon and loses the
                    // check-in label.
                    holder.addAppt.setBackgroundResource(R.drawable.addappt);
                    // Adds the appointment as a 30-minute calendar event
                    holder.addAppt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            MillObj dtOj = dataList.get(position);
                            // Opens any calendar app that handles the event item type, prefilled
                            // from the row; nothing is saved unless the user saves it there.
                            Intent intent = new Intent(Intent.ACTION_EDIT);
                            intent.setType("vnd.android.cursor.item/event");
                            intent.putExtra("beginTime", dtOj.date.getTime());
                            intent.putExtra("allDay", false);
                            if (Build.VERSION.SDK_INT >= 14) {
                                // Uses the salon coordinates as "lat,lon" text; on API levels
                                // below 14 the event has no location.
                                intent.putExtra("eventLocation", SpaHome.lat + "," + SpaHome.lon);
                            }
                            // 1,800,000 ms is 30 × 60 × 1000, added to the start time in
                            // milliseconds.
                            intent.putExtra("endTime", (dtOj.date.getTime() + 1800000));
                            intent.putExtra("title", "Appointment of " + getResources().getString(R.string.app_name) + " - " + dtOj.apptService);
                            intent.putExtra("description", dtOj.apptService);
                            startActivity(intent);
                        }
                    });
                }

            } catch (Exception e) {

            }
            return convertView;
        }
    }

    /**
     * Loads current appointments for the saved slc_id and passes them to doParse through the
     * static jsonString.
     */
    public class DownloadAppointments extends AsyncTask<Void, Integer, String> {
        ProgressDialog pd;
        String txt;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pd = new CustomProgressDialog(MillList.this);
            // Not cancelable, so the user cannot dismiss the dialog while the download runs.
            pd.setCancelable(false);
            pd.setMessage("Loading..");
            pd.show();
        }

        @Override
        protected String doInBackground(Void... params) {

            ServerMethod sm = new ServerMethod();

            // The slc_id is read from preferences again instead of using the slcId field.
            return sm.getSlcAppts(Globals.URL_SLC_APPTS, Globals.loadPreferences(ctx, "slc_id"));

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            pd.cancel();

            // An empty result means no data came back and leaves the screen; a result without
            // "status" in it is ignored with no message.
            if (result.equals(""))
                Globals.showAlertAndGoBack(ctx, "", "Cannot connect to the server. Please try again later.", false);
            else {

                if (result.contains("status")) {
                    try {
                        JSONObject obj = new JSONObject(result);
                        boolean status = obj.getBoolean("status");
                        if (status) {
                            JSONArray array = obj.getJSONArray("appointments");

                            if (result.contains("appt_type")) {
                                String appt_type = obj.getString("appt_type");
                                // Sets the shared ConfirmAppts.isMillorBiz flag; when appt_type is
                                // absent, the flag keeps its earlier value.
                                if (appt_type.equalsIgnoreCase("mill") || appt_type.equalsIgnoreCase("biz")) {
                                    ConfirmAppts.isMillorBiz = true;
                                } else {
                                    ConfirmAppts.isMillorBiz = false;
                                }
                            }

                            if (array.length() == 0) {
                                ConfirmAppts.ApptisEmpty = false;
                            } else {
                                ConfirmAppts.ApptisEmpty = true;
                            }

                            // Stored as text so doParse can build the array again the same way as
                            // for past reservations.
                            jsonString = array.toString();
                            doParse();

                        } else {
                            // A false status shows the server's message and leaves the screen.
                            Globals.showAlertAndGoBack(ctx, "", obj.getString("message"), false);

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Posts the cancel form built in the row's Cancel handler and reports the server's answer.
     */
    class CancelAppt extends AsyncTask<Void, String, String> {

        List<NameValuePair> postValues;
        ProgressDialog pd;

        public CancelAppt(List<NameValuePair> postValues) {
            super();
            this.postValues = postValues;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new CustomProgressDialog(ctx);
            pd.setMessage("Loading...");
            pd.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            // Runs on a background thread, so the blocking network call stays off the UI thread.
            String res = ServerMethod.cancelBizAppt(Globals.URL_CANCEL_BIZ_APPT, postValues);
            System.out.println("cancel appt: " + res);
            return res;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            pd.dismiss();
            try {
                JSONObject resObj = new JSONObject(result);
                int status = resObj.getInt("status");
                // Only status 1 counts as success; its dialog cannot be dismissed without pressing
                // Ok, which starts a fresh download so the cancelled appointment disappears.
                if (status == 1) {
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(ctx);
                    builder1.setMessage(resObj.getString("message"));
                    builder1.setCancelable(false);
                    builder1.setNeutralButton("Ok",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    new DownloadAppointments().execute();
                                }
                            });
                    AlertDialog alert11 = builder1.create();
                    alert11.show();
                } else {
                    Globals.showAlert(ctx, "", resObj.getString("message"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // A response that is not JSON, including an empty one, is reported as a connection
                // problem.
                Globals.showAlert(ctx, "", "Cannot connect to the server. Please try again later.");
            }
        }


    }

    private TextWatcher textWatcher = new TextWatcher() {


            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                search_list = new ArrayList<>();
                String text = mSearch.getText().toString().toLowerCase();

                int textLength = text.trim().length();
                for (int i = 0; i < list_backup.size(); i++) {
                    MillObj tempObj = list_backup.get(i);
                    String serviceName = tempObj.apptService.toLowerCase();
                    // A query longer than the service name cannot be contained in it, so such rows
                    // are skipped before calling contains.
                    if (textLength <= serviceName.length()) {
                        if (serviceName.contains(text))
                            search_list.add(list_backup.get(i));
                    }
                }
                if (textLength != 0) {
                    // Only the dataList field is redirected; list_backup still holds the full
                    // parsed list for the next keystroke.
                    dataList = search_list;
                } else {
                    dataList = list_backup;
                }

                flb.notifyDataSetChanged();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads only when BookConfirm, started with code 111 for rebook or reschedule, returns
        // RESULT_OK; a cancelled booking leaves the list as it is.
        if(requestCode==111 && resultCode==Activity.RESULT_OK) {
            new DownloadAppointments().execute();
        }
    }
}
