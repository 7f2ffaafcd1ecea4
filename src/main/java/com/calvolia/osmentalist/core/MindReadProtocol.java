/*
 * Decodes a card from a sequence of spoken phrases, one phase per processSpeech call. All progress
 * lives in the passed MrResponse, so successive calls must share that object. The first phase
 * reads a suit and group from cue phrases, the second reads a left or right packet, and the third
 * reads a key and derives the rank. A king shortcut fills in the card at once, and "do that again"
 * clears it at any point.
 */
package com.calvolia.osmentalist.core;

import android.util.Log;

import com.calvolia.osmentalist.R;
import com.calvolia.osmentalist.models.MrResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MindReadProtocol {

    private static final String TAG = "PROTOCOL";
    private void log( String logs ){
        Log.w( TAG, logs );
    }
    // ================================
    // "Not yet detected" markers
    // ================================

    public static final int SUIT_NONE   = -1;
    public static final int GROUP_NONE  = -1;
    public static final int PACKET_NONE = -1;
    public static final int KEY_NONE    = -1;

    // ================================
    // Token Normalization
    // ================================
    private static final Map<String, String> NORMALIZE = new HashMap<>();


    static {

        // Keys are lowercase because lookups lowercase each token first; any word not listed is
        // passed through in uppercase.
        NORMALIZE.put("yes", "YES");
        NORMALIZE.put("yeah", "YES");
        NORMALIZE.put("yep", "YES");
        NORMALIZE.put("yup", "YES");
        NORMALIZE.put("correct", "CORRECT");
        NORMALIZE.put("right", "CORRECT");
        NORMALIZE.put("good", "GOOD");
        NORMALIZE.put("ok", "GOOD");
        NORMALIZE.put("okay", "GOOD");
    }

    // ================================
    // Internal Speech Container
    // ================================
    private static class ParsedSpeech {
        final String normalized;
        final List<String> tokens;

        ParsedSpeech(String norm, List<String> tok) {
            this.normalized = norm;
            this.tokens = tok;
        }
    }

    // ================================
    // Parsing
    // ================================
    private ParsedSpeech parse(String raw) {
        // Strips punctuation and collapses spaces, so "Now, tell me the card!" becomes "now tell
        // me the card"; blank input yields a single empty token.
        String cleaned = raw
                .toLowerCase()
                .replaceAll("[^a-z0-9 ]", " ")
                .replaceAll("\\s+", " ")
                .trim();

        List<String> tokens = Arrays.asList(cleaned.split(" "));
        return new ParsedSpeech(cleaned, tokens);
    }

    private List<String> normalizeTokens(List<String> input) {
        List<String> out = new ArrayList<>();

        for (String t : input) {
            // For example, "Yeah" maps to "YES" and "what" becomes "WHAT", so the later phases
            // only compare against the YES, CORRECT and GOOD classes.
            out.add(NORMALIZE.getOrDefault(t.toLowerCase(), t.toUpperCase()));
        }

        return out;
    }

    /**
     * Matches case-insensitively by scanning the whole list, so it returns false on an empty list.
     */
    boolean containsToken(List<String> tokens, String value) {

        for (String t : tokens) {
            if (t.equalsIgnoreCase(value)) {
                return true;
            }
        }

        return false;
    }

    // ================================
    // Main Entry (single public method)
    // ================================
    public void processSpeech(String input, MrResponse card) {

        // When the runtime phase is IDLE, input is ignored entirely, including the reset phrase.
        if( card.runtime == MrResponse.RuntimePhase.IDLE ) return;
        log( "processSpeech() cardSuit=" + card.cardSuit + " cardGroup= " + card.cardGroup + " cardPacket= " + card.cardPacket + " cardKey= " + card.cardKey + " runtime=" + card.runtime + " reply=" + card.reply + " cardKey=" + card.cardKey );


        ParsedSpeech parsed = parse(input);

        // This is checked before any phase logic, so the reset works at any stage; it is a
        // substring test on the whole cleaned phrase.
        if (parsed.normalized.contains("do that again")) {
            card.reset();
            return;
        }

        List<String> normalized = normalizeTokens(parsed.tokens);


        // This is the default reply for any call that returns without completing a phase; a
        // successful phase overwrites it.
        card.reply = R.raw.insufficent;


        /* =========================================
         * PHASE 1 — Suit + Group detection
         * ========================================= */
        if (card.cardSuit == SUIT_NONE  ) {
            log( "entering phase 1 Suit + Group - fast track Kings" );

            // FAST TRACK: a cue phrase followed by "the card" names a king directly
            if (parsed.normalized.contains("now tell us the card") ) {
                setKing(card, 2, R.raw.mr_king_clubs, R.drawable.club_king);
                log( "set king" );
                return;
            }else if (parsed.normalized.contains("now tell me the card") ) {
                setKing(card, 0, R.raw.mr_king_spades, R.drawable.spade_king);
                log( "set king" );
                return;

            }else if (parsed.normalized.contains("tell me the card")) {
                setKing(card, 3, R.raw.mr_king_hearts, R.drawable.heart_king);
                log( "set king" );
                return;

            }else if (parsed.normalized.contains("tell us the card")) {
                setKing(card, 1, R.raw.mr_king_diamonds, R.drawable.diamond_king);
                log( "set king" );
                return;
            }else if ( parsed.normalized.contains("now tell us")  ){
                // The suit codes here match the ones given to setKing: 0 spades, 1 diamonds, 2
                // clubs, 3 hearts.
                card.cardSuit = 2;
            }else if ( parsed.normalized.contains("now tell me")  ){
                card.cardSuit = 0;
            }else if ( parsed.normalized.contains("tell me")  ){
                card.cardSuit = 3;
            }else if ( parsed.normalized.contains("tell us")  ){
                card.cardSuit = 1;
            }else return;
            log( "set suit: " + card.cardSuit );


            // If neither group cue is heard, the suit is cleared again, so the next utterance must
            // repeat the whole phase 1 phrase.
            if (parsed.normalized.contains("what")) card.cardGroup = 16;
            else if (parsed.normalized.contains("the name")) card.cardGroup = 712;
            else {
                card.cardSuit = SUIT_NONE;
                log( "suit group retry" );
                return;
            }
            log( "set Group" + card.cardGroup  );


            // Suits 0 and 2 are spades and clubs, so they get the black reply.
            if ( card.cardSuit == 0 || card.cardSuit ==2 ) card.reply = R.raw.mr_card_is_black;
            else card.reply = R.raw.mr_card_is_red;
            log( "set color reply by suit" );


            return;
        }
        /* =========================================
         * PHASE 2 — Group → LEFT vs RIGHT
         * ========================================= */
        if (card.cardPacket == PACKET_NONE) {
            log( "entering phase 2 - decypher packet within group " );


            // YES is tested before CORRECT, so a phrase with both picks left. Group 16 yields
            // packet 0 or 1 and group 712 yields 2 or 3.
            if (normalized.contains("YES")) {
                card.cardPacket = (card.cardGroup == 16) ? 0: 2;
                log( "packet as LEFT" );

            } else if (normalized.contains("CORRECT")) {
                card.cardPacket = (card.cardGroup == 16) ? 1: 3;
                log( "packet as RIGHT" );


            }else return;

            if (card.cardSuit == 0) card.reply = R.raw.mr_the_card_is_spades;
            else if (card.cardSuit == 1) card.reply = R.raw.mr_the_card_is_diamonds;
            else if (card.cardSuit == 2) card.reply = R.raw.mr_the_card_is_clubs;
            else if (card.cardSuit == 3) card.reply = R.raw.mr_the_card_is_hearts;

            return;
        }

        /* =========================================
         * PHASE 3 — Key → Card Value
         * ========================================= */
        log( "entering phase 3 - card value " );

        // The key is only detected while it is unset; YES, CORRECT and GOOD give 0, 1 and 2.
        if ( card.cardKey == KEY_NONE ) {
            if (normalized.contains("YES")) card.cardKey = 0;
            else if (normalized.contains("CORRECT")) card.cardKey = 1;
            else if (normalized.contains("GOOD")) card.cardKey = 2;
            else return;

        }
        log( "entering CARD RESOLVE");


        // The packet (0 to 3) times 3 plus the key (0 to 2) spans 0 to 11, leaving 12 for kings.
        // For example, packet 2 and key 1 give 7, and with suit 3 the rank is 3*13+7 = 46.
        card.cardKey = card.cardPacket * 3 + card.cardKey;
        card.cardRank = card.cardSuit * 13 + card.cardKey;

        log( "RANK = " + card.cardRank + "KEY = " + card.cardKey );

    }

    /**
     * Sets key 12 directly and switches to RESPONSE, skipping phases 2 and 3, so the group and
     * packet stay unset.
     */
    private void setKing(MrResponse card, int suit, int reply, int resId){
        card.cardSuit = suit;
        card.cardKey = 12;
        card.cardRank = suit * 13 + card.cardKey;
        card.reply = reply;
        card.resId = resId;
        card.runtime = MrResponse.RuntimePhase.RESPONSE;
    }

}
