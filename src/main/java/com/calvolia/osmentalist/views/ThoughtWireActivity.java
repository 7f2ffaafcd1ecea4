/*
 * Runs the performer's screen for a remote effect, leaving the effect itself to subclasses through
 * effectKind, pagePath, peekText and output. onCreate fixes a session, kept across rebuilds, and
 * the spectator link, then builds the QR screen. onStart takes watching back from
 * EffectWatchService, shows any entry the service saw meanwhile, and starts a long-poll thread.
 * Replies that the thread claims are shown with outputs on the UI thread. onStop raises generation
 * so that thread stops claiming and, unless the screen is finishing or rotating, hands watching
 * back to the service; entry, clearedId and generation carry the state between these steps.
 */
package com.calvolia.osmentalist.views;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvolia.osmentalist.core.Brand;
import com.calvolia.osmentalist.peek.PeekManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * A remote effect's screen on the performer's phone: the QR code of the spectator link, polling
 * the server while in front, the arrival cue (a period after the title), PEEK while the QR code
 * is held, outputs on arrival and on a double-tap, long-press the title to mute, and Clear.
 * Leaving hands the watch to EffectWatchService; coming back takes it again.
 */
public abstract class ThoughtWireActivity extends Activity {
    protected static final String TAG = "GCSDEBUG";
    private static final int QUIET_GRAY = 0xFF5E5873;
    /**
     * Pause after a poll that returned null before trying again.
     */
    private static final long RETRY_MS = 3000L;
    private static final String KEY_SESSION = "session";

    /**
     * twName is effectKind() + "-" + session, so kind k with session abc123 gives "k-abc123"; it
     * names this screen to ThoughtWireLink and in every poll.
     */
    protected String session, twName, link;
    protected SecretSpeaker speaker;
    protected FrameLayout root;
    protected TextView titleView, peekLine;
    protected ImageView qr;
    /** The entry on show: {id, word, title, key}; null when there is none or it was cleared. */
    protected String[] entry;
    /**
     * Id of the last entry the performer cleared, so that onStart does not bring it back from
     * EffectWatchService.seen.
     */
    private String clearedId;
    // Each start polls under a new generation; a poll still open from an older one ends unclaimed.
    private volatile int generation;

    /** EffectWatchService's kind for this screen (FX_BOOK, FX_DECK, FX_CALC, FX_SQUARE). */
    protected abstract String effectKind();
    protected abstract String screenTitle();
    protected abstract String pagePath();
    /**
     * Default theme for the spectator link; subclasses may override it.
     */
    protected String theme() { return effectKind(); }

    /** The quiet peek line for an entry. */
    protected abstract String peekText(String word, String title, String key);

    /** Sends an entry through the outputs that are on: on arrival, and again on a double-tap. */
    protected abstract void output(String word, String title, String key, boolean repeat);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Brand.applyWindow(this);
        // A screen rebuilt (turned, say) keeps its session, so the spectator's link still works.
        session = savedInstanceState != null ? savedInstanceState.getString(KEY_SESSION)
                : ThoughtWireLink.newSession();
        twName = effectKind() + "-" + session;
        link = ThoughtWireLink.spectatorLink(pagePath(), session, theme());
        // Shut down in onDestroy; the title's long-press toggles its mute.
        speaker = new SecretSpeaker(this);
        setContentView(buildScreen());

