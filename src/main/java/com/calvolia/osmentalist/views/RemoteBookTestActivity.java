/*
 * Fills the ThoughtWireActivity hooks for the book effect; the peek line joins the word and the
 * book's short name.
 */
package com.calvolia.osmentalist.views;

/**
 * Book Test on THEIR phone: they pick a book and long-press a word on the spectator page; the
 * word and book reach the performer through the peek and the outputs set up for "book".
 */
public class RemoteBookTestActivity extends ThoughtWireActivity {
    public static final String BOOK_PAGE = "/data/mental/booktest.html";
    /**
     * Index 0 is a blank placeholder, so the book numbers used below start at 1.
     */
    private static final String[] SHORT_BOOKS = {"", "Sherlock Holmes", "Treasure Island", "Dracula",
            "Alice", "Dictionary"};

    /** A book's short name for the peek line ("Dracula"); an unknown title stays as it is. */
    public static String shortBook(String title) {
        if (title == null) return "";
        int n = SecretOutputs.bookNumber(title);
        // A book number of 0 keeps the trimmed title as given.
        return n == 0 ? title.trim() : SHORT_BOOKS[n];
    }

    @Override protected String effectKind() { return EffectWatchService.FX_BOOK; }
    @Override protected String screenTitle() { return "Book Test"; }
    @Override protected String pagePath() { return BOOK_PAGE; }

    @Override
    protected String peekText(String word, String title, String key) {
        String book = shortBook(title);
        // With no book the line is just the word; otherwise the word, two spaces, a dash, two
        // spaces and the short name, as in "word  -  Dracula".
        return book.isEmpty() ? word : word + "  -  " + book;
    }

    @Override
    protected void output(String word, String title, String key, boolean repeat) {
        if (!word.isEmpty()) EffectWatchService.outputBook(this, speaker, word, title);
    }
}
