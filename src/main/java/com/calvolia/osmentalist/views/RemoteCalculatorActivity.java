/*
 * Fills the ThoughtWireActivity hooks for the calculator effect. lastSpoken tracks the last
 * revealed secret, so each complete result goes out only once. show and clear keep that record in
 * step with the screen.
 */
package com.calvolia.osmentalist.views;

import com.calvolia.osmentalist.peek.PeekManager;

/**
 * Calculator: a plain calculator on their phone sends the numbers typed (comma-separated) and the
 * total; CalcSecret turns them into the secret shown, spoken and buzzed.
 */
public class RemoteCalculatorActivity extends ThoughtWireActivity {
    /**
     * Last secret sent out; null means none yet.
     */
    private String lastSpoken;

    @Override protected String effectKind() { return EffectWatchService.FX_CALC; }
    @Override protected String screenTitle() { return "Calculator"; }
    @Override protected String pagePath() { return RemoteMagicSquareActivity.CALCULATOR_PAGE; }

    @Override
    protected String peekText(String word, String title, String key) {
        String shown = CalcSecret.display(this, word, key);
        // "-" stands in while CalcSecret has nothing to show.
        return shown == null ? "-" : shown;
    }

    @Override
    protected void output(String word, String title, String key, boolean repeat) {
        if (!repeat) {
            // As the background watcher does: the secret goes out once, when it is complete.
            String revealed = CalcSecret.complete(this, word);
            // An incomplete entry, or the same secret again, sends nothing.
            if (revealed == null || revealed.equals(lastSpoken)) return;
            lastSpoken = revealed;
            EffectWatchService.outputCalc(this, speaker, word, revealed);
            return;
        }
        // A double-tap repeats what is on screen: the secret and the total.
        if (SecretOutputs.isOn(this, EffectWatchService.FX_CALC, SecretOutputs.EARBUDS))
            speaker.speak(CalcSecret.spokenRepeat(this, word, key));
        if (SecretOutputs.isOn(this, EffectWatchService.FX_CALC, SecretOutputs.VIBRATE))
            CalcSecret.vibrate(this, word, key);
        if (SecretOutputs.isOn(this, EffectWatchService.FX_CALC, SecretOutputs.PEEKSMITH))
            PeekManager.get(this).showText(peekText(word, title, key));
    }

    // An entry shown without delivering (given while away, or before a rebuild) counts as given,
    // as the watcher counts the word it has already seen.
    @Override
    protected void show(String[] e, boolean deliver) {
        // Records the secret without sending it, so the next delivered identical entry stays
        // silent.
        if (!deliver) lastSpoken = CalcSecret.complete(this, e[1]);
        super.show(e, deliver);
    }

    @Override
    protected void clear() {
        super.clear();
        // After a clear, the next complete secret goes out even if it matches the old one.
        lastSpoken = null;
    }
}
