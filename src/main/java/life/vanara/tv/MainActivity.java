/*
 * Runs a full-screen TV launcher that builds every screen in code and keeps a JSON config in step
 * with a server. The refresh runnable polls every 30 seconds on one network thread. It enrolls the
 * device once to get a token and pairing code, then fetches the device config and passes it to the
 * UI thread, which swaps config and redraws the parts of the home or channel screen that changed.
 * Each screen builder (home, info, channels, settings) calls screen() first to reset the frame,
 * the root column and the page flags that refresh and updateHeader read. Artwork goes through
 * load(), which tries a memory LRU, then a disk cache named by a URL hash, then the network. It
 * decodes on a two-thread pool and applies a bitmap only if the view still wants that URL.
 */
package life.vanara.tv;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * ARGB colours with full alpha, used for accents, body text and the screen background.
     */
    final int GOLD = 0xffdfc79c, WHITE = 0xfff8f6f0, DARK = 0xff101816;
    /**
     * Default server root; request() uses the "server" preference instead when it is set.
     */
    final String BASE = "https://tv.aurelia.example";
    /**
     * Created during construction on the main thread, so tick, refresh and every postDelayed run
     * on the UI thread.
     */
    final Handler handler = new Handler();
    /**
     * One network thread keeps requests in order, and only one refresh runs at a time; two image
     * threads let artwork downloads overlap.
     */
    final ExecutorService net = Executors.newSingleThreadExecutor(), images = Executors.newFixedThreadPool(2);
    SharedPreferences prefs;
    VideoView video;
    TextView title, clock, status;
    ImageView backdrop;
    FrameLayout frame, promoTile;
    LinearLayout root;
    /**
     * Volatile because the network thread reads it (as old) while the UI thread replaces it.
     */
    volatile JSONObject config = new JSONObject();
    /**
     * busy is set when a poll starts and cleared on the UI thread once its result is applied.
     * homeVisible gates every header and promo update.
     */
    volatile boolean connected = false, busy = false, playing = false, homeVisible = false;
    /**
     * Epoch seconds of the last successful device fetch. updateHeader shows the guest name only
     * within 90 seconds of it.
     */
    long lastSuccess = 0;
    /**
     * Pixels per layout unit, with layouts designed for a 540-unit-tall screen.
     */
    float scale = 1f;
    /**
     * Marks an HTTP 401 so refresh can drop its stored token instead of treating it as a plain
     * network failure.
     */
    static class AuthException extends IOException {}
    // In-memory bitmap cache, bounded by total byte count.
    LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(24 * 1024 * 1024) {
        // Measuring entries in bytes makes the 24 MiB limit a byte budget. A 1920x1080 ARGB_8888
        // bitmap is 8,294,400 bytes, so three fit (24,883,200 of 25,165,824).
        @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
    };
    /**
     * currentBg is the backdrop URL last requested; screen() resets it so the next
     * updateBackground reloads onto the new view.
     */
    String currentBg = "", currentPage = "";

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        // On a 1080-pixel-tall display this gives 2, so dp(35) is 70 px; the .65 floor stops
        // layouts shrinking below about 351 pixels of height.
        scale = Math.max(.65f, getResources().getDisplayMetrics().heightPixels / 540f);
        prefs = getSharedPreferences("tv", MODE_PRIVATE);
        // Restores the last fetched config so the first screen has data before any network reply.
        // A guest name is dropped on load, and a corrupt value leaves the empty object.
        try { config = new JSONObject(prefs.getString("config", "{}")); config.remove("guest"); } catch (Exception ignored) {}
        // home() must run before the first refresh so its header views exist; the posted runnables
        // start only after onCreate returns.
        home();
        handler.post(refresh);
        handler.post(tick);
    }
    /**
     * Callers pass -1 and -2 layout constants around this, because scaling them would break their
     * meaning.
     */
    int dp(float v) { return Math.round(v * scale); }
    long now() { return System.currentTimeMillis()/1000; }

    /**
     * Reschedules itself every second so the clock advances; updateHeader does nothing off the
     * home screen.
     */
    Runnable tick = new Runnable() { public void run() { updateHeader(); handler.postDelayed(this, 1000); }};
    Runnable refresh = new Runnable() { public void run() {
        // Skips this poll while an earlier one is still in flight, but the repost at the end still
        // happens.
        if (!busy) {
            busy = true;
            net.submit(() -> {
                try {
                    // An empty token means the device has never enrolled, or its token was
                    // rejected on the previous poll.
                    String token = prefs.getString("token", "");
                    if (token.isEmpty()) {
                        JSONObject e = request("/api/enroll", new JSONObject());
                        // The pairing code is stored with the token so footer() can show it until
                        // the server assigns a villa.
                        prefs.edit().putString("token", e.getString("token"))
                            .putString("code", e.getString("code")).apply();
                        token = e.getString("token");
                    }
                    JSONObject next;
                    try { next = request("/api/device", new JSONObject().put("token", token)); }
                    catch (AuthException ae) {
                        // A 401 drops the token and code so the next poll enrolls afresh;
                        // rethrowing reaches the outer catch, which marks the device offline.
                        prefs.edit().remove("token").remove("code").apply();
                        throw ae;
                    }
                    // Snapshot of the current config, taken before the swap, for the change checks
                    // on the UI thread.
                    JSONObject old = config;
                    // A copy via JSON text, so removing keys from it leaves next, which the UI
                    // uses, untouched. The guest name and its expiry are never written to storage.
                    JSONObject persisted = new JSONObject(next.toString());
                    persisted.remove("guest"); persisted.remove("welcome_until");
                    prefs.edit().putString("config", persisted.toString()).apply();
                    // Views and connection state change only on the UI thread.
                    runOnUiThread(() -> {
                        config = next;
                        connected = true;
                        lastSuccess = now();
                        if (homeVisible) {
                            updateHeader(); updateBackground();
                            // The promo artwork reloads only when the poster URL or promotion text
                            // changed, so a poll does not flicker the tile.
                            if (!Objects.equals(old.optString("poster"), next.optString("poster"))
                                || !Objects.equals(old.optString("promotion"), next.optString("promotion")))
                                updatePromo();
                        } else if ("channels".equals(currentPage)
                                && !Objects.equals(old.optString("channels"), next.optString("channels"))) {
                            // The channel screen is rebuilt only when the channels array's JSON
                            // text differs, which also moves focus back to its first tile.
                            channels();
                        }
                        // Cleared after the new config is in place, so the next poll cannot start
                        // before this result is applied.
                        busy = false;
                    });
                } catch (Exception e) {
                    // Any failure ends here, including enrollment errors, timeouts and a reply
                    // missing an expected key.
                    runOnUiThread(() -> { connected = false; updateHeader(); busy = false; });
                }
            });
        }
        // Polling continues every 30 seconds whether or not a request was started.
        handler.postDelayed(this, 30000);
    }};

    /**
     * POSTs a JSON body with 6 s connect and read timeouts. A 401 becomes AuthException so callers
     * can tell it from other I/O errors. Bodies over 1,000,000 bytes are rejected. The server's
     * address is the "server" setting, BASE by default.
     */
    JSONObject request(String path, JSONObject body) throws Exception {
        // The server setting and path are joined as plain text, so the setting must not end with a
        // slash.
        HttpURLConnection c = (HttpURLConnection) new URL(prefs.getString("server", BASE) + path).openConnection();
        c.setConnectTimeout(6000); c.setReadTimeout(6000); c.setRequestMethod("POST");
        c.setDoOutput(true); c.setRequestProperty("Content-Type", "application/json");
        try {
            try (OutputStream o = c.getOutputStream()) { o.write(body.toString().getBytes("UTF-8")); }
            // Checked before getInputStream, because HttpURLConnection throws from that call for
            // error statuses and the 401 would then be a plain IOException.
            if (c.getResponseCode() == 401) throw new AuthException();
            try (InputStream i = c.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096]; int count;
                while ((count = i.read(buffer)) != -1) {
                    // The limit is tested before writing, so the buffer never holds more than
                    // 1,000,000 bytes.
                    if (out.size() + count > 1_000_000) throw new IOException("Response too large");
                    out.write(buffer, 0, count);
                }
                return new JSONObject(out.toString("UTF-8"));
            }
        }
        finally { c.disconnect(); }
    }
    /**
     * Text size is set in pixels through dp, so it follows the screen scale rather than the system
     * font size.
     */
    TextView label(String s, int size, int color) {
        TextView t = new TextView(this); t.setText(s); t.setTextColor(color);
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(size));
        t.setIncludeFontPadding(false); t.setGravity(Gravity.CENTER_VERTICAL); return t;
    }
    GradientDrawable roundedBackground(int fill, int stroke) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill); d.setCornerRadius(dp(9)); d.setStroke(dp(2), stroke); return d;
    }
    LinearLayout.LayoutParams linearParams(int w, int h) {
        // Negative sizes pass through unscaled as layout constants: -1 fills the parent and -2
        // wraps content. linearParams(205, 55) at scale 2 is 410 by 110 px.
        return new LinearLayout.LayoutParams(w >= 0 ? dp(w) : w, h >= 0 ? dp(h) : h);
    }
    FrameLayout.LayoutParams frameParams(int w, int h, int gravity) {
        return new FrameLayout.LayoutParams(w >= 0 ? dp(w) : w, h >= 0 ? dp(h) : h, gravity);
    }
    /**
     * A 1-unit-wide Space that adds only vertical spacing to a vertical column.
     */
    void gap(LinearLayout parent, int height) { parent.addView(new Space(this), linearParams(1, height)); }
    /**
     * A fallback of 0 leaves the view empty until load() supplies a bitmap.
     */
    ImageView photo(int fallback) {
        ImageView v = new ImageView(this); v.setScaleType(ImageView.ScaleType.CENTER_CROP);
        if (fallback != 0) v.setImageResource(fallback); return v;
    }
    void load(ImageView view, String url) {
        // The tag is set before any early return, so an older download still running for this view
        // no longer matches and will not overwrite it.
        view.setTag(url);
        // Only https URLs load; anything else leaves whatever image the view already shows.
        if (url == null || !url.startsWith("https://")) return;
        Bitmap cached = cache.get(url);
        if (cached != null) { view.setImageBitmap(cached); return; }
        images.submit(() -> {
            try {
                File cacheDir = new File(getCacheDir(), "artwork");
                cacheDir.mkdirs();
                // The file name is the URL-safe Base64 of the URL's SHA-256, so any URL maps to a
                // fixed 44-character name.
                String key = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(url.getBytes("UTF-8")), Base64.URL_SAFE | Base64.NO_WRAP);
                File file = new File(cacheDir, key);
                byte[] bytes = null;
                // A disk copy counts only if it is under 6,000,000 bytes and younger than six
                // hours (21,600,000 ms) from when it was written.
                if (file.isFile() && file.length() < 6_000_000 && System.currentTimeMillis() - file.lastModified() < 21_600_000)
                    try (FileInputStream input = new FileInputStream(file)) { bytes = readImage(input); }
                if (bytes == null) {
                    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                    // Redirects are not followed, so a 3xx reply falls to the non-200 check and
                    // the load stops.
                    c.setConnectTimeout(5000); c.setReadTimeout(6000); c.setInstanceFollowRedirects(false);
                    try {
                        // Returning here still runs the finally block, so the connection is always
                        // closed.
                        if (c.getResponseCode() != 200) return;
                        try (InputStream input = c.getInputStream()) { bytes = readImage(input); }
                    } finally { c.disconnect(); }
                    try (FileOutputStream output = new FileOutputStream(file)) { output.write(bytes); }
                    File[] files = cacheDir.listFiles();
                    // Once there are more than 45 files, the oldest by write time are deleted down
                    // to 40; with 46 files the 6 oldest go.
                    if (files != null && files.length > 45) {
                        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
                        for (int i = 0; i < files.length - 40; i++) files[i].delete();
                    }
                }
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                // A zero size means the bytes could not be decoded as an image.
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return;
                bounds.inJustDecodeBounds = false;
                // The division is truncating. A 3840x2160 image samples at 2, and a 3000x1500 one
                // at 1 because 3000/1920 rounds down.
                bounds.inSampleSize = Math.max(1, Math.max(bounds.outWidth / 1920, bounds.outHeight / 1080));
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                if (bitmap == null) return;
                cache.put(url, bitmap);
                // The tag check drops the bitmap if the view has since been pointed at another
                // URL.
                runOnUiThread(() -> { if (url.equals(view.getTag())) view.setImageBitmap(bitmap); });
            } catch (Exception ignored) {}
        });
    }
    byte[] readImage(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192]; int count;
        while ((count = input.read(buffer)) != -1) {
            // The same 6,000,000-byte cap as the disk check, tested before each write.
            if (output.size() + count > 6_000_000) throw new IOException("Image too large");
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }

    void screen(String page, boolean withBackdrop) {
        homeVisible = page.equals("home"); currentPage = page;
        // Clearing these makes updateHeader skip views from the old screen; only home() assigns
        // them again.
        title = clock = status = null;
        frame = new FrameLayout(this); frame.setBackgroundColor(DARK);
        backdrop = photo(R.drawable.background);
        if (withBackdrop) {
            frame.addView(backdrop, frameParams(-1, -1, Gravity.FILL));
            View veil = new View(this);
            // A diagonal semi-transparent gradient over the backdrop keeps text readable on bright
            // artwork.
            veil.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xdb0d1513, 0x80101512, 0xe9121a17}));
            frame.addView(veil, frameParams(-1, -1, Gravity.FILL));
        }
        root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(35), dp(22), dp(35), dp(18));
        frame.addView(root, frameParams(-1, -1, Gravity.FILL));
        setContentView(frame);
        // Forces updateBackground to load onto the new backdrop view even if the URL is unchanged.
        currentBg = "";
    }
    String footer() {
        // Until a villa is assigned, the pairing code shows, or "Connecting..." before enrollment
        // has stored one; "Offline" is appended while the last poll failed.
        String villa = config.optString("villa", "");
        return (villa.isEmpty() ? "PAIRING CODE: " + prefs.getString("code", "Connecting...")
            : "ULUWATU  /  BALI   •   " + villa) + (connected ? "" : "   |   Offline");
    }
    void updateHeader() {
        if (!homeVisible) return;
        // The guest name shows only before welcome_until and while the last success is under 90
        // seconds old, about three missed 30-second polls. After a restart it returns only from a
        // fresh fetch.
        String guest = now() < config.optLong("welcome_until") && now() - lastSuccess < 90
            ? config.optString("guest", "") : "";
        if (title != null) title.setText(guest.isEmpty() ? "Welcome to AURELIA" : "Welcome, " + guest);
        if (clock != null) {
            SimpleDateFormat f = new SimpleDateFormat("HH:mm  •  EEE, d MMM", Locale.ENGLISH);
            // A fixed zone, so the shown time does not depend on the device's time zone setting.
            f.setTimeZone(TimeZone.getTimeZone("Asia/Makassar"));
            JSONObject w = config.optJSONObject("weather");
            // Weather is added only if it was updated within the last hour and has a temperature.
            // A value of 28 shows as "28°C" followed by its description.
            String weather = w != null && now() - w.optLong("updated") < 3600 && w.has("temperature")
                ? "\n" + w.optInt("temperature") + "°C  ·  " + w.optString("description") + "  |  BMKG forecast" : "";
            clock.setText(f.format(new Date()) + "  WITA" + weather);
        }
        if (status != null) status.setText(footer());
    }
    void updateBackground() {
        String bg = config.optString("background", "");
        // The placeholder is set first, so a failed or non-https load does not leave the previous
        // background showing.
        if (!bg.equals(currentBg)) { currentBg = bg; backdrop.setImageResource(R.drawable.background); load(backdrop, bg); }
    }
    FrameLayout tile(String name, String subtitle, int fallback, String glyph, Runnable action) {
        FrameLayout tile = new FrameLayout(this);
        tile.setFocusable(true); tile.setClickable(true);
        tile.setBackground(roundedBackground(0xe6283530, 0x806e766d)); tile.setClipToOutline(true);
        View art;
        // With a fallback image, child 0 is that photo under a darkening gradient. Otherwise a
        // centred glyph sits above a 34-unit strip kept free for the title.
        if (fallback != 0) {
            tile.addView(photo(fallback), frameParams(-1, -1, Gravity.FILL));
            art = new View(this);
            art.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x22000000, 0xd7101815}));
        } else {
            TextView symbol = label(glyph, 34, GOLD); symbol.setGravity(Gravity.CENTER);
            art = symbol;
        }
        FrameLayout.LayoutParams artParams = frameParams(-1, -1, Gravity.FILL);
        if (fallback == 0) artParams.bottomMargin = dp(34);
        tile.addView(art, artParams);
        LinearLayout info = new LinearLayout(this); info.setOrientation(LinearLayout.VERTICAL);
        info.setPadding(dp(13), 0, dp(10), dp(12));
        // Titles are one line with an ellipsis, so long channel names keep every tile the same
        // height.
        TextView titleLabel = label(name, 19, WHITE); titleLabel.setMaxLines(1);
        titleLabel.setEllipsize(TextUtils.TruncateAt.END); info.addView(titleLabel);
        if (!subtitle.isEmpty()) info.addView(label(subtitle, 11, 0xffd5d9d0));
        tile.addView(info, frameParams(-1, -2, Gravity.BOTTOM));
        // The ring is added last so it draws above any artwork. Callers that add images insert
        // them at lower indexes to keep it on top.
        View ring = new View(this); ring.setBackground(roundedBackground(0, 0x806e766d));
        tile.addView(ring, frameParams(-1, -1, Gravity.FILL));
        tile.setOnFocusChangeListener((v, hasFocus) -> {
            // Focus turns the outline gold, tints the fill and raises the tile by 5 units.
            ring.setBackground(roundedBackground(hasFocus ? 0x10dfc79c : 0, hasFocus ? GOLD : 0x806e766d));
            v.setElevation(hasFocus ? dp(5) : 0);
        });
        tile.setOnClickListener(v -> action.run());
        return tile;
    }
    void addRow(FrameLayout... items) {
        LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < items.length; i++) {
            // Zero width with weight 1 gives every tile an equal share of the row.
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -1, 1);
            p.setMargins(0, 0, i == items.length - 1 ? 0 : dp(11), 0);
            row.addView(items[i], p);
        }
        // Each row takes weight 1 of the column's spare height, so the two home rows split it
        // evenly.
        root.addView(row, new LinearLayout.LayoutParams(-1, 0, 1));
    }

    void home() {
        // Coming home always stops playback so the stream does not keep running behind the home
        // screen.
        if (video != null) { video.stopPlayback(); video = null; }
        playing = false; screen("home", true);
        LinearLayout top = new LinearLayout(this); top.setOrientation(LinearLayout.HORIZONTAL);
        ImageView logo = new ImageView(this); logo.setImageResource(R.drawable.brand);
        logo.setScaleType(ImageView.ScaleType.FIT_START);
        top.addView(logo, linearParams(205, 55));
        top.addView(new Space(this), new LinearLayout.LayoutParams(0, 1, 1));
        clock = label("", 15, WHITE); clock.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        top.addView(clock, linearParams(-2, 55));
        root.addView(top, linearParams(-1, 55));
        gap(root, 15);
        title = label("Welcome to AURELIA", 35, GOLD); title.setTypeface(Typeface.SERIF);
        title.setSingleLine(true); title.setEllipsize(TextUtils.TruncateAt.END);
        root.addView(title, linearParams(-1, 43));
        root.addView(label("Your private sanctuary above the Indian Ocean.", 17, WHITE), linearParams(-1, 25));
        gap(root, 18);
        FrameLayout tv = tile("Live TV", "Explore television channels", 0, "TV", this::channels),
                nf = tile("Netflix", "Entertainment", 0, "N", () -> launch("com.netflix.ninja")),
                yt = tile("YouTube", "Discover more", 0, "▶", () -> launch("com.google.android.youtube.tv")),
                dining = tile("Dining", "Saffron · in-villa dining", R.drawable.dining, "", () -> info("In-villa dining", "Discover Saffron. Please contact reception for our current menu and in-villa dining.", R.drawable.dining, ""));
        addRow(tv, nf, yt, dining);
        gap(root, 11);
        // Kept in a field so updatePromo can swap its photo when the config's poster changes.
        promoTile = tile("Events", "What's on at AURELIA", R.drawable.experience, "", this::promotion);
        FrameLayout spa = tile("Spa & Wellness", "Restore & renew", R.drawable.spa, "", () -> info("Spa & Wellness", "Contact reception for spa, yoga and Pilates reservations.", R.drawable.spa, "")),
                experiences = tile("Experiences", "Discover Uluwatu", R.drawable.villa, "", () -> info("Experiences", "Discover AURELIA and the beauty of Uluwatu with our concierge.", R.drawable.villa, "")),
                contact = tile("Concierge", "At your service", 0, "V", () -> info("Concierge", "Please contact villa reception for assistance.", 0, ""));
        addRow(spa, experiences, promoTile, contact);
        gap(root, 12);
        LinearLayout footer = new LinearLayout(this); status = label(footer(), 13, GOLD);
        footer.addView(status, new LinearLayout.LayoutParams(0, dp(26), 1));
        Button settingsButton = button("Device setup", this::settings);
        settingsButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(12));
        footer.addView(settingsButton, linearParams(120, 26));
        root.addView(footer, linearParams(-1, 28));
        // These run after every view exists. Focus starts on the first tile so the remote has a
        // target.
        updateHeader(); updateBackground(); updatePromo(); tv.requestFocus();
    }
    void updatePromo() {
        if (promoTile == null || !homeVisible) return;
        // Child 0 is an ImageView here only because this tile was built with a nonzero fallback.
        ImageView view = (ImageView) promoTile.getChildAt(0);
        view.setImageResource(R.drawable.experience);
        load(view, config.optString("poster", ""));
    }
    void promotion() {
        // An empty promotion falls back to generic text, and the info screen shows the config's
        // poster if there is one.
        String promotion = config.optString("promotion", "");
        info("What's on at AURELIA", promotion.isEmpty() ? "Discover our latest resort experiences." : promotion, R.drawable.experience, config.optString("poster", ""));
    }
    Button button(String text, Runnable action) {
        Button b = new Button(this); b.setText(text); b.setAllCaps(false); b.setTextColor(WHITE);
        // Minimum heights are zeroed so the small heights set by callers are not overridden.
        b.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(16)); b.setMinHeight(0); b.setMinimumHeight(0);
        b.setPadding(dp(10), 0, dp(10), 0); b.setFocusable(true);
        b.setBackground(roundedBackground(0xff263530, 0xff59675b));
        b.setOnFocusChangeListener((v, f) -> b.setBackground(roundedBackground(f ? 0xff594a32 : 0xff263530, f ? GOLD : 0xff59675b)));
        b.setOnClickListener(v -> action.run());
        return b;
    }
    void info(String heading, String body, int fallback, String image) {
        screen("info", true);
        TextView h = label(heading, 34, GOLD); h.setTypeface(Typeface.SERIF);
        root.addView(h, linearParams(-1, 50)); gap(root, 10);
        LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL);
        // The image column appears only when there is a placeholder or a URL; an empty URL just
        // sets the tag and loads nothing.
        if (fallback != 0 || !image.isEmpty()) { ImageView v = photo(fallback); v.setScaleType(ImageView.ScaleType.FIT_CENTER); row.addView(v, new LinearLayout.LayoutParams(0, -1, 1.15f)); load(v, image); }
        ScrollView sv = new ScrollView(this); TextView text = label(body, 23, WHITE); text.setGravity(Gravity.TOP);
        text.setPadding(dp(18), dp(15), dp(10), dp(10)); sv.addView(text);
        row.addView(sv, new LinearLayout.LayoutParams(0, -1, 1)); root.addView(row, new LinearLayout.LayoutParams(-1, 0, 1));
        // Focusing Back gives the remote a target, since the text is not focusable.
        gap(root, 12); Button back = button("Back to AURELIA", this::home); root.addView(back, linearParams(190, 44)); back.requestFocus();
    }
    void launch(String pkg) {
        // The TV launch intent is tried first, then the ordinary launcher intent for the same
        // package.
        Intent i = getPackageManager().getLeanbackLaunchIntentForPackage(pkg);
        if (i == null) i = getPackageManager().getLaunchIntentForPackage(pkg);
        if (i != null) startActivity(i);
        else info("Entertainment", "This application is not installed on the box.", 0, "");
    }
    void settings() {
        screen("settings", false);
        root.addView(label("Device setup", 30, GOLD), linearParams(-1, 55));
        root.addView(label(footer() + "\nAURELIA TV 0.2.0", 20, WHITE), linearParams(-1, 60));
        gap(root, 18);
        Button homeSettings = button("Android home app settings", () -> {
            // Some devices have no handler for this intent; startActivity then throws, and an
            // explanation screen shows instead.
            try { startActivity(new Intent(Settings.ACTION_HOME_SETTINGS)); }
            catch (Exception e) { info("Home settings", "Launcher selection is not exposed by this firmware.", 0, ""); }
        });
        root.addView(homeSettings, linearParams(320, 48)); gap(root, 12);
        root.addView(button("Back", this::home), linearParams(160, 44)); homeSettings.requestFocus();
    }
    void channels() {
        screen("channels", true);
        root.addView(label("Live television", 34, GOLD), linearParams(-1, 50));
        root.addView(label("Select a channel using your remote", 16, WHITE), linearParams(-1, 25)); gap(root, 10);
        ScrollView sv = new ScrollView(this); LinearLayout grid = new LinearLayout(this); grid.setOrientation(LinearLayout.VERTICAL);
        sv.addView(grid); root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));
        // Channels come four to a row. Six channels make two rows, the second with two tiles and
        // two empty Spaces, so tiles keep the same width.
        JSONArray c = config.optJSONArray("channels"); FrameLayout first = null;
        if (c == null || c.length() == 0) grid.addView(label("No licensed channels configured yet.", 20, WHITE), linearParams(-1, 80));
        else for (int i = 0; i < c.length(); i += 4) {
            LinearLayout r = new LinearLayout(this); r.setOrientation(LinearLayout.HORIZONTAL);
            for (int j = 0; j < 4; j++) {
                JSONObject item = c.optJSONObject(i + j);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -1, 1);
                lp.setMargins(0, 0, dp(10), 0);
                if (item == null) r.addView(new Space(this), lp);
                else {
                    String name = item.optString("name"), category = item.optString("category", "General");
                    FrameLayout tile = tile(name, category, 0, "TV", () -> play(item.optString("url")));
                    if (!item.optString("preview").isEmpty() || !item.optString("logo").isEmpty()) {
                        ImageView preview = photo(0);
                        // A preview fills the tile cropped. A logo alone is shown whole, and with
                        // both the logo becomes a small top-right badge.
                        preview.setScaleType(item.optString("preview").isEmpty() ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);
                        FrameLayout.LayoutParams previewParams = frameParams(-1, -1, Gravity.FILL);
                        // Inserting at index 1, and the badge at 2, keeps the title text and focus
                        // ring drawn above the artwork.
                        previewParams.bottomMargin = dp(40); tile.addView(preview, 1, previewParams);
                        load(preview, item.optString("preview").isEmpty() ? item.optString("logo") : item.optString("preview"));
                        if (!item.optString("logo").isEmpty() && !item.optString("preview").isEmpty()) {
                            ImageView logo = photo(0); logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            FrameLayout.LayoutParams logoParams = frameParams(66, 38, Gravity.TOP | Gravity.RIGHT);
                            logoParams.setMargins(0, dp(6), dp(6), 0); tile.addView(logo, 2, logoParams); load(logo, item.optString("logo"));
                        }
                    }
                    r.addView(tile, lp); if (first == null) first = tile;
                }
            }
            LinearLayout.LayoutParams rp = linearParams(-1, 135); rp.bottomMargin = dp(12); grid.addView(r, rp);
        }
        gap(root, 8); Button back = button("Back", this::home); root.addView(back, linearParams(160, 42));
        // Focus goes to the first channel, or to Back when none are configured.
        if (first != null) first.requestFocus(); else back.requestFocus();
    }
    void play(String url) {
        // Only https streams play; anything else shows an error screen instead.
        if (!url.startsWith("https://")) { info("Live TV", "Invalid stream URL", 0, ""); return; }
        // homeVisible goes false so poll results and the clock tick stop updating the now-detached
        // home views.
        homeVisible = false; currentPage = "play"; playing = true;
        video = new VideoView(this);
        FrameLayout f = new FrameLayout(this); f.setBackgroundColor(Color.BLACK);
        f.addView(video, frameParams(-1, -1, Gravity.CENTER));
        setContentView(f); video.setVideoURI(Uri.parse(url));
        MediaController c = new MediaController(this); c.setAnchorView(video); video.setMediaController(c);
        // Returning true marks the error handled, and the info screen replaces the video.
        video.setOnErrorListener((player, what, extra) -> {
            playing = false;
            info("Live TV", "Stream unavailable. Press Back to return.", 0, ""); return true;
        });
        video.requestFocus(); video.start();
    }
    /**
     * Back from playback stops the stream and returns to the channel list; from any other screen
     * it goes home.
     */
    @Override public void onBackPressed() { if ("play".equals(currentPage)) { if(video!=null){video.stopPlayback();video=null;} playing=false; channels(); } else home(); }
    /**
     * Fullscreen flags are set again because the system can clear them while the app is away; the
     * header is refreshed for the elapsed time.
     */
    @Override protected void onResume() { super.onResume(); getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION); updateHeader(); }
    /**
     * Removing all callbacks stops the tick and refresh loops, and shutdownNow interrupts any
     * network or image work in flight.
     */
    @Override protected void onDestroy() { handler.removeCallbacksAndMessages(null); if(video!=null) video.stopPlayback(); net.shutdownNow(); images.shutdownNow(); super.onDestroy(); }
}
