/*
 * End-to-end Robolectric tests. Each test starts the Python stub server on port 8765 and signs in
 * by writing ids to preferences. It then drives the real activities by clicking views and pumping
 * the main looper until a condition holds. The helpers chain together: openFromHome builds
 * SpaHome, taps a button and builds the activity it started, book builds BookConfirm from
 * MillList's pending for-result intent, and returnFromBooking hands RESULT_OK back to the list.
 * Tests that point a static Globals URL elsewhere put it back, so later tests reach the stub
 * again. Expected dates come from when(), relative to the current day.
 */
package com.fenvarix.greenapplesalons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvarix.greenapplesalons.bookonline.BookConfirm;
import com.fenvarix.greenapplesalons.constants.Globals;
import com.fenvarix.greenapplesalons.integration.MillList;

import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Each job as a user runs it: from SpaHome through MillList and BookConfirm, against stubs/server.py. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * A URL the tests expect to fail to connect, which produces the connection-error path.
     */
    static final String DEAD = "http://127.0.0.1:9/";
    Process stub;

    /** Starts the stub server afresh, so every test begins with its seed data. */
    public static Process startStub() throws Exception {
        // inheritIO sends the stub's output to the test console.
        Process p = new ProcessBuilder("python3", "stubs/server.py").inheritIO().start();
        // Polls up to 100 times, 50 ms apart (about 5 s), until port 8765, the default BASE_URL
        // port, accepts a connection.
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", 8765)) {
                // A successful connect proves the server is listening; try-with-resources closes
                // the probe socket at once.
                return p;
            } catch (Exception e) {
                Thread.sleep(50);
            }
        }
        throw new IllegalStateException("stub server did not start");
    }

    /** Stores the ids a sign-in would store. */
    public static void signIn(String slcId) {
        // client_id is derived from the slc id, so "101" stores "C101". commit writes
        // synchronously, so the next loadPreferences sees the ids.
        RuntimeEnvironment.getApplication().getSharedPreferences(Globals.PREFS, 0).edit()
                .putString("client_id", "C" + slcId).putString("slc_id", slcId).commit();
    }

    @Before
    public void setUp() throws Exception {
        // A fresh process per test, so changes one test makes to the server's data do not leak
        // into the next.
        stub = startStub();
        signIn("101");
    }

    @After
    public void tearDown() throws Exception {
        stub.destroy();
        // Waiting for exit frees port 8765 before the next setUp starts another stub.
        stub.waitFor();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Fails after 500 checks, about 10 s at 20 ms each. Idling the main looper lets posted
        // AsyncTask and Volley callbacks run between checks.
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("timed out", i < 500);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling runs the work the click posted to the main thread before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a home screen button and opens the screen it started. */
    static <T extends Activity> T openFromHome(int button, Class<T> screen) throws InterruptedException {
        final SpaHome home = Robolectric.buildActivity(SpaHome.class).setup().get();
        click(home, button);
        final Intent[] next = new Intent[1];
        // The one-element array lets the lambda hand back the intent. getNextStartedActivity
        // consumes it, so each started intent is seen once.
        waitFor(() -> (next[0] = shadowOf(home).getNextStartedActivity()) != null);
        assertEquals(screen.getName(), next[0].getComponent().getClassName());
        // Built from the same intent, so extras such as is_past and SHOW_CHECK_IN reach the new
        // screen.
        return Robolectric.buildActivity(screen, next[0]).setup().get();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Fills in BookConfirm, opened from the list as the app opens it, and confirms. */
    static BookConfirm book(MillList list, String date, String time) throws InterruptedException {
        // peek leaves the recorded intent in place, so book can be called again and
        // returnFromBooking can still take it.
        BookConfirm book = Robolectric.buildActivity(BookConfirm.class,
                shadowOf(list).peekNextStartedActivityForResult().intent).setup().get();
        type(book, R.id.book_date, date);
        type(book, R.id.book_time, time);
        click(book, R.id.book_confirm);
        // Success finishes BookConfirm, while a local check or a server refusal shows an alert
        // instead.
        waitFor(() -> book.isFinishing() || alert() != null);
        return book;
    }

    static void returnFromBooking(MillList list, BookConfirm book) {
        assertEquals(Activity.RESULT_OK, shadowOf(book).getResultCode());
        // Consumes the recorded for-result intent and delivers RESULT_OK to the list, as if
        // BookConfirm had returned.
        shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
    }

    static MillList openList(int button) throws InterruptedException {
        MillList list = openFromHome(button, MillList.class);
        // The search field showing means the list loaded; an alert means the load failed.
        waitFor(() -> list.findViewById(R.id.millSearch).getVisibility() == View.VISIBLE || alert() != null);
        return list;
    }

    static ListView rows(Activity list) {
        return (ListView) list.findViewById(R.id.androidlist);
    }

    static View row(Activity list, int i) {
        // Row views come straight from the adapter, so no layout pass is needed to inspect them.
        return rows(list).getAdapter().getView(i, null, rows(list));
    }

    static String text(View row, int id) {
        View v = row.findViewById(id);
        // Returns null for a hidden view, which lets tests assert that a heading is absent.
        return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : null;
    }

    static AlertDialog alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog is itself an AlertDialog, so loading dialogs are excluded, and so are
        // dialogs already dismissed.
        return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog) ? dialog : null;
    }

    static String alertMessage() {
        return shadowOf(alert()).getMessage().toString();
    }

    static void press(int button) {
        // Needs a showing alert; with none, alert() returns null and this throws.
        alert().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The day dayOffset days from today at hour:minute, in the given pattern. */
    static String when(String pattern, int dayOffset, int hour, int minute) {
        // Uses the default time zone and locale. For example, when("MM/dd/yyyy", 7, 0, 0) gives
        // the date one week ahead.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, dayOffset);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        return new SimpleDateFormat(pattern).format(c.getTime());
    }

    static String shown(int dayOffset, int hour, int minute) {
        // The date format the list rows show; shown(0, 15, 0) is today followed by "03:00 PM".
        return when("dd MMM, yyyy hh:mm a", dayOffset, hour, minute);
    }

    static String day(int dayOffset) {
        // The date format BookConfirm asks the user to type.
        return when("MM/dd/yyyy", dayOffset, 0, 0);
    }

    @Test
    public void confirmedApptsListsServicesUnderLocationHeadings() throws Exception {
        MillList list = openList(R.id.confirmed_appts);
        // Account 101 has three appointments. Row 1 shares row 0's location, so its heading is
        // hidden, and row 2 starts a new heading.
        assertEquals(3, rows(list).getAdapter().getCount());
        View first = row(list, 0);
        assertEquals("Green Apple Downtown", text(first, R.id.location));
        assertEquals("Haircut", text(first, R.id.make));
        assertEquals(shown(0, 15, 0), text(first, R.id.date));
        assertEquals("Stylist : Anna", text(first, R.id.desc));
        assertNull(text(row(list, 1), R.id.location));
        assertEquals("Hair Colour", text(row(list, 1), R.id.make));
        assertEquals("Green Apple Uptown", text(row(list, 2), R.id.location));
        assertEquals("Manicure", text(row(list, 2), R.id.make));
    }

    @Test
    public void confirmedApptsErrorsCloseTheScreen() throws Exception {
        // Each case holds the endpoint, the signed-in slc id and the expected alert. The cases are
        // an unreachable server, an unknown account and an account with no appointments.
        String[][] cases = {{DEAD, "101", "Cannot connect to the server. Please try again later."},
                {Globals.URL_SLC_APPTS, "999", "No client found for this account."},
                {Globals.URL_SLC_APPTS, "103", "No Appointments found"}};
        String url = Globals.URL_SLC_APPTS;
        try {
            for (String[] c : cases) {
                // The static URL is swapped per case and restored in finally, even when an
                // assertion fails.
                Globals.URL_SLC_APPTS = c[0];
                signIn(c[1]);
                MillList list = openList(R.id.confirmed_appts);
                assertEquals(c[2], alertMessage());
                press(DialogInterface.BUTTON_NEUTRAL);
                // Pressing OK on any of these alerts closes MillList.
                assertTrue(list.isFinishing());
            }
        } finally {
            Globals.URL_SLC_APPTS = url;
        }
    }

    @Test
    public void searchNarrowsRowsAndEmptyRestoresThem() throws Exception {
        MillList list = openList(R.id.confirmed_appts);
        EditText search = (EditText) list.findViewById(R.id.millSearch);
        // Matching ignores case and looks inside the service name: "HAIR" keeps Haircut and Hair
        // Colour, and "cure" keeps only Manicure.
        search.setText("HAIR");
        assertEquals(2, rows(list).getAdapter().getCount());
        assertEquals("Hair Colour", text(row(list, 1), R.id.make));
        search.setText("cure");
        assertEquals(1, rows(list).getAdapter().getCount());
        assertEquals("Manicure", text(row(list, 0), R.id.make));
        search.setText("");
        assertEquals(3, rows(list).getAdapter().getCount());
    }

    @Test
    public void addToCalendarStartsAThirtyMinuteEvent() throws Exception {
        MillList list = openList(R.id.confirmed_appts);
        row(list, 1).findViewById(R.id.addappt).performClick();
        Intent event = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, event.getAction());
        assertEquals("vnd.android.cursor.item/event", event.getType());
        // Formatting and then parsing the expected start drops the seconds, so it compares at
        // minute precision. The end time must be exactly 30 min (1,800,000 ms) later.
        long begin = new SimpleDateFormat("dd MMM, yyyy hh:mm a").parse(shown(2, 10, 30)).getTime();
        assertEquals(begin, event.getLongExtra("beginTime", 0));
        assertEquals(begin + 30 * 60000, event.getLongExtra("endTime", 0));
        assertEquals("Appointment of Green Apple Salons - Hair Colour", event.getStringExtra("title"));
        assertEquals("Hair Colour", event.getStringExtra("description"));
        // The location comes from SpaHome's lat and lon, which openFromHome filled by creating
        // SpaHome.
        assertEquals("40.7128,-74.0060", event.getStringExtra("eventLocation"));
    }

    @Test
    public void cancelRemovesTheAppointmentAndReloadsOrShowsTheRefusal() throws Exception {
        signIn("102");
        MillList list = openList(R.id.confirmed_appts);
        // This second list is loaded before the cancel, so its row 0 still points at the
        // appointment that gets cancelled, which drives the refusal check below.
        MillList stale = openList(R.id.confirmed_appts);
        assertEquals("Cancel", text(row(list, 0), R.id.cancel_appt));
        row(list, 0).findViewById(R.id.cancel_appt).performClick();
        assertEquals("Do you want to reschedule this appointment, or cancel?", alertMessage());
        // In the choice dialog the negative button cancels and the positive button reschedules.
        press(DialogInterface.BUTTON_NEGATIVE);
        waitFor(() -> alert() != null);
        assertEquals("Your appointment of Beard Trim has been cancelled.", alertMessage());
        press(DialogInterface.BUTTON_NEUTRAL);
        // After OK the list reloads, leaving only Hair Wash.
        waitFor(() -> rows(list).getAdapter().getCount() == 1);
        assertEquals("Hair Wash", text(row(list, 0), R.id.make));

        row(stale, 0).findViewById(R.id.cancel_appt).performClick();
        press(DialogInterface.BUTTON_NEGATIVE);
        waitFor(() -> alert() != null);
        assertEquals("This appointment could not be found.", alertMessage());
    }

    @Test
    public void rescheduleMovesTheAppointmentAndTheListReloads() throws Exception {
        signIn("102");
        MillList list = openList(R.id.confirmed_appts);
        row(list, 1).findViewById(R.id.cancel_appt).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(shadowOf(list).peekNextStartedActivityForResult().intent.getBooleanExtra("is_reschedule", false));
        // An empty date trips BookConfirm's own check, so no request is sent and the screen stays
        // open.
        BookConfirm book = book(list, "", "09:15");
        assertEquals("Please enter a date (MM/dd/yyyy) and a time (HH:mm).", alertMessage());
        press(DialogInterface.BUTTON_NEUTRAL);
        // The second BookConfirm is built from the same peeked intent.
        book = book(list, day(7), "09:15");
        returnFromBooking(list, book);
        // The reload is asynchronous, so the test waits until row 1 shows the new time, a week
        // ahead at 09:15.
        waitFor(() -> shown(7, 9, 15).equals(text(row(list, 1), R.id.date)));
        assertEquals("Hair Wash", text(row(list, 1), R.id.make));
    }

    @Test
    public void pastReservationsRebookTheSameServiceAndStylist() throws Exception {
        String url = Globals.URL_PAST_APPTS;
        // Only the first tap goes to the unreachable address; the URL is put back before the
        // second tap.
        Globals.URL_PAST_APPTS = DEAD;
        SpaHome home = Robolectric.buildActivity(SpaHome.class).setup().get();
        click(home, R.id.past_reservations);
        waitFor(() -> alert() != null);
        Globals.URL_PAST_APPTS = url;
        assertEquals("Cannot connect to the server. Please try again later.", alertMessage());
        // A failed download starts no screen.
        assertNull(shadowOf(home).getNextStartedActivity());

        MillList list = openList(R.id.past_reservations);
        assertEquals(2, rows(list).getAdapter().getCount());
        assertEquals("Pedicure", text(row(list, 0), R.id.make));
        assertEquals("Blow Dry", text(row(list, 1), R.id.make));
        assertEquals("Rebook", text(row(list, 1), R.id.cancel_appt));
        row(list, 1).findViewById(R.id.cancel_appt).performClick();
        assertTrue(shadowOf(list).peekNextStartedActivityForResult().intent.getBooleanExtra("is_rebook", false));
        // Yesterday passes BookConfirm's emptiness check but is refused by the server.
        book(list, day(-1), "10:00");
        assertEquals("Please choose a date from today on.", alertMessage());
        press(DialogInterface.BUTTON_NEUTRAL);
        returnFromBooking(list, book(list, day(6), "10:00"));
        // MillList.jsonString is static; the test waits until the reload holds Blow Dry booked
        // again with the same stylist.
        waitFor(() -> MillList.jsonString.contains("Blow Dry"));
        assertTrue(MillList.jsonString.contains("\"service\":\"Blow Dry\",\"emp\":\"Anna\""));
        // The past list itself still shows its two rows.
        assertEquals(2, rows(list).getAdapter().getCount());
    }

    @Test
    public void checkInIsOpenForTodaysAppointmentOnly() throws Exception {
        MillList list = openList(R.id.check_in);
        TextView today = (TextView) row(list, 0).findViewById(R.id.addappt);
        TextView later = (TextView) row(list, 1).findViewById(R.id.addappt);
        assertEquals("Check In", today.getText().toString());
        assertTrue(today.isEnabled());
        // The enabled button for today's appointment and the disabled one for a later day have
        // different background colours.
        assertEquals(0xff3a3333, ((ColorDrawable) today.getBackground()).getColor());
        assertEquals("Check In", later.getText().toString());
        assertFalse(later.isEnabled());
        assertEquals(0xffaaaaaa, ((ColorDrawable) later.getBackground()).getColor());
        today.performClick();
        waitFor(() -> alert() != null);
        assertEquals("Success", shadowOf(alert()).getTitle().toString());
        assertEquals("You are checked in for Haircut.", alertMessage());
        // A fresh download for account 101 shows the check-in recorded on the server, not just a
        // dialog.
        assertTrue(new ServerMethod().getSlcAppts(Globals.URL_SLC_APPTS, "101").contains("\"checked_in\": 1"));
    }
}
