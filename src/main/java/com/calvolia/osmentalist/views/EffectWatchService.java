/*
 * runs as a foreground service that holds a long poll open to the configured server for the next
 * word of one session, and delivers each new word through the secret outputs turned on for the
 * current effect, then mirrors it with ThoughtWireLink.show. an activity starts it with
 * background(), passing the effect, name, session, optional page and its own class, and stops it
 * with foreground(). a single worker thread loops: it reads the last claimed id from the static
 * per-session map, asks for words since that id, and passes a WORD reply through claim() so each
 * word id is acted on at most once. the static output helpers and squareTarget are package-visible
 * so the remote screens can produce the same signals.
 */
package com.calvolia.osmentalist.views;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.calvolia.osmentalist.OsMentalist;
import com.calvolia.osmentalist.models.MagicSquare;
import com.calvolia.osmentalist.peek.PeekManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class EffectWatchService extends Service {
    private static final String TAG = "GCSDEBUG";
    /**
     * deliver() switches on these keys; any other value, or null, makes a reply claimed but
     * delivered nowhere.
     */
    public static final String FX_SQUARE = "square", FX_BOOK = "book", FX_DECK = "deck", FX_CALC = "calc";

    private static final String CHANNEL_ID = "thoughtwire_watch";
    private static final int NOTIFY_ID = 7301;
    /**
     * a read that runs past this makes httpGet return null, and the worker then waits RETRY_MS
     * before asking again.
     */
    static final int LONG_POLL_READ_MS = 35000;
    /**
     * the pause after a failed poll; without it a server that is down or refusing would be hit in
     * a tight loop.
     */
    private static final long RETRY_MS = 3000L;

    private static final String EXTRA_EFFECT = "effect", EXTRA_NAME = "name", EXTRA_SESSION = "session";
    private static final String EXTRA_PAGE = "page", EXTRA_SCREEN = "screen";

    // the last word claimed for each session. a word id is claimed here at most
    // once, and every path checks it before acting, so a word is never
    // delivered twice.
    private static final Map<String, String[]> seenBySession = new HashMap<>();

    // claim a word for a session. true = this caller took it; false = it was
    // already taken, act on it and you are repeating. a new word resets, so
    // the set holds one word per session and cannot grow without bound.
    public static synchronized boolean claim(String session, String id, String word,
                                             String title, String key) {
        String[] had = seenBySession.get(session);
        // only the id decides a repeat: with {"17",...} stored, claim("s","17",...) is false
        // whatever the word, while claim("s","18",...) is true and replaces the entry.
        if (had != null && had[0].equals(id)) return false;
        seenBySession.put(session, new String[]{id, word, title, key});
        return true;
    }

    // the last word seen for a session, or null.
    public static synchronized String[] seen(String session) {
        String[] had = seenBySession.get(session);
        // the array is copied so a caller cannot change what is stored.
        return had == null ? null : had.clone();
    }

    /**
     * once forgotten, the next poll asks since "" and any id can be claimed again.
     */
    public static synchronized void forget(String session) { seenBySession.remove(session); }

    /**
     * set in onStartCommand and onDestroy; volatile so other threads read the current value.
     */
    private static volatile boolean running = false;
    public static boolean isRunning() { return running; }

    public static void background(Activity a, String effect, String twName, String session) {
        background(a, effect, twName, session, null);
    }

    public static void background(Activity a, String effect, String twName, String session, String page) {
        Intent i = new Intent(a, EffectWatchService.class)
                .putExtra(EXTRA_EFFECT, effect).putExtra(EXTRA_NAME, twName)
                .putExtra(EXTRA_SESSION, session).putExtra(EXTRA_PAGE, page)
                .putExtra(EXTRA_SCREEN, a.getClass().getName());
        // any exception here is only logged; the service then does not run and no polling happens.
        try { a.startForegroundService(i); }
        catch (Exception e) { Log.w(TAG, "EffectWatchService: could not start - " + e.getMessage()); }
    }

    public static void foreground(Context c) {
        // stopping the service runs onDestroy, which ends the poll and releases the locks.
        c.stopService(new Intent(c, EffectWatchService.class));
    }

    private volatile boolean polling = false;
    private Thread worker;
    private String effect, twName, session, page, lastSpoken;
    private Class<?> screen;
    private SecretSpeaker speaker;
    private PowerManager.WakeLock wake;
    private WifiManager.WifiLock wifi;

    @Override public IBinder onBind(Intent i) { return null; }

    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        // with no intent there is no session to watch, so stop at once.
        if (i == null) { stopSelf(); return START_NOT_STICKY; }

        effect = i.getStringExtra(EXTRA_EFFECT);
        twName = i.getStringExtra(EXTRA_NAME);
        session = i.getStringExtra(EXTRA_SESSION);
        page = i.getStringExtra(EXTRA_PAGE);
        // a missing or unknown class name leaves screen null, and the notification falls back to
        // RemoteBookTestActivity.
        try { screen = Class.forName(i.getStringExtra(EXTRA_SCREEN)); }
        catch (Exception e) { screen = null; }

        // a service started with startForegroundService must call startForeground promptly, so
        // this comes before any slower setup.
        startInForeground();
        running = true;
        // the speaker is made once and kept across repeated starts, then shut down in onDestroy.
        if (speaker == null) speaker = new SecretSpeaker(this);

        // for calc, treat the revelation of the word already seen for this
        // session as spoken, so it is not said again.
        if (FX_CALC.equals(effect)) {
            String[] had = seen(session);
            // had[1] is the word stored by claim; complete gives its revelation, or null, which
            // leaves nothing marked as spoken.
            lastSpoken = had == null ? null : CalcSecret.complete(this, had[1]);
        }

        PeekManager peek = PeekManager.get(this);
        peek.setKeepAlive(true);
        // the connection is made only when every one of these three checks passes.
        if (peek.anyEffectWantsPeek() && peek.hasPermissions()
                && peek.isBluetoothOn()) {
            peek.ensureConnected();
        }
        acquireLocks();
        startPolling();

        // a repeated start updates the fields, but startPolling returns early, so the running
        // worker keeps going and reads them on its next pass.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // clearing the flag first makes the worker stop after its current request; the interrupt
        // cuts short a retry sleep.
        polling = false;
        running = false;
        if (worker != null) worker.interrupt();
        releaseLocks();
        PeekManager.get(this).setKeepAlive(false);
        if (speaker != null) speaker.shutdown();
        super.onDestroy();
    }

    // -- foreground notification ----------------------------------------

    private void startInForeground() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // the channel is created only when it does not exist yet.
        if (nm != null && nm.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel ch = new NotificationChannel(CHANNEL_ID,
                    "Listening in the background", NotificationManager.IMPORTANCE_MIN);
            ch.setShowBadge(false);
            ch.setSound(null, null);
            ch.enableVibration(false);
            ch.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            nm.createNotificationChannel(ch);
        }

        Class<?> target = screen != null ? screen : RemoteBookTestActivity.class;
        Intent open = new Intent(this, target)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent for request code 0.
        PendingIntent pi = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Notification n = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(getApplicationInfo().icon)
                .setContentTitle("OsMentalist")
                .setContentText("Running")
                .setContentIntent(pi)
                .setOngoing(true)
                .setVisibility(Notification.VISIBILITY_SECRET)
                .build();

        // the three-argument form with a service type is only available from Android Q.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFY_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(NOTIFY_ID, n);
        }
    }

    // -- keep the radio alive -------------------------------------------

    // the poll holds a read open for up to 35 seconds. with the screen off, a
    // radio in low-power mode may let that connection die, so keep the CPU and
    // wifi fully awake while watching.
    private void acquireLocks() {
        if (wake == null) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm != null) {
                wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "OsMentalist:ThoughtWire");
                // not reference counted, so one release frees it however many times it was
                // acquired.
                wake.setReferenceCounted(false);
            }
        }
        // the timeout is 21,600,000 ms (6 hours), after which the lock lapses by itself; the
        // isHeld check skips a second acquire on a repeated start.
        if (wake != null && !wake.isHeld()) wake.acquire(6 * 60 * 60 * 1000L);

        if (wifi == null) {
            WifiManager wm = (WifiManager) getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                // low-latency mode from Android Q, high-performance mode before it.
                int mode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        ? WifiManager.WIFI_MODE_FULL_LOW_LATENCY
                        : WifiManager.WIFI_MODE_FULL_HIGH_PERF;
                wifi = wm.createWifiLock(mode, "OsMentalist:ThoughtWire");
                wifi.setReferenceCounted(false);
            }
        }
        if (wifi != null && !wifi.isHeld()) wifi.acquire();
    }

    private void releaseLocks() {
        if (wake != null && wake.isHeld()) wake.release();
        if (wifi != null && wifi.isHeld()) wifi.release();
    }

    // -- poll -----------------------------------------------------------

    private void startPolling() {
        // the guard stops a repeated onStartCommand from starting a second worker.
        if (polling) return;
        polling = true;
        worker = new Thread(() -> {
            while (polling) {
                // ask only about words after the last one seen for this session.
                String[] had = seen(session);
                // with nothing claimed yet, since is empty and the request covers the whole
                // session.
                String since = had == null ? "" : had[0];
                String reply = httpGet(pollUrl(this, session, since, twName, page), LONG_POLL_READ_MS);
                // checked after the blocking request, so a reply that arrives during shutdown is
                // dropped.
                if (!polling) break;
                if (reply == null) {
                    // an interrupt during the pause ends the loop.
                    try { Thread.sleep(RETRY_MS); } catch (InterruptedException e) { break; }
                    continue;
                }
                // every non-null reply goes on; onReply drops anything that is not a WORD line.
                onReply(reply);
            }
        }, "ThoughtWireWatch");
        worker.start();
    }

    // the long poll for a session's next word; the remote screens poll the same while in front.
    static String pollUrl(Context c, String session, String since, String twName, String page) {
        try {
            // with session "abc" and since "" this gives server +
            // "/booktest/get?s=abc&since=&wait=1", then whatever checkIn returns, then "&t=" and
            // the current time, which makes every URL different.
            return server() + "/booktest/get?s="
                    + URLEncoder.encode(session, "UTF-8") + "&since="
                    + URLEncoder.encode(since, "UTF-8") + "&wait=1"
                    + ThoughtWireLink.checkIn(c, twName, page) + "&t=" + System.currentTimeMillis();
        } catch (Exception e) {
            // on any exception the URL carries only the raw session, with no since, wait or
            // check-in.
            return server() + "/booktest/get?s=" + session;
        }
    }

    private static String server() {
        return OsMentalist.getInstance().getConfigData().getServerBaseUrl();
    }

    private void onReply(String reply) {
        if (!reply.startsWith("WORD\t")) return;
        // the fields are WORD, id, word, title, key; "WORD\t18\tapple\tMoby Dick\tX" gives five
        // fields, and the limit of -1 keeps empty fields instead of dropping trailing ones.
        String[] f = reply.split("\t", -1);
        if (f.length < 5) return;

        // the claim comes before delivery, so an id already claimed through this service or any
        // other caller is skipped.
        if (!claim(session, f[1], f[2], f[3], f[4])) return;
        // field 4 reaches each effect under its own name: key, card code, total or digits.
        deliver(f[2], f[3], f[4]);
    }

    // -- deliver off the main thread ------------------------------------

    private void deliver(String word, String book, String key) {
        // a null effect becomes "", since a switch on a null String throws.
        switch (effect == null ? "" : effect) {
            case FX_SQUARE: deliverSquare(word, key); break;
            case FX_BOOK:  deliverBook(word, book);  break;
            case FX_DECK:  deliverDeck(word, key);  break;
            case FX_CALC:  deliverCalc(word, key);  break;
        }
    }

    private void deliverBook(String word, String title) {
        if (word == null || word.isEmpty()) return;
        outputBook(this, speaker, word, title);
        ThoughtWireLink.show(this, twName, word, RemoteBookTestActivity.shortBook(title));
    }

    // the outputs that are on for a book word; the book test screen sends the same while in front.
    static void outputBook(Context c, SecretSpeaker speaker, String word, String title) {
        String book = RemoteBookTestActivity.shortBook(title);
        if (SecretOutputs.isOn(c, FX_BOOK, SecretOutputs.EARBUDS)) {
            // for title "Moby Dick" this says "Moby Dick. " followed by the spelled word; an empty
            // or null title says only the spelled word.
            String said = title == null || title.isEmpty() ? "" : title + ". ";
            speaker.speak(said + SecretSpeaker.spelled(word));
        }
        if (SecretOutputs.isOn(c, FX_BOOK, SecretOutputs.VIBRATE))
            SecretOutputs.vibrateBook(c, title, word);
        if (SecretOutputs.isOn(c, FX_BOOK, SecretOutputs.PEEKSMITH)) {
            PeekManager pm = PeekManager.get(c);
            // the short book name goes on a second line only when it is not empty.
            pm.showText(book.isEmpty() ? word : word + "\n" + book);
            pm.vibrate(".");
        }
    }

    private void deliverDeck(String word, String cardCode) {
        if (word == null || word.isEmpty()) return;
        outputDeck(this, speaker, word, cardCode);
        ThoughtWireLink.show(this, twName, word, "");
    }

    static void outputDeck(Context c, SecretSpeaker speaker, String word, String cardCode) {
        if (SecretOutputs.isOn(c, FX_DECK, SecretOutputs.EARBUDS)) speaker.speak(word);
        if (SecretOutputs.isOn(c, FX_DECK, SecretOutputs.VIBRATE))
            SecretOutputs.vibrateCard(c, cardCode);
        if (SecretOutputs.isOn(c, FX_DECK, SecretOutputs.PEEKSMITH)) {
            PeekManager pm = PeekManager.get(c);
            pm.showCard(cardCode);
            pm.vibrate(".");
        }
    }

    // show what the calc word gives so far, and speak the revelation once it
    // is complete and not already spoken.
    private void deliverCalc(String word, String total) {
        // a null display result is shown as "-".
        String shown = CalcSecret.display(this, word, total);
        ThoughtWireLink.show(this, twName, shown == null ? "-" : shown, "");

        String revealed = CalcSecret.complete(this, word);
        // lastSpoken holds the last revelation said, seeded in onStartCommand, so the same
        // revelation is never spoken twice in a row.
        if (revealed == null || revealed.equals(lastSpoken)) return;
        lastSpoken = revealed;
        outputCalc(this, speaker, word, revealed);
    }

    static void outputCalc(Context c, SecretSpeaker speaker, String word, String revealed) {
        if (SecretOutputs.isOn(c, FX_CALC, SecretOutputs.EARBUDS))
            speaker.speak(revealed);
        if (SecretOutputs.isOn(c, FX_CALC, SecretOutputs.VIBRATE))
            CalcSecret.vibrate(c, word);
        if (SecretOutputs.isOn(c, FX_CALC, SecretOutputs.PEEKSMITH)) {
            PeekManager pm = PeekManager.get(c);
            pm.showText(revealed);
            pm.vibrate(".");
        }
    }

    // show the square's target number, or say it is out of range.
    private void deliverSquare(String word, String digits) {
        if (digits == null || digits.isEmpty()) return;
        int target = squareTarget(digits);

        // for an invalid target the raw digits are shown, not the parsed number.
        String shown = MagicSquare.isValidTarget(target)
                ? String.valueOf(target) : "out of range: " + digits;
        ThoughtWireLink.show(this, twName, shown, "");
    }

    // the total as a whole number, or -1 when it is not one; the square screen reads it the same.
    static int squareTarget(String digits) {
        int target = -1;
        try {
            // commas are removed first, so "1,234" parses to 1234.0 and gives 1234.
            double v = Double.parseDouble(digits.replace(",", ""));
            // "12.5" fails the whole-number test and NaN fails the equality test; Infinity and
            // values past the int range fail the bounds test, so the cast never clamps and all of
            // these return -1, as do unparseable strings.
            if (v == Math.floor(v) && v <= Integer.MAX_VALUE && v >= Integer.MIN_VALUE)
                target = (int) v;
        } catch (NumberFormatException ignored) { }
        return target;
    }

    // -- http -----------------------------------------------------------

    static String httpGet(String urlStr, int readTimeoutMs) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(urlStr).openConnection();
            // connecting may take up to 5 seconds, separate from the longer read timeout.
            c.setConnectTimeout(5000);
            c.setReadTimeout(readTimeoutMs);
            c.setUseCaches(false);
            // any status other than 200 counts as a failure, the same as an exception.
            if (c.getResponseCode() != 200) return null;
            StringBuilder sb = new StringBuilder();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(
                    c.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = r.readLine()) != null; ) {
                    // lines are joined with single newlines, and trim then removes leading and
                    // trailing whitespace.
                    if (sb.length() > 0) sb.append('\n');
                    sb.append(line);
                }
            }
            return sb.toString().trim();
        } catch (Exception e) {
            // timeouts, bad URLs and IO errors all become null, which the worker treats as a
            // failed poll.
            return null;
        } finally {
            // disconnect runs on every exit, including the early return for a non-200 status.
            if (c != null) c.disconnect();
        }
    }
}
