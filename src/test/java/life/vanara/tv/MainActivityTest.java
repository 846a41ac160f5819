/*
 * Drives MainActivity under Robolectric through its home page, channel grid, playback, partner
 * apps, info pages, device setup, lifecycle, enrollment, refresh and artwork cache. It reads the
 * result as the text TvBox.screen renders and acts through TvBox.press. Each test seeds the "tv"
 * preferences with a saved config through start, and tests that need a server first call serve,
 * which starts a TvServer and points the "server" preference at it. Server-backed tests then
 * rewrite the served file with edit and call refresh, which advances the main looper 30 s and
 * polls until the activity's busy flag clears.
 */
package life.vanara.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.VideoView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Holds the config files that TvServer serves; JUnit deletes the folder after each test.
     */
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    SharedPreferences prefs;
    ActivityController<MainActivity> controller;
    TvServer server;
    File served;
    /**
     * Unix seconds taken when the test instance is built; times in configs are set relative to it,
     * so now + 3600 is an hour ahead.
     */
    long now = System.currentTimeMillis() / 1000;

    @Before public void offline() {
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("tv", 0);
        // No server unless a test serves one: refresh fails at once and redraws nothing under the test.
        prefs.edit().putString("server", "none:").commit();
    }
    /**
     * Only start sets controller, so every test must call it; the isDestroyed check skips a second
     * destroy when a test already tore the activity down.
     */
    @After public void stop() { if (!controller.get().isDestroyed()) controller.destroy(); if (server != null) server.stop(); }

    /** Starts the stand-in, serving this config. */
    void serve(String config) throws Exception {
        // newFile creates a unique file in the temporary folder, and edit later rewrites this same
        // path.
        served = dir.newFile(); Files.writeString(served.toPath(), config);
        // Port 0 lets the system choose a free port, which port() reports once the server is
        // bound.
        server = new TvServer(0, served);
        prefs.edit().putString("server", url("")).commit();
    }
    String url(String path) { return "https://localhost:" + server.port() + path; }
    /**
     * The change shows on the next /api/device request, because TvServer reads the file afresh
     * each time.
     */
    void edit(String config) throws Exception { Files.writeString(served.toPath(), config); }
    /** Starts the app as Android does, with this config saved by an earlier run. */
    MainActivity start(String saved) {
        // commit writes synchronously, so the saved config is in place before setup runs onCreate.
        prefs.edit().putString("config", saved).commit();
        // setup drives create, start, resume and visible, so the page is drawn by the time start
        // returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }
    String screen() { return TvBox.screen(controller.get()); }
    void press(String key) { TvBox.press(controller.get(), key); }
    /**
     * Idles the main looper so work posted to it runs, then checks done, every 20 ms for up to 10
     * s; on timeout the assertion fails and prints the current screen.
     */
    void waitFor(BooleanSupplier done) throws InterruptedException {
        // The check comes before the deadline assertion, so a condition met on the last pass still
        // succeeds.
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            assertTrue("timed out; screen:\n" + screen(), System.currentTimeMillis() < end);
        }
    }
    /** Lets 30 s pass, so the next refresh runs, and waits for its result. */
    void refresh() throws InterruptedException {
        // Advances the main looper's clock by 30 s, so callbacks due within that span run, then
        // waits until busy is false.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        waitFor(() -> !controller.get().busy);
    }
    /**
     * Builds the JSON by concatenation with no escaping, so arguments must not contain quotes or
     * backslashes; the category is the name plus " cat", so "One" yields "One cat".
     */
    String channel(String name, String url, String preview, String logo) {
        return "{\"name\":\"" + name + "\",\"category\":\"" + name + " cat\",\"url\":\"" + url
            + "\",\"preview\":\"" + preview + "\",\"logo\":\"" + logo + "\"}";
    }

    @Test public void homeShowsTilesFooterAndTheSavedConfigWithoutItsGuest() {
        // The saved guest has a welcome_until an hour ahead, yet the header must keep the generic
        // welcome, and the footer ends in Offline because the "none:" server fails.
        MainActivity a = start("{\"villa\":\"Villa Kembang\",\"guest\":\"Ms Sari\",\"welcome_until\":" + (now + 3600) + "}");
        String s = screen();
        for (String t : new String[]{"WITA", "Welcome to AURELIA", "Your private sanctuary above the Indian Ocean.", "Live TV",
                "Netflix", "YouTube", "Dining", "Spa & Wellness", "Experiences", "Events", "Concierge", "Device setup",
                "ULUWATU  /  BALI   •   Villa Kembang   |   Offline"})
            assertTrue(t, s.contains(t));
        // The guest key is dropped from the loaded config, not merely hidden.
        assertFalse(a.config.has("guest"));
    }

    @Test public void liveTvGridAndEmptyList() {
        // Five channels: One has only a preview, Two only a logo, and the rest have neither.
        start("{\"channels\":[" + channel("One", "", "https://x/1.png", "") + "," + channel("Two", "", "", "https://x/2.png") + ","
            + channel("Three", "", "", "") + "," + channel("Four", "", "", "") + "," + channel("Five", "", "", "") + "]}");
        press("Live TV");
        String s = screen();
        for (String t : new String[]{"Live television", "One", "One cat", "Two", "Five", "Five cat"}) assertTrue(t, s.contains(t));
        // Child 3 of root is the ScrollView holding the grid, whose single child stacks the rows.
        LinearLayout grid = (LinearLayout) ((ScrollView) controller.get().root.getChildAt(3)).getChildAt(0);
        // Five channels in rows of four give two rows: 4 tiles, then 1.
        assertEquals(2, grid.getChildCount());
        ViewGroup first = (ViewGroup) grid.getChildAt(0), second = (ViewGroup) grid.getChildAt(1);
        assertEquals(4, first.getChildCount());
        // The lone tile in the second row is still focusable, and the row is padded with Space,
        // the fourth slot being checked here.
        assertTrue(second.getChildAt(0).isFocusable() && second.getChildAt(3) instanceof Space);
        // A preview or a logo alone puts an image under the text; a channel with neither has none.
        assertTrue(((ViewGroup) first.getChildAt(0)).getChildAt(1) instanceof ImageView);
        // Index 1 of a tile is where the image goes, after the text.
        assertTrue(((ViewGroup) first.getChildAt(1)).getChildAt(1) instanceof ImageView);
        assertFalse(((ViewGroup) first.getChildAt(2)).getChildAt(1) instanceof ImageView);
        // Destroyed first because start builds a fresh controller, leaving the old activity
        // otherwise untouched by stop.
        controller.destroy();
        start("{}"); press("Live TV");
        assertTrue(screen().contains("No licensed channels configured yet."));
    }

    @Test public void playChecksTheUrlAndBackReturnsToChannels() {
        // Ocean's URL is https and Plain's is http, to test which streams are accepted.
        MainActivity a = start("{\"channels\":[" + channel("Ocean", "https://streams.example/ocean.m3u8", "", "") + ","
            + channel("Plain", "http://streams.example/plain.m3u8", "", "") + "]}");
        press("Live TV"); press("Ocean");
        assertTrue(screen().contains("[video https://streams.example/ocean.m3u8]"));
        VideoView video = a.video;
        // Back must stop the playing video, not only leave the page.
        a.onBackPressed();
        assertEquals(ShadowVideoView.STOP, shadowOf(video).getCurrentVideoState());
        assertTrue(screen().contains("Live television"));
        press("Ocean");
        // Fires the player's error callback directly through the shadow, as a failed stream would.
        shadowOf(a.video).getOnErrorListener().onError(null, 1, 0);
        assertTrue(screen().contains("Stream unavailable. Press Back to return."));
        press("Back to AURELIA"); press("Live TV"); press("Plain");
        // The http URL is refused before any VideoView is made, so a.video stays null.
        assertTrue(screen().contains("Invalid stream URL"));
        assertNull(a.video);
    }

    @Test public void partnerTilesPreferTheTvLauncher() {
        MainActivity a = start("{}");
        press("Netflix");
        // With no activity registered for Netflix nothing starts and a notice shows instead.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(screen().contains("This application is not installed on the box."));
        press("Back to AURELIA");
        ShadowPackageManager pm = shadowOf(a.getPackageManager());
        ComponentName tv = new ComponentName("com.netflix.ninja", "com.netflix.ninja.Tv"),
            phone = new ComponentName("com.google.android.youtube.tv", "com.google.android.youtube.tv.Main");
        // Netflix gets both a leanback and a plain launcher filter, YouTube only a plain one, so
        // Netflix must start tv and YouTube must fall back to phone.
        for (ComponentName c : new ComponentName[]{tv, phone}) pm.addActivityIfNotPresent(c);
        pm.addIntentFilterForActivity(tv, filter(Intent.CATEGORY_LEANBACK_LAUNCHER));
        pm.addIntentFilterForActivity(tv, filter(Intent.CATEGORY_LAUNCHER));
        pm.addIntentFilterForActivity(phone, filter(Intent.CATEGORY_LAUNCHER));
        press("Netflix");
        assertEquals(tv, shadowOf(a).getNextStartedActivity().getComponent());
        press("YouTube");
        assertEquals(phone, shadowOf(a).getNextStartedActivity().getComponent());
    }
    /**
     * A MAIN filter with a single category, which is what a launcher-style intent resolves
     * against.
     */
    IntentFilter filter(String category) {
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN); f.addCategory(category); return f;
    }

    @Test public void infoScreensAndBackToAurelia() {
        start("{\"promotion\":\"Sunset jazz on Friday\"}");
        press("Spa & Wellness");
        assertTrue(screen().contains("Spa & Wellness\nContact reception for spa, yoga and Pilates reservations."));
        press("Back to AURELIA"); press("Events");
        assertTrue(screen().contains("What's on at AURELIA\nSunset jazz on Friday"));
        press("Back to AURELIA");
        assertTrue(screen().contains("Live TV"));
        controller.destroy();
        // An empty promotion counts as none, so Events falls back to its default text.
        start("{\"promotion\":\"\"}"); press("Events");
        assertTrue(screen().contains("Discover our latest resort experiences."));
    }

    @Test public void deviceSetupAndBackKey() {
        MainActivity a = start("{}");
        press("Device setup");
        // With no server the pairing code never arrives and stays "Connecting...".
        assertTrue(screen().contains("PAIRING CODE: Connecting...   |   Offline\nAURELIA TV 0.2.0"));
        press("Android home app settings");
        assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        // Firmware without a home-app chooser.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities(true) Robolectric throws when no activity resolves the intent, and
        // the page must catch that and show a notice.
        press("Android home app settings");
        assertTrue(screen().contains("Launcher selection is not exposed by this firmware."));
        // Back from each of these pages must land on the page named "home".
        for (String page : new String[]{"Device setup", "Live TV", "Concierge"}) {
            press(page); a.onBackPressed();
            assertEquals("home", a.currentPage);
        }
    }

    @Test public void resumeReappliesImmersiveModeAndDestroyStopsEverything() {
        MainActivity a = start("{\"channels\":[" + channel("Ocean", "https://streams.example/ocean.m3u8", "", "") + "]}");
        View decor = a.getWindow().getDecorView();
        // Clears every flag first, so only the resume can set the immersive flag again.
        decor.setSystemUiVisibility(0);
        controller.pause().resume();
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
        press("Live TV"); press("Ocean");
        VideoView video = a.video;
        controller.pause().stop().destroy();
        assertEquals(ShadowVideoView.STOP, shadowOf(video).getCurrentVideoState());
        // Neither the clock tick nor the refresh callback may remain posted after destroy.
        assertFalse(a.handler.hasCallbacks(a.tick) || a.handler.hasCallbacks(a.refresh));
        assertTrue(a.net.isShutdown() && a.images.isShutdown());
    }

    @Test public void enrollsThenShowsTheAssignedVilla() throws Exception {
        serve("{\"villas\":{}}");
        start("{}");
        // Enrollment stores the code under "code" in the preferences and shows it on the home
        // page.
        waitFor(() -> screen().contains("PAIRING CODE: " + prefs.getString("code", "?") + "\n"));
        String code = prefs.getString("code", "");
        // Six digits matches TvServer's %06d format, and the server must have issued this code.
        assertTrue(code.matches("\\d{6}") && server.codes.containsValue(code));
        // TvServer merges the entry keyed by this box's code into its config, assigning the villa.
        edit("{\"villas\":{\"" + code + "\":{\"villa\":\"Villa Kembang\"}}}");
        refresh();
        assertTrue(screen().contains("ULUWATU  /  BALI   •   Villa Kembang\n"));
    }

    @Test public void refreshSavesRedrawsAndSurvivesFailures() throws Exception {
        serve("{\"villa\":\"Villa Kembang\",\"guest\":\"Ms Sari\",\"welcome_until\":" + (now + 3600) + ",\"channels\":[" + channel("Ocean", "", "", "") + "]}");
        MainActivity a = start("{}");
        waitFor(() -> screen().contains("Villa Kembang\n"));
        JSONObject saved = new JSONObject(prefs.getString("config", ""));
        // The guest and welcome_until are stripped before the config is saved.
        assertTrue(saved.has("channels") && !saved.has("guest") && !saved.has("welcome_until"));
        // A changed channel list rebuilds the open channel page.
        press("Live TV");
        edit("{\"villa\":\"Villa Kembang\",\"channels\":[" + channel("Sunset", "", "", "") + "]}");
        refresh();
        assertTrue(screen().contains("Sunset"));
        // A restarted server has forgotten the token: 401 drops it, and the next cycle enrolls again.
        a.onBackPressed();
        int port = server.port();
        // Same port, but a new TvServer has an empty codes map, so the old token now gets 401.
        server.stop(); server = new TvServer(port, served);
        refresh();
        assertFalse(prefs.contains("token") || prefs.contains("code"));
        assertTrue(screen().contains("Villa Kembang   |   Offline"));
        // This cycle has no token, so it enrolls again and the new code is known to the server.
        refresh();
        assertTrue(server.codes.containsValue(prefs.getString("code", "")));
        assertFalse(screen().contains("Offline"));
        // A server that is down shows Offline and keeps the last config.
        server.stop();
        refresh();
        assertTrue(screen().contains("Villa Kembang   |   Offline"));
    }

    @Test public void headerShowsGuestAndWeatherOnlyWhileCurrent() throws Exception {
        serve("{\"guest\":\"Ms Sari\",\"welcome_until\":" + (now + 3600) + ",\"weather\":{\"temperature\":29,\"description\":\"Sunny\"}}");
        MainActivity a = start("{}");
        waitFor(() -> screen().contains("Welcome, Ms Sari"));
        assertTrue(screen().contains("WITA\n29°C  ·  Sunny  |  BMKG forecast"));
        // Over 90 s since the last good refresh, the next tick hides the guest.
        a.lastSuccess -= 91;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(screen().contains("Welcome to AURELIA"));
        // welcome_until one second in the past has expired, and weather without a temperature is
        // not shown.
        edit("{\"guest\":\"Ms Sari\",\"welcome_until\":" + (now - 1) + ",\"weather\":{\"description\":\"Sunny\"}}");
        refresh();
        assertTrue(screen().contains("Welcome to AURELIA") && !screen().contains("Sunny"));
        // An updated time 3601 s old is stale, so the weather is hidden.
        edit("{\"weather\":{\"temperature\":29,\"description\":\"Sunny\",\"updated\":" + (now - 3601) + "}}");
        refresh();
        assertFalse(screen().contains("Sunny"));
    }

    @Test public void artworkIsFetchedCachedAndPruned() throws Exception {
        serve("{}");
        String poster = url("/images/poster.png"), backdrop = url("/images/backdrop.png");
        // The http form of the poster URL, to check it is refused.
        MainActivity a = start("{\"poster\":\"" + poster.replace("https:", "http:") + "\"}");
        File artwork = new File(a.getCacheDir(), "artwork");
        refresh();
        assertFalse("a non-https URL is never fetched", artwork.exists());
        // Above 45 files, the oldest are pruned to 40.
        artwork.mkdirs();
        // Fifty files with modification times 0 to 49 s, so old0 is the oldest.
        for (int i = 0; i < 50; i++) assertTrue(new File(artwork, "old" + i).createNewFile() && new File(artwork, "old" + i).setLastModified(1000L * i));
        edit("{\"poster\":\"" + poster + "\"}");
        refresh();
        waitFor(() -> screen().contains("[image " + poster + "]"));
        // 50 old files plus the poster make 51, over 45; pruning to 40 removes the 11 oldest, old0
        // to old10, keeping old11 to old49 and the poster.
        assertEquals(40, artwork.list().length);
        assertFalse(new File(artwork, "old10").exists());
        assertTrue(new File(artwork, "old11").exists());
        edit("{\"poster\":\"" + poster + "\",\"background\":\"" + backdrop + "\"}");
        refresh();
        waitFor(() -> screen().contains("[image " + backdrop + "]"));
        // With the server down, the memory cache serves at once, then the disk copy.
        server.stop();
        press("Events");
        assertTrue(screen().contains("[image " + poster + "]"));
        // Empties the memory cache so the next draw must read the disk copies.
        a.cache.evictAll();
        press("Back to AURELIA");
        waitFor(() -> screen().contains("[image " + poster + "]") && screen().contains("[image " + backdrop + "]"));
    }
}
