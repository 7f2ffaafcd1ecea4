/*
 * Fills the ThoughtWireActivity hooks for the deck effect: its kind, title and page path, with
 * only the card name on the peek line.
 */
package com.calvolia.osmentalist.views;

/**
 * Invisible Deck: they send a card "into the deck" from their phone; its name is the word and its
 * code ("QH") the key, given out through the peek and the outputs set up for "deck".
 */
public class InvisibleDeckActivity extends ThoughtWireActivity {
    public static final String DECK_PAGE = "/data/mental/deck.html";

    @Override protected String effectKind() { return EffectWatchService.FX_DECK; }
    @Override protected String screenTitle() { return "Invisible Deck"; }
    @Override protected String pagePath() { return DECK_PAGE; }

    @Override
    protected String peekText(String word, String title, String key) { return word; }

    @Override
    protected void output(String word, String title, String key, boolean repeat) {
        // An empty word sends nothing; the key goes to outputDeck along with the name.
        if (!word.isEmpty()) EffectWatchService.outputDeck(this, speaker, word, key);
    }
}
