/*
 * reuses the remote magic square screen, changing only its title, theme name and page path.
 */
package com.calvolia.osmentalist.views;

public class EnigmaActivity extends RemoteMagicSquareActivity {
    public static final String ENIGMA_PAGE = "/data/mental/enigma.html";

    @Override protected String screenTitle() { return "Enigma"; }
    @Override protected String theme() { return "enigma"; }

    @Override
    protected String pagePath() { return ENIGMA_PAGE; }
}
