/*
 * Opens each page reachable from MapActivity's menu and checks what it shows: the fares accordion,
 * the news list with replies dropped, the agency's web pages, and the feedback mail. Helpers click
 * a menu item and take the intent the map started. The target activity is then built from that
 * intent with Robolectric, so each page sees exactly what the map passes it. List rows are read by
 * calling the adapter's getView and measuring the row, and the result is compared as plain
 * strings.
 */
package com.rensatix.android.first_etz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.rensatix.android.first_etz.roboaccordion.RoboAccordionView;
import com.rensatix.android.first_etz.route.Agency;
import com.rensatix.stub.TwitterStandIn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.NumberFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Fares, news, the agency's pages and feedback, each from the map's menu. */
@RunWith(RobolectricTestRunner.class)
public class MenuPagesTest {
    /**
     * Returns the next started activity's intent, which is null when the item starts nothing.
     */
    static Intent pick(MapActivity map, int item) {
        shadowOf(map).clickMenuItem(item);
        return shadowOf(map).getNextStartedActivity();
    }

    /**
     * Each row of a list as "top|bottom", a hidden line read as empty. Each row reuses the one
     * before, as a scrolling list does.
     */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // Each row is passed back as convertView for the next. An adapter that reuses views must
        // therefore reset what it hides or shows, or a hidden line would carry over.
        View row = null;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            row = list.getAdapter().getView(i, row, list);
            // A hidden bottom line gives a row such as "Ride (Free)|".
            rows.add(text(row, R.id.toptext) + "|" + text(row, R.id.bottomtext));
        }
        return rows;
    }

    static String text(View row, int id) {
        TextView view = (TextView) row.findViewById(id);
        // Measured at an exact 480 px width with free height; a line counts as shown only if it is
        // visible and measured taller than zero.
        row.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        return view.getVisibility() == View.VISIBLE && view.getMeasuredHeight() > 0 ? view.getText().toString() : "";
    }

    /** Headers and their fare rows, as the accordion shows them. */
    static List<String> accordion(FaresActivity fares) {
        RoboAccordionView accordion = (RoboAccordionView) fares.findViewById(R.id.accordion);
        List<String> shown = new ArrayList<>();
        // The accordion's children alternate header and ListView, so i steps by 2 and child i + 1
        // is that header's list.
        for (int i = 0; i < accordion.getChildCount(); i += 2) {
            // Each entry reads "Header [row, row]" through List.toString, e.g. "Children [|Under 6
            // years old, Any Ride (Free)|With a paying rider]".
            shown.add(((TextView) accordion.getChildAt(i).findViewById(R.id.header_text)).getText() + " " + rows((ListView) accordion.getChildAt(i + 1)));
        }
        return shown;
    }

    static List<String> tweets(NewsActivity news) {
        ListView list = (ListView) news.findViewById(R.id.tweetListView);
        // Nothing is read until an adapter is set.
        StandIns.waitFor(() -> list.getAdapter() != null);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row reads "status | date", built without a view to reuse.
            View row = list.getAdapter().getView(i, null, list);
            shown.add(((TextView) row.findViewById(R.id.tweet_text)).getText() + " | " + ((TextView) row.findViewById(R.id.tweet_date)).getText());
        }
        return shown;
    }

    @Test
    public void faresShowGroupsPricesAndMoreInfo() {
        MapActivity map = StandIns.launch();
        FaresActivity fares = Robolectric.buildActivity(FaresActivity.class, pick(map, R.id.action_fares)).setup().get();
        NumberFormat money = NumberFormat.getCurrencyInstance();
        // Prices go through the default currency format, so the expected text follows the test's
        // locale. A group's description is its first row, with an empty top line.
        assertEquals(List.of(
                "Adult [|Ages 18 to 64, Single Ride (" + money.format(1.5) + ")|One trip, transfers within 60 minutes, Day Pass ("
                        + money.format(4) + ")|Unlimited rides until midnight]",
                "Youth and Senior [|Ages 6 to 17 and 65 and over, Single Ride (" + money.format(0.75) + ")|Show a student or senior card]",
                "Children [|Under 6 years old, Any Ride (Free)|With a paying rider]",
                "More Info [|Pay the exact fare on boarding. Drivers carry no change.]"), accordion(fares));
        // The first child is a header, and its background must be a ColorDrawable in the agency's
        // primary colour.
        View header = ((ViewGroup) fares.findViewById(R.id.accordion)).getChildAt(0);
        assertEquals(AppUtils.getAgency().getPrimaryColor(), ((ColorDrawable) header.getBackground()).getColor());
    }

    /** Short descriptions and fare texts are left out, "\n" in a description breaks the line, 0 is free. */
    @Test
    public void fareSectionsAndPrices() {
        // The JSON holds a literal backslash-n in Zone B's description, and it must come out as
        // the system line separator. "short", "d" and the fareText "1234" all disappear: Zone A
        // has no description row, its ride has a blank bottom line, and there is no More Info
        // section.
        Intent intent = new Intent().putExtra("fareText", "1234").putExtra("faresJson", "["
                + "{\"title\":\"Zone A\",\"description\":\"short\",\"fare\":[{\"title\":\"Ride\",\"price\":0,\"description\":\"d\"}]},"
                + "{\"title\":\"Zone B\",\"description\":\"Kids\\\\nunder 6\",\"fare\":[{\"title\":\"Ride\",\"price\":2.25,\"description\":\"\"}]}]");
        FaresActivity fares = Robolectric.buildActivity(FaresActivity.class, intent).setup().get();
        assertEquals(List.of("Zone A [Ride (Free)|]",
                "Zone B [|Kids" + System.lineSeparator() + "under 6, Ride (" + NumberFormat.getCurrencyInstance().format(2.25) + ")|]"),
                accordion(fares));
    }

    @Test
    public void newsListsStatusesWithoutRepliesWithTheirDates() {
        MapActivity map = StandIns.launch();
        Intent intent = pick(map, R.id.action_news);
        // The menu passes the agency's news account in the "user" extra.
        assertEquals("FernhollowBus", intent.getStringExtra("user"));
        NewsActivity news = Robolectric.buildActivity(NewsActivity.class, intent).setup().get();
        List<String> expected = new ArrayList<>();
        String[][] statuses = {{"Route 3 Market Shuttle runs every 30 minutes during the winter market.", "2026-12-14T16:05:00Z"},
                {"Hospital Line detour on College Ave is over; all stops served.", "2026-12-12T18:15:00Z"},
                {"Track your bus live with the Fernhollow Transit app.", "2026-12-10T07:00:00Z"}};
        // Expected dates use the platform's long date and time formats for the activity's locale,
        // joined by ", ", with the statuses in the order given.
        for (String[] s : statuses) {
            Date date = Date.from(Instant.parse(s[1]));
            expected.add(s[0] + " | " + DateFormat.getLongDateFormat(news).format(date) + ", " + DateFormat.getTimeFormat(news).format(date));
        }
        assertEquals(expected, tweets(news));
        // With no user to read, the screen closes.
        for (Intent none : new Intent[] {new Intent(), new Intent().putExtra("primaryColor", 0)}) {
            // Without a "user" extra, with or without a colour, the activity must already be
            // finishing after setup.
            assertTrue(Robolectric.buildActivity(NewsActivity.class, none).setup().get().isFinishing());
        }
    }

    /** Replies in a row, and one at the end, are all left out. */
    @Test
    public void repliesAreLeftOutWhereverTheyStand() throws Exception {
        // Six statuses are written for a separate TwitterStandIn, and both ids and creation times
        // step down with each entry.
        Path data = Files.createTempDirectory("tweets");
        StringBuilder statuses = new StringBuilder();
        String[] texts = {"@a one", "@b two", "three", "@c four", "five", "@d six"};
        for (int i = 0; i < texts.length; i++) {
            // The comma goes between objects only, never before the first.
            statuses.append(i == 0 ? "" : ",").append("{\"id\":").append(10 - i).append(",\"created\":\"2026-12-0")
                    .append(9 - i).append("T10:00:00Z\",\"text\":\"").append(texts[i]).append("\"}");
        }
        Files.writeString(data.resolve("tweets.json"), "{\"user\":{\"id\":1,\"name\":\"N\",\"screen_name\":\"N\"},\"statuses\":[" + statuses + "]}");
        TwitterStandIn twitter = new TwitterStandIn(data);
        twitter.start(0);
        StandIns.start();
        // twitter4j reads its REST base URL from this system property; the earlier value is put
        // back in finally so later tests see it unchanged.
        String shared = System.getProperty("twitter4j.restBaseURL");
        System.setProperty("twitter4j.restBaseURL", twitter.baseUrl());
        try {
            NewsActivity news = Robolectric.buildActivity(NewsActivity.class, new Intent().putExtra("user", "N")).setup().get();
            List<String> shown = tweets(news);
            // Four of the six start with '@' and go, whether they come in a row at the start,
            // alone in the middle or last. That leaves "three" then "five".
            assertEquals(2, shown.size());
            assertTrue(shown.get(0).startsWith("three | ") && shown.get(1).startsWith("five | "));
        } finally {
            System.setProperty("twitter4j.restBaseURL", shared);
            twitter.stop();
        }
    }

    @Test
    public void agencyPagesOpenInItsColourAndHideWithoutValue() throws Exception {
        MapActivity map = StandIns.launch();
        String base = StandIns.api().baseUrl();
        // Parallel arrays: item i must open static/<pages[i]>.html under the API's base URL.
        int[] items = {R.id.action_faq, R.id.action_riding, R.id.action_code};
        String[] pages = {"faq", "riding", "code"};
        for (int i = 0; i < items.length; i++) {
            Intent intent = pick(map, items[i]);
            // Each page opens in ScheduleActivity, with the url and the agency's primary colour
            // passed as extras.
            assertEquals(ScheduleActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(base + "static/" + pages[i] + ".html", intent.getStringExtra("url"));
            assertEquals(AppUtils.getAgency().getPrimaryColor(), intent.getIntExtra("primaryColor", 0));
        }
        ScheduleActivity page = Robolectric.buildActivity(ScheduleActivity.class, pick(map, R.id.action_code)).setup().get();
        assertEquals(base + "static/code.html", shadowOf((WebView) page.findViewById(R.id.scheduleWebView)).getLastLoadedUrl());
        // The action bar container keeps its background in the private field mBackground, read by
        // reflection to check the colour was applied.
        Object bar = ReflectionHelpers.getField(page.findViewById(R.id.action_bar_container), "mBackground");
        assertEquals(AppUtils.getAgency().getPrimaryColor(), ((ColorDrawable) bar).getColor());
        // The website item leaves the app with a view intent on static/index.html.
        Intent website = pick(map, R.id.action_website);
        assertEquals(Intent.ACTION_VIEW, website.getAction());
        assertEquals(Uri.parse(base + "static/index.html"), website.getData());

        int[] linked = {R.id.action_news, R.id.action_website, R.id.action_faq, R.id.action_riding, R.id.action_code};
        assertTrue(Arrays.stream(linked).allMatch(item -> visible(map, item)));
        // Reloads the agency's JSON, blanks all five link fields and swaps in a new AgencyManager.
        // Once the menu is rebuilt, every linked item must be hidden.
        JSONObject data = new JSONObject(AgencyManager.fetchAgencyJson(map, 86)).getJSONObject("agency");
        for (String key : new String[] {"newsUser", "url", "faqURL", "ridingURL", "codeURL"}) {
            data.put(key, "");
        }
        map.agency = new AgencyManager(Agency.fromJson(data));
        map.supportInvalidateOptionsMenu();
        // Visibility is applied when the menu is rebuilt, so the check waits rather than asserting
        // right after the invalidate.
        StandIns.waitFor(() -> Arrays.stream(linked).noneMatch(item -> visible(map, item)));
    }

    static boolean visible(MapActivity map, int item) {
        // Reads the item from the toolbar's own menu, the one on screen.
        return ((Toolbar) map.findViewById(R.id.action_bar)).getMenu().findItem(item).isVisible();
    }

    /** Feedback mails the type and the state header, incidents to the agency, the rest to support. */
    @Test
    public void feedbackMailsTheReportToItsAddress() {
        MapActivity map = StandIns.launch();
        // Dialog row 2 is an incident and goes to the agency's email; row 0 is a bug report and
        // goes to the support address.
        String[][] cases = {{"2", "Report Incident", map.agency.getAgencyEmail()}, {"0", "Bug Report", "support@transit-app.example"}};
        for (String[] c : cases) {
            // The started activity's intent wraps the mail intent in EXTRA_INTENT.
            Intent mail = feedback(map, Integer.parseInt(c[0])).getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, mail.getAction());
            assertArrayEquals(new String[] {c[2]}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
            assertEquals(c[1], mail.getStringExtra(Intent.EXTRA_SUBJECT));
            String body = mail.getStringExtra(Intent.EXTRA_TEXT);
            // The body opens with the state header naming the app and ends with an empty message
            // section.
            assertTrue(body, body.startsWith("----- State Information -----\n\nApp Name: " + map.getString(R.string.app_name) + "\n"));
            assertTrue(body, body.endsWith("\n\n\n----- Message -----\n\n"));
        }
        // With checkActivities on, starting an intent that no activity resolves fails. The map
        // must then start nothing and toast instead, so the helper returns null.
        shadowOf(map.getApplication()).checkActivities(true);
        assertNull(feedback(map, 1));
        assertEquals("There are no email clients installed.", ShadowToast.getTextOfLatestToast());
    }

    static Intent feedback(MapActivity map, int type) {
        shadowOf(map).clickMenuItem(R.id.action_feedback);
        // The menu item opens a list dialog; clickOnItem picks the type row before the positive
        // button sends it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(type);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the main looper so work posted by the click is done before the started activity is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(map).getNextStartedActivity();
    }
}
