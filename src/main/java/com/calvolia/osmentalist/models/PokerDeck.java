/*
 * Builds, on first use, the lookup tables for a 52-card deck: card codes such as "QH" to face
 * drawables and to English names, positions to sound clips, and a separate table of named back
 * designs. Each getter fills its map once and then returns the cached map. The face table also
 * fills a parallel array of drawable ids as it is built, which is why ordinal lookups go through
 * getFrontMap first. The face, name and sound tables all list suits as spades, diamonds, clubs,
 * hearts and ranks from ace to king, so a card's position in the face map is also its key in the
 * sound map. CardInfo objects are made on demand from these maps, and getCardCode turns a
 * response's numeric rank and suit into a code those maps use.
 */
package com.calvolia.osmentalist.models;

import android.content.Context;

import com.calvolia.osmentalist.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class PokerDeck {
    /**
     * Kept only to hand to each CardInfo this class builds.
     */
    private final Context context;

    /**
     * Face drawable ids indexed by position in the face map (0 is the ace of spades, 13 the ace of
     * diamonds, 51 the king of hearts); it stays null until buildFrontMap has run.
     */
    private int[] frontResIds = null;
    /**
     * Back drawable given to every face card that getAllCards and getCardByCode return.
     */
    public final int defaultBackResId;
    private Map<String, Integer> frontMap;
    /**
     * Public, but null until getBackMap has run once, so code reading the field directly must call
     * getBackMap first.
     */
    public Map<String, Integer> backMap;
    private Map<String, String> nameMap;
    /**
     * Keys 0 to 51 are positions in the face map, not card codes.
     */
    private Map<Integer, Integer> soundMap;

    /**
     * Nothing is built here; each table is built the first time its getter runs.
     */
    public PokerDeck(Context context, int defaultBackResId) {
        this.context = context;
        this.defaultBackResId = defaultBackResId;
    }

    public Map<String, Integer> getFrontMap() {
        if (frontMap == null) {
            // LinkedHashMap keeps insertion order, which getAllCards, getSoundForCard and the
            // ordinal lookups all depend on.
            frontMap = new LinkedHashMap<>();
            buildFrontMap(frontMap);
        }
        return frontMap;
    }

    public Map<String, Integer> getBackMap() {
        if (backMap == null) {
            backMap = new LinkedHashMap<>();
            buildBackMap(backMap);
        }
        return backMap;
    }

    public Map<String, String> getNameMap() {
        if (nameMap == null) {
            nameMap = new LinkedHashMap<>();
            buildNameMap(nameMap);
        }
        return nameMap;
    }

    public Map<Integer, Integer> getSoundMap() {
        if (soundMap == null) {
            // A plain HashMap is enough because this map is only read by integer key, never
            // iterated.
            soundMap = new HashMap<>();
            buildSoundMap(soundMap);
        }
        return soundMap;
    }


    /**
     * Expects the suit letter first and a decimal rank after it, and numbers clubs 0 to 12,
     * diamonds 13 to 25, hearts 26 to 38 and spades 39 to 51; e.g. "S1" gives 3*13+0 = 39 and
     * "C13" gives 12. A non-numeric rank throws NumberFormatException.
     */
    private int codeToDeckOrdinal(String code) {
        char suit = code.charAt(0);
        int rank = Integer.parseInt(code.substring(1));

        int suitIndex;
        switch (suit) {
            case 'S':
                suitIndex = 3; // Spades
                break;
            case 'H':
                suitIndex = 2; // Hearts
                break;
            case 'D':
                suitIndex = 1; // Diamonds
                break;
            case 'C':
                suitIndex = 0; // Clubs
                break;
            default:
                throw new IllegalArgumentException("Bad suit: " + code);
        }

        // Subtracting one puts the ace (rank 1) in the first slot of its suit's 13-card block.
        return suitIndex * 13 + (rank - 1);
    }

    /**
     * Rank 1 stays "1" (the ace), 11 to 13 become J, Q and K, and other ranks are written in
     * decimal; suits 0 to 3 map to S, D, C and H, the same order as the face map's blocks. E.g.
     * cardKey 12 with cardSuit 3 gives "QH". A suit outside 0 to 3 returns null, while a rank
     * outside 1 to 13, e.g. 14, yields "14S", which getCardByCode will not find.
     */
    public String getCardCode(MrResponse response) {
        String cardNumber;
        switch (response.cardKey) {
            case 1:
                cardNumber = "1";
                break;
            case 11:
                cardNumber = "J";
                break;
            case 12:
                cardNumber = "Q";
                break;
            case 13:
                cardNumber = "K";
                break;
            default:
                cardNumber = String.valueOf(response.cardKey);
                break;
        }

        char cardSuit;
        switch (response.cardSuit) {
            case 0:
                cardSuit = 'S';
                break;
            case 1:
                cardSuit = 'D';
                break;
            case 2:
                cardSuit = 'C';
                break;
            case 3:
                cardSuit = 'H';
                break;
            default:
                return null;
        }

        return cardNumber + cardSuit;

    }

    /**
     * The ordinal is a face-map position from 0 to 51, e.g. 13 gives the ace of diamonds; anything
     * outside that range throws ArrayIndexOutOfBoundsException.
     */
    public int getFrontResIdByOrdinal(int ordinal) {
        // frontResIds is filled while the front map is built
        getFrontMap();
        return frontResIds[ordinal];

    }

    public int getSoundResIdByOrdinal(int ordinal) {
        // The map's Integer is unboxed, so an ordinal outside 0 to 51 finds no entry and throws
        // NullPointerException instead of returning a sentinel.
        return getSoundMap().get(ordinal);

    }


    /**
     * Each code goes into the map and its drawable into ids in the same step, so ids ends up in
     * map order; the array copied from it at the end is what makes ordinal lookups agree with map
     * positions.
     */
    private void buildFrontMap(Map<String, Integer> out) {
        List<Integer> ids = new ArrayList<>();
        // Block order here (spades, diamonds, clubs, hearts, each from "1" to king) matches
        // buildNameMap and buildSoundMap; reordering one table without the others pairs cards with
        // the wrong sounds.
        out.put("1S", R.drawable.spade_1);
        ids.add(R.drawable.spade_1);


        out.put("2S", R.drawable.spade_2);
        ids.add(R.drawable.spade_2);

        out.put("3S", R.drawable.spade_3);
        ids.add(R.drawable.spade_3);

        out.put("4S", R.drawable.spade_4);
        ids.add(R.drawable.spade_4);

        out.put("5S", R.drawable.spade_5);
        ids.add(R.drawable.spade_5);

        out.put("6S", R.drawable.spade_6);
        ids.add(R.drawable.spade_6);

        out.put("7S", R.drawable.spade_7);
        ids.add(R.drawable.spade_7);

        out.put("8S", R.drawable.spade_8);
        ids.add(R.drawable.spade_8);


        out.put("9S", R.drawable.spade_9);
        ids.add(R.drawable.spade_9);

        out.put("10S", R.drawable.spade_10);
        ids.add(R.drawable.spade_10);


        out.put("JS", R.drawable.spade_jack);
        ids.add(R.drawable.spade_jack);

        out.put("QS", R.drawable.spade_queen);
        ids.add(R.drawable.spade_queen);

        out.put("KS", R.drawable.spade_king);
        ids.add(R.drawable.spade_king);

        out.put("1D", R.drawable.diamond_1);
        ids.add(R.drawable.diamond_1);

        out.put("2D", R.drawable.diamond_2);
        ids.add(R.drawable.diamond_2);

        out.put("3D", R.drawable.diamond_3);
        ids.add(R.drawable.diamond_3);

        out.put("4D", R.drawable.diamond_4);
        ids.add(R.drawable.diamond_4);

        out.put("5D", R.drawable.diamond_5);
        ids.add(R.drawable.diamond_5);

        out.put("6D", R.drawable.diamond_6);
        ids.add(R.drawable.diamond_6);

        out.put("7D", R.drawable.diamond_7);
        ids.add(R.drawable.diamond_7);

        out.put("8D", R.drawable.diamond_8);
        ids.add(R.drawable.diamond_8);

        out.put("9D", R.drawable.diamond_9);
        ids.add(R.drawable.diamond_9);

        out.put("10D", R.drawable.diamond_10);
        ids.add(R.drawable.diamond_10);


        out.put("JD", R.drawable.diamond_jack);
        ids.add(R.drawable.diamond_jack);

        out.put("QD", R.drawable.diamond_queen);
        ids.add(R.drawable.diamond_queen);

        out.put("KD", R.drawable.diamond_king);
        ids.add(R.drawable.diamond_king);

        out.put("1C", R.drawable.club_1);
        ids.add(R.drawable.club_1);
        out.put("2C", R.drawable.club_2);
        ids.add(R.drawable.club_2);

        out.put("3C", R.drawable.club_3);
        ids.add(R.drawable.club_3);

        out.put("4C", R.drawable.club_4);
        ids.add(R.drawable.club_4);

        out.put("5C", R.drawable.club_5);
        ids.add(R.drawable.club_5);

        out.put("6C", R.drawable.club_6);
        ids.add(R.drawable.club_6);

        out.put("7C", R.drawable.club_7);
        ids.add(R.drawable.club_7);

        out.put("8C", R.drawable.club_8);
        ids.add(R.drawable.club_8);

        out.put("9C", R.drawable.club_9);
        ids.add(R.drawable.club_9);

        out.put("10C", R.drawable.club_10);
        ids.add(R.drawable.club_10);

        out.put("JC", R.drawable.club_jack);
        ids.add(R.drawable.club_jack);

        out.put("QC", R.drawable.club_queen);
        ids.add(R.drawable.club_queen);

        out.put("KC", R.drawable.club_king);
        ids.add(R.drawable.club_king);
        out.put("1H", R.drawable.heart_1);
        ids.add(R.drawable.heart_1);

        out.put("2H", R.drawable.heart_2);
        ids.add(R.drawable.heart_2);


        out.put("3H", R.drawable.heart_3);
        ids.add(R.drawable.heart_3);

        out.put("4H", R.drawable.heart_4);
        ids.add(R.drawable.heart_4);


        out.put("5H", R.drawable.heart_5);
        ids.add(R.drawable.heart_5);

        out.put("6H", R.drawable.heart_6);
        ids.add(R.drawable.heart_6);

        out.put("7H", R.drawable.heart_7);
        ids.add(R.drawable.heart_7);
        out.put("8H", R.drawable.heart_8);
        ids.add(R.drawable.heart_8);

        out.put("9H", R.drawable.heart_9);
        ids.add(R.drawable.heart_9);

        out.put("10H", R.drawable.heart_10);
        ids.add(R.drawable.heart_10);

        out.put("JH", R.drawable.heart_jack);
        ids.add(R.drawable.heart_jack);
        out.put("QH", R.drawable.heart_queen);
        ids.add(R.drawable.heart_queen);

        out.put("KH", R.drawable.heart_king);
        ids.add(R.drawable.heart_king);

        // The copy runs only after all 52 entries are added, so the array's length and indices
        // match the map.
        frontResIds = new int[ids.size()];
        for (int i = 0; i < ids.size(); i++)
            frontResIds[i] = ids.get(i);
    }

    /**
     * Uses the same 52 codes as buildFrontMap; getAllCards looks names up by the face map's keys,
     * so a code added there but not here would get a null name.
     */
    private void buildNameMap(Map<String, String> out) {
        out.put("1S", "Ace of Spades");
        out.put("2S", "Two of Spades");
        out.put("3S", "Three of Spades");
        out.put("4S", "Four of Spades");
        out.put("5S", "Five of Spades");
        out.put("6S", "Six of Spades");
        out.put("7S", "Seven of Spades");
        out.put("8S", "Eight of Spades");
        out.put("9S", "Nine of Spades");
        out.put("10S", "Ten of Spades");
        out.put("JS", "Jack of Spades");
        out.put("QS", "Queen of Spades");
        out.put("KS", "King of Spades");

        out.put("1D", "Ace of Diamonds");
        out.put("2D", "Two of Diamonds");
        out.put("3D", "Three of Diamonds");
        out.put("4D", "Four of Diamonds");
        out.put("5D", "Five of Diamonds");
        out.put("6D", "Six of Diamonds");
        out.put("7D", "Seven of Diamonds");
        out.put("8D", "Eight of Diamonds");
        out.put("9D", "Nine of Diamonds");
        out.put("10D", "Ten of Diamonds");
        out.put("JD", "Jack of Diamonds");
        out.put("QD", "Queen of Diamonds");
        out.put("KD", "King of Diamonds");

        out.put("1C", "Ace of Clubs");
        out.put("2C", "Two of Clubs");
        out.put("3C", "Three of Clubs");
        out.put("4C", "Four of Clubs");
        out.put("5C", "Five of Clubs");
        out.put("6C", "Six of Clubs");
        out.put("7C", "Seven of Clubs");
        out.put("8C", "Eight of Clubs");
        out.put("9C", "Nine of Clubs");
        out.put("10C", "Ten of Clubs");
        out.put("JC", "Jack of Clubs");
        out.put("QC", "Queen of Clubs");
        out.put("KC", "King of Clubs");

        out.put("1H", "Ace of Hearts");
        out.put("2H", "Two of Hearts");
        out.put("3H", "Three of Hearts");
        out.put("4H", "Four of Hearts");
        out.put("5H", "Five of Hearts");
        out.put("6H", "Six of Hearts");
        out.put("7H", "Seven of Hearts");
        out.put("8H", "Eight of Hearts");
        out.put("9H", "Nine of Hearts");
        out.put("10H", "Ten of Hearts");
        out.put("JH", "Jack of Hearts");
        out.put("QH", "Queen of Hearts");
        out.put("KH", "King of Hearts");
    }

    private void buildSoundMap(Map<Integer, Integer> map) {
        // i runs from 0 to 51 in the face map's suit and rank order, so each key equals that
        // card's position in the face map, e.g. 13 is the ace of diamonds.
        int i = 0;

        map.put(i++, R.raw.mr_ace_spades);
        map.put(i++, R.raw.mr_two_spades);
        map.put(i++, R.raw.mr_three_spades);
        map.put(i++, R.raw.mr_four_spades);
        map.put(i++, R.raw.mr_five_spades);
        map.put(i++, R.raw.mr_six_spades);
        map.put(i++, R.raw.mr_seven_spades);
        map.put(i++, R.raw.mr_eight_spades);
        map.put(i++, R.raw.mr_nine_spades);
        map.put(i++, R.raw.mr_ten_spades);
        map.put(i++, R.raw.mr_jack_spades);
        map.put(i++, R.raw.mr_queen_spades);
        map.put(i++, R.raw.mr_king_spades);

        map.put(i++, R.raw.mr_ace_diamonds);
        map.put(i++, R.raw.mr_two_diamonds);
        map.put(i++, R.raw.mr_three_diamonds);
        map.put(i++, R.raw.mr_four_diamonds);
        map.put(i++, R.raw.mr_five_diamonds);
        map.put(i++, R.raw.mr_six_diamonds);
        map.put(i++, R.raw.mr_seven_diamonds);
        map.put(i++, R.raw.mr_eight_diamonds);
        map.put(i++, R.raw.mr_nine_diamonds);
        map.put(i++, R.raw.mr_ten_diamonds);
        map.put(i++, R.raw.mr_jack_diamonds);
        map.put(i++, R.raw.mr_queen_diamonds);
        map.put(i++, R.raw.mr_king_diamonds);

        map.put(i++, R.raw.mr_ace_clubs);
        map.put(i++, R.raw.mr_two_clubs);
        map.put(i++, R.raw.mr_three_clubs);
        map.put(i++, R.raw.mr_four_clubs);
        map.put(i++, R.raw.mr_five_clubs);
        map.put(i++, R.raw.mr_six_clubs);
        map.put(i++, R.raw.mr_seven_clubs);
        map.put(i++, R.raw.mr_eight_clubs);
        map.put(i++, R.raw.mr_nine_clubs);
        map.put(i++, R.raw.mr_ten_clubs);
        map.put(i++, R.raw.mr_jack_clubs);
        map.put(i++, R.raw.mr_queen_clubs);
        map.put(i++, R.raw.mr_king_clubs);

        map.put(i++, R.raw.mr_ace_hearts);
        map.put(i++, R.raw.mr_two_hearts);
        map.put(i++, R.raw.mr_three_hearts);
        map.put(i++, R.raw.mr_four_hearts);
        map.put(i++, R.raw.mr_five_hearts);
        map.put(i++, R.raw.mr_six_hearts);
        map.put(i++, R.raw.mr_seven_hearts);
        map.put(i++, R.raw.mr_eight_hearts);
        map.put(i++, R.raw.mr_nine_hearts);
        map.put(i++, R.raw.mr_ten_hearts);
        map.put(i++, R.raw.mr_jack_hearts);
        map.put(i++, R.raw.mr_queen_hearts);
        map.put(i++, R.raw.mr_king_hearts);
    }


    /**
     * 22 designs keyed by display name, with "Back" first; getAllBackCards lists them in this
     * insertion order.
     */
    private void buildBackMap(Map<String, Integer> out) {

        out.put("Back", R.drawable.back);
        out.put("Aqua", R.drawable.back_aqua);
        out.put("Black", R.drawable.back_black);
        out.put("Blue", R.drawable.back_blue);
        out.put("Blue Weave", R.drawable.back_blue_weave);
        out.put("Butterrick", R.drawable.back_butterrick);
        out.put("Circle", R.drawable.back_circle_blue);
        out.put("Fuchsia", R.drawable.back_fuchsia);
        out.put("Gray", R.drawable.back_gray);
        out.put("Green", R.drawable.back_green);
        out.put("Green Weave", R.drawable.back_green_weave);
        out.put("Lime", R.drawable.back_lime);
        out.put("Maroon", R.drawable.back_maroon);
        out.put("Navy", R.drawable.back_navy);
        out.put("Olive", R.drawable.back_olive);
        out.put("Purple", R.drawable.back_purple);
        out.put("Red", R.drawable.back_red);
        out.put("Silver", R.drawable.back_silver);
        out.put("Teal", R.drawable.back_teal);
        out.put("Teal Weave", R.drawable.back_teal_weave);
        out.put("Venus", R.drawable.back_venus);
        out.put("Yellow", R.drawable.back_yellow);

    }

    /**
     * Returns a new list on each call, in face-map order, with defaultBackResId as each card's
     * back.
     */
    public List<CardInfo> getAllCards() {
        List<CardInfo> list = new ArrayList<>();
        Map<String, Integer> front = getFrontMap();
        Map<String, String> names = getNameMap();
        for (String code : front.keySet()) {
            list.add(new CardInfo(context, code, names.get(code), front.get(code), defaultBackResId));
        }
        return list;


    }

    /**
     * Each design becomes a CardInfo whose code is the design name, whose name is that name
     * prefixed with "Back ", and whose front and back are both the design's drawable.
     */
    public List<CardInfo> getAllBackCards() {
        List<CardInfo> list = new ArrayList<>();
        Map<String, Integer> back = getBackMap();


        for (String name : back.keySet()) {
            list.add(new CardInfo(context, name, "Back " + name, back.get(name), back.get(name)));
        }
        return list;


    }

    public CardInfo getCardByCode(String code) {
        if (code == null) return null;
        // Input is normalized so " qh " matches "QH"; codes use "1" for the ace, so "AS" returns
        // null like any other unknown code.
        code = code.trim().toUpperCase();
        Map<String, Integer> front = getFrontMap();
        Map<String, String> names = getNameMap();
        if (!front.containsKey(code)) return null;
        return new CardInfo(context, code, names.get(code), front.get(code), defaultBackResId);
    }

    /**
     * Picks N random cards from the deck
     */
    public List<CardInfo> pickRandomCards(int count) {
        // A fresh 52-card list is shuffled with a new Random on each call; count is capped at 52,
        // 0 gives an empty list, and a negative count makes subList throw. The result is a view of
        // this shuffled local list.
        List<CardInfo> all = getAllCards();
        Collections.shuffle(all, new Random());
        return all.subList(0, Math.min(count, all.size()));
    }

    /**
     * Get the sound resource ID for a given card
     */
    public int getSoundForCard(CardInfo card) {
        // Get the index of this card
        List<String> allCodes = new ArrayList<>(getFrontMap().keySet());
        // A card's position in the face map's key order is also its sound-map key, e.g. "1D" sits
        // at 13 and maps to mr_ace_diamonds; the keys are copied and scanned on every call.
        int index = allCodes.indexOf(card.code);
        // Codes not in the face map, such as design names from getAllBackCards, give -1 rather
        // than a sound id.
        if (index < 0) return -1;
        return getSoundMap().get(index);
    }


}