        // PEEK connects only when that output is on for this effect, permissions are granted and
        // Bluetooth is on; otherwise no connection is attempted here.
        PeekManager peek = PeekManager.get(this);
        if (SecretOutputs.isOn(this, effectKind(), SecretOutputs.PEEKSMITH) && peek.hasPermissions()
                && peek.isBluetoothOn()) peek.ensureConnected();
    }

    /** The title, the QR code, Share / Copy / Clear and the quiet peek line at the bottom. */
    protected View buildScreen() {
        // A FrameLayout, so the bottom peek line and any panel a subclass adds can sit over the
        // column.
        root = new FrameLayout(this);
        root.setBackground(Brand.background());
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = Brand.dp(this, 16);
        column.setPadding(pad, pad, pad, pad);

        titleView = Brand.title(this, screenTitle(), 30);
        // Returning true consumes the long-press, so it toggles mute and does nothing else.
        titleView.setOnLongClickListener(v -> {
            speaker.toggleMute();
            return true;
        });
        column.addView(titleView);

        qr = new ImageView(this);
        // Encoded at 512 px and scaled into the 260 dp view; if qrCode returns null the view stays
        // empty.
        qr.setImageBitmap(qrCode(link, 512));
        int size = Brand.dp(this, 260);
        LinearLayout.LayoutParams qp = new LinearLayout.LayoutParams(size, size);
        qp.topMargin = pad;
        column.addView(qr, qp);
        // Must come after qr exists; the listener reads peekLine only on touch, by which time it
        // has been built below.
        holdToPeek();

        LinearLayout buttons = new LinearLayout(this);
        buttons.setGravity(Gravity.CENTER);
        buttons.addView(button("Share", v -> shareLink()));
        buttons.addView(button("Copy", v -> {
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            cm.setPrimaryClip(ClipData.newPlainText("link", link));
            Toast.makeText(this, "Link copied", Toast.LENGTH_SHORT).show();
        }));
        buttons.addView(button("Clear", v -> clear()));
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        bp.topMargin = pad;
        column.addView(buttons, bp);
        root.addView(column);

        peekLine = Brand.text(this, "", 13, QUIET_GRAY);
        peekLine.setGravity(Gravity.CENTER);
        // INVISIBLE keeps its space in the layout, so showing it on touch shifts nothing.
        peekLine.setVisibility(View.INVISIBLE);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM);
        lp.bottomMargin = pad;
        root.addView(peekLine, lp);
        return root;
    }

    protected TextView button(String label, View.OnClickListener click) {
        return Brand.inRow(this, Brand.outlineButton(this, label), click);
    }

    protected void shareLink() {
        startActivity(Intent.createChooser(
                new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link),
                "Send the link"));
    }

    /**
     * Copies the ZXing bit matrix into pixels row by row at index y * size + x, set modules black
     * and the rest white; size 512 gives 262,144 ints. Any exception, such as text too long for a
     * QR code, is logged and null is returned.
     */
    static Bitmap qrCode(String text, int size) {
        try {
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
            int[] pixels = new int[size * size];
            for (int y = 0; y < size; y++)
                for (int x = 0; x < size; x++)
                    pixels[y * size + x] = m.get(x, y) ? Color.BLACK : Color.WHITE;
            return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            Log.w(TAG, "ThoughtWire: no QR code - " + e.getMessage());
            return null;
        }
    }

    // PEEK while a finger holds the QR code; a double-tap on it repeats the outputs.
    private void holdToPeek() {
        GestureDetector taps = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            // Returning true from onDown lets the detector follow the rest of the gesture; without
            // it, onDoubleTap would never fire.
            @Override public boolean onDown(MotionEvent e) { return true; }
            @Override public boolean onDoubleTap(MotionEvent e) {
                onQrDoubleTap();
                return true;
            }
        });
        // Every event goes to the detector first, then the peek line follows the finger. Returning
        // true keeps the whole gesture on the QR code, so each tap of a double-tap also flashes
        // the line.
        qr.setOnTouchListener((v, e) -> {
            taps.onTouchEvent(e);
            int action = e.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) peekLine.setVisibility(View.VISIBLE);
            else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                peekLine.setVisibility(View.INVISIBLE);
            return true;
        });
    }

    /**
     * By default a double-tap repeats the outputs with repeat set, and only when an entry is on
     * show.
     */
    protected void onQrDoubleTap() {
        if (entry != null) output(entry[1], entry[2], entry[3], true);
    }

    /** Shows an entry: the cue, the peek line; outputs only when it arrived here (deliver). */
    protected void show(String[] e, boolean deliver) {
        // The period after the title is the arrival cue. deliver is false for entries replayed in
        // onStart, so outputs fire once per arrival.
        entry = e;
        titleView.setText(screenTitle() + ".");
        peekLine.setText(peekText(e[1], e[2], e[3]));
        if (deliver) output(e[1], e[2], e[3], false);
    }

    protected void clear() {
        // Remembers the cleared id, so the same entry reported again by EffectWatchService.seen
        // stays hidden.
        if (entry != null) clearedId = entry[0];
        entry = null;
        titleView.setText(screenTitle());
        if (peekLine != null) peekLine.setText("");
    }

    @Override
    protected void onStart() {
        super.onStart();
        EffectWatchService.foreground(this);
        // What the watcher delivered while away shows now, without sending it again.
        String[] away = ThoughtWireLink.take(twName);
        String[] had = EffectWatchService.seen(session);
        // Shows the service's last entry only if it is not the cleared one and not already on
        // show, matched by id in field 0.
        if (had != null && !had[0].equals(clearedId) && (entry == null || !entry[0].equals(had[0])))
            show(had, false);
        // With an entry on show, the peek line switches to what arrived while away: {rose, ""}
        // gives "rose", {rose, Dune} gives "rose  -  Dune".
        if (away != null && entry != null && peekLine != null)
            peekLine.setText(away[1].isEmpty() ? away[0] : away[0] + "  -  " + away[1]);
        // Started last, after the entry is settled, so the poll reports the id that is now on
        // show.
        startPolling();
    }

    @Override
    protected void onStop() {
        // Raised before the handoff, so this screen's thread stops claiming before the service
        // starts watching.
        generation++;
        // On finish nothing watches any more; on a configuration change the rebuilt screen polls
        // from its own onStart instead.
        if (!isFinishing() && !isChangingConfigurations())
            EffectWatchService.background(this, effectKind(), twName, session, pagePath());
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Saved so onCreate of the rebuilt screen reuses the session and the link already shown
        // keeps working.
        out.putString(KEY_SESSION, session);
    }

    @Override
    protected void onDestroy() {
        speaker.shutdown();
        // Leaving the effect for good: the session's memory of delivered words goes too.
        if (isFinishing()) EffectWatchService.forget(session);
        super.onDestroy();
    }

    private void startPolling() {
        // Each start takes a new generation; a thread from an earlier start sees the number change
        // and stops, so only the newest one claims replies.
        int mine = ++generation;
        Thread worker = new Thread(() -> {
            while (generation == mine) {
                String[] had = EffectWatchService.seen(session);
                // Sends the id of the entry last seen, or an empty string when there is none, with
                // the link name and page; the read may wait up to LONG_POLL_READ_MS.
                String reply = EffectWatchService.httpGet(EffectWatchService.pollUrl(this, session,
                        had == null ? "" : had[0], twName, pagePath()), EffectWatchService.LONG_POLL_READ_MS);
                // Stopped meanwhile: leave the word unclaimed for the background watcher.
                if (generation != mine) break;
                // No reply: wait RETRY_MS and poll again; an interrupt during the wait ends the
                // thread.
                if (reply == null) {
                    try { Thread.sleep(RETRY_MS); } catch (InterruptedException e) { break; }
                    continue;
                }
                // The -1 limit keeps trailing empty fields: "WORD\t7\trose\t\t" splits into 5
                // fields with an empty title and key, where the default split would give 3 and the
                // reply would be skipped.
                String[] f = reply.split("\t", -1);
                // Any other reply is ignored and the next poll starts at once, with no pause.
                if (!reply.startsWith("WORD\t") || f.length < 5) continue;
                // Shown and output only if EffectWatchService.claim accepts it for this session;
                // the fields are id, word, title and key, in entry's order.
                if (EffectWatchService.claim(session, f[1], f[2], f[3], f[4]))
                    runOnUiThread(() -> show(new String[]{f[1], f[2], f[3], f[4]}, true));
            }
        }, "ThoughtWireScreen");
        // A daemon thread, so a poll blocked in its read never keeps the process alive.
        worker.setDaemon(true);
        worker.start();
    }
}
