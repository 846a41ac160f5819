package life.vanara.tv;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The start: a TV box on Robolectric, the app's host here, against the server stand-in. It prints
 * the screen whenever it changes and reads the remote from standard input, one key a line.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class TvBox {
    static final List<String> ARROWS = List.of("up", "down", "left", "right");
    static final int[] DIRECTIONS = {View.FOCUS_UP, View.FOCUS_DOWN, View.FOCUS_LEFT, View.FOCUS_RIGHT};

    @Test public void run() throws Exception {
        int port = Integer.getInteger("port", 8443);
        TvServer server = new TvServer(port, new File(System.getProperty("config", "stubs/config.json")));
        RuntimeEnvironment.getApplication().getSharedPreferences("tv", 0).edit()
            .putString("server", "https://localhost:" + port).commit();
        ActivityController<MainActivity> box = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity app = box.get();
        // Lines typed at the terminal queue up here while the main looper runs.
        BlockingQueue<String> keys = new LinkedBlockingQueue<>();
        Thread remote = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) keys.add(line.trim());
            } catch (Exception ignored) {}
            keys.add("quit");
        });
        remote.setDaemon(true); remote.start();
        String shown = "";
        long then = System.currentTimeMillis();
        for (String key; !"quit".equals(key = keys.poll(100, TimeUnit.MILLISECONDS)); ) {
            if (key != null && !key.isEmpty()) press(app, key);
            // The app's clock follows the real one, so the clock ticks and refresh runs every 30 s.
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - then)); then = now;
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) System.out.println("[started " + i + "]");
            String screen = screen(app);
            if (!screen.equals(shown)) System.out.println("-----\n" + (shown = screen));
        }
        box.pause().stop().destroy(); server.stop();
    }

    /** The visible texts in order, "> " before those of the focused view, and loaded images and playing video. */
    static String screen(MainActivity app) {
        StringBuilder out = new StringBuilder();
        describe(app.getWindow().getDecorView(), app.getWindow().getDecorView().findFocus(), "", out);
        return out.toString();
    }
    static void describe(View v, View focus, String mark, StringBuilder out) {
        if (!v.isShown()) return;
        if (v == focus) mark = "> ";
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.append(mark).append(((TextView) v).getText()).append('\n');
        if (v instanceof ImageView && v.getTag() instanceof String && ((ImageView) v).getDrawable() instanceof BitmapDrawable) {
            // A fetched image is decoded from bytes; the bundled placeholders come from resources.
            Bitmap shown = ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
            if (shown != null && shadowOf(shown).getCreatedFromBytes() != null) out.append("[image ").append(v.getTag()).append("]\n");
        }
        if (v instanceof VideoView && ((VideoView) v).isPlaying()) out.append("[video ").append(shadowOf((VideoView) v).getVideoURIString()).append("]\n");
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) describe(((ViewGroup) v).getChildAt(i), focus, mark, out);
    }

    /** One key of the remote: an arrow moves the focus, ok clicks it, back is Back, other text clicks what shows it. */
    static void press(MainActivity app, String key) {
        View focus = app.getWindow().getDecorView().findFocus();
        if (ARROWS.contains(key)) {
            View next = focus == null ? null : focus.focusSearch(DIRECTIONS[ARROWS.indexOf(key)]);
            if (next != null) next.requestFocus();
        } else if (key.equals("ok")) { if (focus != null) focus.performClick(); }
        else if (key.equals("back")) app.onBackPressed();
        else {
            View v = find(app.getWindow().getDecorView(), key);
            while (v != null && !v.isClickable()) v = v.getParent() instanceof View ? (View) v.getParent() : null;
            if (v != null) v.performClick();
            else System.out.println("[nothing shows " + key + "]");
        }
    }
    static View find(View v, String text) {
        if (!v.isShown()) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().equalsIgnoreCase(text)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
