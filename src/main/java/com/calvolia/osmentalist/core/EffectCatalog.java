/*
 * Holds a fixed catalog of twelve effect descriptions and answers three queries over it. Each
 * Effect is an immutable record built once when the class initializes. It holds an id, display
 * text, an icon resource, a target class, two flags, a Setup kind and a long instruction text.
 * sortedByTitle orders the entries case-insensitively by title and freezes the list. all() filters
 * that list to active entries, byId() searches every entry including inactive ones, and
 * freeCount() counts entries that are both free and active. The list never changes after
 * initialization, so repeated calls with the same arguments give the same results.
 */
package com.calvolia.osmentalist.core;

import com.calvolia.osmentalist.R;
import com.calvolia.osmentalist.views.BookTestActivity;
import com.calvolia.osmentalist.views.CardThroughPhoneActivity;
import com.calvolia.osmentalist.views.ClockForce;
import com.calvolia.osmentalist.views.DrawingDuplicationActivity;
import com.calvolia.osmentalist.views.EnigmaActivity;
import com.calvolia.osmentalist.views.GhostInPhotoActivity;
import com.calvolia.osmentalist.views.InvisibleDeckActivity;
import com.calvolia.osmentalist.views.MagicSquareActivity;
import com.calvolia.osmentalist.views.MindReadSys;
import com.calvolia.osmentalist.views.RemoteBookTestActivity;
import com.calvolia.osmentalist.views.RemoteCalculatorActivity;
import com.calvolia.osmentalist.views.SignedCardActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Static-only holder: the private constructor blocks instances, and every query reads the single
 * EFFECTS list built during class initialization.
 */
public final class EffectCatalog {
    public static final String UNLOCK_PRODUCT_ID = "osmentalist.all";

    /**
     * Kind of configuration an effect declares, one value per entry. CLOCK is used only by
     * "clock", CARD by "card_thru" and CARD_COVERT by "ghost". OUTPUTS is used by "remote" and
     * "invisible", CALC by "calculator", and NONE by every other entry. The catalog only stores
     * the value and never branches on it.
     */
    public enum Setup { NONE, CARD, CARD_COVERT, CLOCK, OUTPUTS, CALC }

    /**
     * Immutable record: all fields are public and final, with no getters. The constructor has
     * package access, so entries can only be created from within this package, as the literal list
     * below does.
     */
    public static final class Effect {
        /**
         * id is the exact, case-sensitive key that byId matches, and it must be unique. title is
         * the sort key and is not unique: "Book Test" is the title of both "book" and "remote".
         * settingsKey is null for clock, duplication, book, enigma, signed, mindreader and square.
         * Note that "remote" has settingsKey "book", the same string as another entry's id. byId
         * looks only at id, so byId("book") returns the inactive book entry, not the remote one.
         */
        public final String id, title, blurb, settingsKey;
        /**
         * Android drawable resource id taken from the generated R class, stored as a plain int.
         */
        public final int iconRes;
        /**
         * Class object stored per entry and never instantiated or checked here. Class<?> accepts
         * any class, so a wrong type would not be caught by the catalog.
         */
        public final Class<?> screen;
        /**
         * Independent flags. active alone decides membership in all(), while freeCount() needs
         * both flags. An entry with active false is still returned by byId(). The free flag is
         * kept on inactive entries too, as on "book" and "square".
         */
        public final boolean free, active;
        /**
         * Non-null on every entry in the list below. NONE, not null, marks an effect with nothing
         * to configure.
         */
        public final Setup setup;
        /** Instruction text for the effect. */
        public final String learn;

        /**
         * The argument order differs from the field order: active is the second parameter and free
         * the seventh. Both are booleans, so swapping them still compiles and silently changes
         * all() and freeCount(). For example, "card_thru" passes active=true, free=false and
         * therefore counts as active but not free. No argument is validated, and null is stored as
         * given; settingsKey is deliberately null for several entries.
         */
        Effect(String id, boolean active, String title, String blurb, int iconRes,
               Class<?> screen, boolean free, Setup setup, String settingsKey, String learn) {
            // Plain field assignment with no copying. Strings and Class objects are immutable, so
            // each record is fixed once the constructor returns.
            this.id = id; this.active = active; this.title = title; this.blurb = blurb;
            this.iconRes = iconRes; this.screen = screen; this.free = free;
            this.setup = setup; this.settingsKey = settingsKey; this.learn = learn;
        }
    }

    /**
     * Built once at class initialization from twelve literal entries, active or not. sortedByTitle
     * reorders them, so the order written here only matters between entries with equal titles. The
     * resulting order is: Book Test ("book"), Book Test ("remote"), Calculator, Card Thru Phone,
     * Clock Force, Enigma, Ghost in Photo, Invisible Deck, Magi-a-Sketch, Magic Square,
     * MindReader, Signed Card In Phone. Each learn text separates its sections with a blank line
     * and opens each with an upper-case heading line. A new entry needs a unique id, because byId
     * returns the first match in this order.
     */
    private static final List<Effect> EFFECTS = sortedByTitle(Arrays.asList(
            new Effect("clock", true, "Clock Force",
                    "A free choice that always lands on your card",
                    R.drawable.icon_clock_destination, ClockForce.class, true, Setup.CLOCK, null,
                    "WHAT IT IS\nA card-forcing utility. The spectator picks a number and moves "
                            + "a jewel around a circle of twelve playing cards, eliminating cards as "
                            + "they go. It feels completely free, yet the jewel always ends on YOUR "
                            + "card. Reveal it any way you like: a sealed envelope, a wallet, the "
                            + "one reversed card in the deck, a prediction written on your hand.\n\n"
                            + "SETUP\nChoose three force cards below and prepare a reveal for each, "
                            + "in order. Each finished performance moves on to the next card (marked "
                            + "with a star), so you can repeat it with a different ending. "
                            + "Restarting an unfinished one keeps the same card.\n\n"
                            + "PERFORMANCE\n"
                            + "1. The spectator sets any number from 5 to 15 and taps OK.\n"
                            + "2. They drag the jewel onto the glowing ring outside the circle.\n"
                            + "3. They move the jewel their number of steps clockwise, then the "
                            + "same number counterclockwise.\n"
                            + "4. Cards vanish as you direct; two more moves (2, then 4) and the "
                            + "jewel rests on one card - your force card.\n"
                            + "5. Reveal your prediction.\n\n"
                            + "Self-working. A wrong drag slides back, so the path is always exact. "
                            + "The ring, the final position and the other cards change every time."),
            new Effect("duplication", true, "Magi-a-Sketch",
                    "They sketch on their phone - you sketch the same thing",
                    R.drawable.icon_duplication, DrawingDuplicationActivity.class, true,
                    Setup.NONE, null,
                    "EFFECT\nYou both hold a Magi-a-Sketch drawing toy - yours on your phone, "
                            + "theirs on THEIR phone. They secretly sketch anything and wipe it "
                            + "away. You read their mind and sketch the same thing in charcoal - "
                            + "the same subject in your own hand, never a copy.\n\n"
                            + "A ThoughtWire effect - needs an internet connection.\n\n"
                            + "PERFORMANCE\n"
                            + "1. Your toy shows a QR code on its screen. They scan it and the "
                            + "same toy opens on their phone. (Long-press the name on your toy "
                            + "to share the link instead.)\n"
                            + "2. Turn away. They draw with a finger - an animal, a face, "
                            + "anything. ERASE, or turning their phone over and shaking it, "
                            + "wipes their screen. DONE wipes it for good: \"Nothing was saved.\"\n"
                            + "3. Arrival cue: a period appears after \"Magi-a-Sketch\" on your "
                            + "frame once their strokes are coming in, two periods once they tap "
                            + "DONE.\n"
                            + "4. DOUBLE-TAP the QR code. It clears; your screen is blank.\n"
                            + "5. PEEK: hold the TOP-LEFT corner of your screen - their drawing "
                            + "shows faintly while your finger is down.\n"
                            + "6. DRAW: move your finger across the screen as if sketching. "
                            + "Your own strokes are never shown - a charcoal version of their "
                            + "drawing appears as your finger moves: simplified, a little wider "
                            + "or taller, each part drifting slightly from where they put it, a "
                            + "few small details left out, and soft shading added to the larger "
                            + "shapes. Lifting your finger pauses it. Keep \"drawing\" until it is "
                            + "complete. Pace it like real drawing - slow, with pauses to "
                            + "\"concentrate\".\n"
                            + "7. Turn the phones around together.\n\n"
                            + "Only what they drew after their last erase is used, so a false "
                            + "start never shows up in yours.\n"
                            + "ERASE on your toy, or turning your phone over and shaking it, wipes "
                            + "YOUR sketch only - their drawing is kept, so you can draw it again.\n"
                            + "NEW clears everything for the next performance and brings the QR "
                            + "code back."),
            new Effect("card_thru", true, "Card Thru Phone",
                    "A real card melts into the screen",
                    R.drawable.icon_card_thru_phone, CardThroughPhoneActivity.class, false,
                    Setup.CARD, "card_through_phone",
                    "EFFECT\nA real card held behind the phone visibly passes into the screen.\n\n"
                            + "SETUP\nSet the card below to match your real card.\n\n"
                            + "PERFORMANCE (the screen shows only the camera)\n"
                            + "1. Hold the card behind the phone so it shows on screen.\n"
                            + "2. SECRET TAP 1: tap on the card's image. The picture freezes (it "
                            + "still looks live). Quietly lower or ditch the real card.\n"
                            + "3. SECRET TAP 2: tap anywhere as you push the card in. A ripple, "
                            + "the live camera returns, and the card is inside the screen. "
                            + "Spectators can drag it around.\n"
                            + "4. Optional: double-tap the card to pull it back out, then produce "
                            + "the real one."),
            new Effect("ghost", true, "Ghost in Photo",
                    "Their thought-of card appears in a photo",
                    R.drawable.icon_ghost_in_photo, GhostInPhotoActivity.class, true,
                    Setup.CARD_COVERT, "ghost_photo",
                    "EFFECT\nYou photograph the spectator. As the photo develops, the card they "
                            + "named appears faintly in the background like a ghost.\n\n"
                            + "PERFORMANCE\n"
                            + "1. Aim at the spectator and tap the shutter. The photo freezes "
                            + "under a gray veil.\n"
                            + "2. Preset mode: one tap on the photo develops it with the card set "
                            + "below.\n"
                            + "   Covert mode: they name any card; tap the photo twice - the first "
                            + "tap's column is the suit (Clubs, Hearts, Spades, Diamonds left to "
                            + "right), the second tap's height is the value (13 bands, Ace at the "
                            + "top to King at the bottom).\n"
                            + "3. Their card develops in the background.\n"
                            + "4. Save keeps the photo in Pictures/OsMentalist. Retake resets."),
            new Effect("book", false, "Book Test",
                    "Any word in any book - you know it",
                    R.drawable.icon_book_test, BookTestActivity.class, true, Setup.NONE, null,
                    "EFFECT\nThe spectator picks one of four books, any page, any word. You "
                            + "reveal the word.\n\n"
                            + "Needs an internet connection.\n\n"
                            + "PERFORMANCE\n"
                            + "1. They pick a book, flip to any page and long-press a word to "
                            + "highlight it, just like a normal e-reader, then hand the phone "
                            + "back.\n"
                            + "2. PEEK: hold the footer line (\"Loc ... of ...\") at the bottom. "
                            + "The word and its location show while your finger is down.\n"
                            + "3. Reveal it however you like.\n\n"
                            + "Back closes menus, then the book, then the effect."),
            new Effect("remote", true, "Book Test", "A book test on THEIR phone",
                    R.drawable.icon_remote_test, RemoteBookTestActivity.class, false,
                    Setup.OUTPUTS, "book",
                    "EFFECT\nThe spectator uses their own phone to pick a book and a word. You "
                            + "never touch their phone and still know the word.\n\n"
                            + "Needs an internet connection.\n\n"
                            + "PERFORMANCE\n"
                            + "1. They scan the QR code (or use Share / Copy to send the link).\n"
                            + "2. On their phone they pick a book, scroll through text, and "
                            + "long-press any word.\n"
                            + "3. Arrival cue: a small period appears after the title.\n"
                            + "4. PEEK: hold the QR code - the word and book appear in quiet gray "
                            + "onthe bottom line.\n\n"
                            + "SECRET OUTPUTS\nThe on-screen peek always works. In Setup below "
                            + "you can add any combination of:\n"
                            + "- Earbuds: the moment it arrives you hear the book, then the word, "
                            + "then its spelling. Long-press the title to mute or unmute (one buzz "
                            + "= on, two = muted). It never uses the phone speaker.\n"
                            + "- Vibrate: the same order in buzzes. BOOK as short buzzes (1 Sherlock "
                            + "Holmes, 2 Treasure Island, 3 Dracula, 4 Alice), a pause, the word's "
                            + "FIRST LETTER in Morse code, a pause, then its LENGTH - one long buzz "
                            + "per 5 letters, one short per letter. Dracula, \"garden\" = short "
                            + "short short, pause, long long short (G), pause, long short (6).\n"
                            + "- PeekSmith and Bond Bluetooth displays are available.\n"
                            + "Double-tap the QR code to repeat whichever outputs are on.\n\n"
                            + "\"Clear\" erases the word before the next show."),
            new Effect("enigma", true, "Enigma",
                    "Their phone encrypts a secret - Turing's machine decodes it",
                    R.drawable.icon_enigma, EnigmaActivity.class, false, Setup.NONE, null,
                    "EFFECT\nThe spectator's own phone becomes the Enigma machine. Each step of "
                            + "arithmetic is a rotor scrambling a personal secret into a number no "
                            + "one could ever work back from. Your phone becomes Alan Turing's "
                            + "code-breaking machine - and the decoding key was ready before they "
                            + "began: a square where every path decodes to their number.\n\n"
                            + "Needs an internet connection.\n\n"
                            + "PERFORMANCE\n"
                            + "1. They scan the QR code. On their phone an ENIGMA machine opens - "
                            + "brass lettering, turning rotors, a working keyboard.\n"
                            + "2. Tell the story below while they \"encrypt\" their secret.\n"
                            + "3. A period after the title means a number has arrived. PEEK: hold "
                            + "the QR code to see their current total.\n"
                            + "4. When they have pressed the final equals, DOUBLE-TAP the QR code. "
                            + "The key appears - headed ENIGMA, complete, no number shown.\n"
                            + "5. \"Prove it\" decodes every path to their number. They show "
                            + "their screen. \"Again\" returns for the next performance.\n"
                            + "Out of range? The double-tap does nothing and you feel two short "
                            + "buzzes - add a \"rotor\": \"now subtract 300\".\n\n"
                            + "THE STORY\n"
                            + "\"In 1940 the most dangerous object in the world was a box with a "
                            + "keyboard. The Germans called it Enigma. You typed a message in and "
                            + "it came out scrambled through rotors and wiring into something no "
                            + "human could read. More settings than there are stars in the sky. "
                            + "They believed it was unbreakable.\n"
                            + "Scan this. Your phone is now an Enigma machine.\n"
                            + "Every Enigma message began with something only the sender knew. "
                            + "Yours will be your birthday. Don't say it. Type your birth month "
                            + "as a number.\n"
                            + "That's the first rotor. Now multiply by the day you were born - "
                            + "second rotor; already scrambled. Add your age - third rotor; even "
                            + "you couldn't work backwards now. And the Germans always added a "
                            + "final twist of their own: add 20. Press equals.\n"
                            + "That number is your encrypted message. Keep it to yourself.\"\n"
                            + "(Double-tap.)\n"
                            + "\"At Bletchley Park a young mathematician named Alan Turing built "
                            + "a machine to fight Enigma. It didn't guess. It searched for "
                            + "patterns that hold true no matter which way you read the message - "
                            + "a perfect cipher has a perfect key. This is that key. I made it "
                            + "before you ever touched that phone.\"\n"
                            + "(Prove it.)\n"
                            + "\"Across... down... corner to corner... the corners... the "
                            + "center... any block. Every path decodes to one number. For the "
                            + "first time - tell everyone your encrypted message.\"\n"
                            + "(They say it. Turn the key to the audience.)\n"
                            + "\"Turing broke Enigma; historians say he shortened the war by two "
                            + "years. Tonight his machine broke yours.\"\n"
                            + "Optional - Dissolve: \"And like every secret from Bletchley "
                            + "Park... it vanishes.\"\n\n"
                            + "OTHER SECRETS\nAny source from the Magic Square page works - coin "
                            + "year, bill serial, phone number, birthday - every one stays in "
                            + "range. Call each step a rotor.\n\n"
                            + "HISTORY, IF ASKED\nEnigma was the German machine that encrypted "
                            + "messages. Turing's machine at Bletchley Park - the Bombe - found "
                            + "the daily Enigma settings so messages could be read. His 1936 "
                            + "\"universal machine\" is the idea behind every computer since."),
            new Effect("calculator", true, "Calculator", "Their birthday - from math that can't be undone",
                    R.drawable.icon_calculator, RemoteCalculatorActivity.class, true,
                    Setup.CALC, "calc",
                    "EFFECT\nThe spectator opens an ordinary calculator on their OWN phone and "
                            + "you talk them through some arithmetic. The total is meaningless - "
                            + "nobody could work back from it - yet you reveal their birthday, "
                            + "month and day.\n\n"
                            + "Needs an internet connection.\n\n"
                            + "PERFORMANCE\n"
                            + "1. They scan the QR code (or use Share / Copy to send the link). A "
                            + "plain calculator opens on their phone - no instructions, nothing to "
                            + "explain.\n"
                            + "2. Turn away and guide them with the script below.\n"
                            + "3. Arrival cue: a small period appears after the title once "
                            + "numbers come in.\n"
                            + "4. PEEK: hold the QR code - the secret appears in quiet gray on the "
                            + "bottom line.\n"
                            + "5. Build the reveal slowly: the season, the month, then the day.\n\n"
                            + "SCRIPT - BIRTH MONTH AND DAY\n"
                            + "(Setup: Birthday mode, Month = entry 1, Day = entry 2.)\n"
                            + "\"Open the calculator and keep it to yourself. Think of your "
                            + "birthday - only the month and the day.\n"
                            + "Type the number of your birth month. January is one, December is "
                            + "twelve.\n"
                            + "Press plus, and type the day of the month you were born. Press "
                            + "equals.\n"
                            + "Now make it harder. Multiply by any number you like - the bigger "
                            + "the better. Press equals.\n"
                            + "Finally, add your age... or your lucky number if you'd rather keep "
                            + "that private. Press equals.\n"
                            + "Look at that total. Adding and multiplying scrambled everything - "
                            + "there's no way back from that number to your birthday. Not for me, "
                            + "not for a mathematician. Concentrate on the day you were born...\"\n"
                            + "Reveal: \"You're a summer baby... July. And the day... the "
                            + "fourteenth.\"\n\n"
                            + "DEEPER COVER (VARIATION)\n"
                            + "(Setup: Birthday mode, Month = entry 2, Day = entry 3.)\n"
                            + "\"Type any number at all - your house number, anything. Press "
                            + "plus and add your birth month. Press times, then type the day you "
                            + "were born. Press equals. Now add your age.\"\n"
                            + "The first number on their screen is random, so nothing ever "
                            + "looks like a date.\n\n"
                            + "OTHER USES\nNumber mode reveals any single entry - a thought-of "
                            + "number, the last four digits of their phone number, their PIN-style "
                            + "lucky number, the coins in their pocket. Tape mode shows every "
                            + "number they typed, for routines of your own.\n\n"
                            + "TIPS\n"
                            + "- If they make a slip: \"Press AC and start over\" - AC restarts "
                            + "the capture too.\n"
                            + "- Stay turned away; you never need to see their screen.\n"
                            + "- Earbuds speak \"July 14th\"; vibrate buzzes the month, a pause, "
                            + "then the day (long = 5, short = 1). Number mode buzzes each digit "
                            + "(0 = two longs).\n"
                            + "- \"Clear\" erases the numbers before the next show."),
            new Effect("invisible", true, "Invisible Deck",
                    "They pick on their phone - it's the one reversed card",
                    R.drawable.icon_invisible_deck, InvisibleDeckActivity.class, false,
                    Setup.OUTPUTS, "deck",
                    "EFFECT\nThe spectator chooses any card on their own phone and sends it "
                            + "\"into the deck\". The boxed deck on the table has one card "
                            + "reversed - theirs.\n\n"
                            + "Needs an internet connection and an Invisible Deck.\n\n"
                            + "PERFORMANCE\n"
                            + "1. The boxed deck is on the table from the start.\n"
                            + "2. They scan the QR code; a shuffled deck opens on their phone. "
                            + "They touch a card, confirm it and send it into the deck. It "
                            + "vanishes. They never say it.\n"
                            + "3. Arrival cue: a small period appears after the title.\n"
                            + "4. PEEK: hold the QR code - the card shows in quiet gray on the "
                            + "bottom line.\n"
                            + "5. Spread to the reversed card and set it aside face down. Only "
                            + "now ask them to name their card. Turn it over.\n\n"
                            + "SECRET OUTPUTS\nThe on-screen peek always works. In Setup below "
                            + "you can add any combination of:\n"
                            + "- Earbuds: the card is spoken into your ear the moment it arrives. "
                            + "Long-press the title to mute or unmute.\n"
                            + "- Vibrate: the phone buzzes the card. First the SUIT as short "
                            + "buzzes in CHaSeD order (1 Clubs, 2 Hearts, 3 Spades, 4 Diamonds), "
                            + "a pause, then the VALUE: one long buzz per 5, one short per 1 (Ace "
                            + "1, Jack 11, Queen 12, King 13). Queen of Hearts = short short, "
                            + "pause, long long short short.\n"
                            + "- PeekSmith and Bond Bluetooth displays are available.\n"
                            + "Double-tap the QR code to repeat whichever outputs are on."),
            new Effect("signed", false, "Signed Card In Phone",
                    "Their signed card ends up inside your phone",
                    R.drawable.icon_signed_card, SignedCardActivity.class, false, Setup.NONE,
                    null,
                    "EFFECT\nA signed card vanishes and appears inside your phone - a real "
                            + "photo of their signature - and you send it to them.\n\n"
                            + "The screen is plain black. A tiny faint dot bottom-right is your "
                            + "cue: gray = idle, blue = watching, green = captured.\n\n"
                            + "PERFORMANCE\n"
                            + "1. Before taking the phone out, tap the black screen once to arm "
                            + "it.\n"
                            + "2. The chosen card lies face up on the deck; they sign it. While "
                            + "\"looking for the pen\", set the phone screen-up on the signed "
                            + "card, lowering it steadily over about a second. When the lens is "
                            + "covered the dot turns green.\n"
                            + "   (If the lens doesn't end up covered, one tap while armed "
                            + "finishes the capture.)\n"
                            + "3. Lose the card by your own method.\n"
                            + "4. At the climax tap the screen: their signed card materializes.\n"
                            + "5. \"Send it to you\" shares the photo; when you return, it fades "
                            + "from the phone.\n\n"
                            + "Long-press anywhere to reset. The camera switches off after 90 "
                            + "seconds unarmed."),
            new Effect("mindreader", false, "MindReader",
                    "Your phone names their card", R.drawable.icon_mind_reader,
                    MindReadSys.class, false, Setup.NONE, null,
                    "EFFECT\nThe phone names the spectator's freely chosen card out loud.\n\n"
                            + "PERFORMANCE\n"
                            + "See the instructions on the MindReader screen."),
            new Effect("square", false, "Magic Square",
                    "Any number - every line adds up to it", R.drawable.icon_magic_square,
                    MagicSquareActivity.class, true, Setup.NONE, null,
                    "EFFECT\nA spectator calls out any number from 34 to 999. Instantly a 4x4 "
                            + "square fills in where every row, column, diagonal and more adds up "
                            + "to their number.\n\n"
                            + "PERFORMANCE\n"
                            + "1. Type their number on the keypad and tap the check.\n"
                            + "2. The square fills itself in, one cell at a time.\n"
                            + "3. \"Prove it\" walks through every row, column, both diagonals, "
                            + "the corner blocks, the center block and the four corners, showing "
                            + "each sum.\n"
                            + "4. \"Dissolve\" breaks the numbers into dust; only their number "
                            + "remains.\n\n"
                            + "\"New number\" starts over. Built for tablets; works on any "
                            + "screen.\n\n"
                            + "REMOTE MODE (FULL COLLECTION)\n"
                            + "The number comes from the spectator's own phone - and the square "
                            + "is already waiting for it.\n"
                            + "1. Tap \"Remote\" under the keypad. They scan the QR code; a plain "
                            + "calculator opens on their phone.\n"
                            + "2. Guide them with a script below to a total they keep to "
                            + "themselves.\n"
                            + "3. PEEK: hold the QR code to see their current total. A period "
                            + "after the title means a total has arrived.\n"
                            + "4. When they are finished, DOUBLE-TAP the QR code. The completed "
                            + "square fades in - no number shown, no keypad. \"I made this before "
                            + "we started.\"\n"
                            + "5. Tap \"Prove it\": every row, column, diagonal and block adds up "
                            + "to the number on THEIR screen. Have them hold up their phone. "
                            + "\"Again\" returns to the QR screen.\n"
                            + "Out of range (below 34 or above 999)? The double-tap does nothing "
                            + "and you feel two short buzzes - add a step such as \"now subtract "
                            + "300\" and double-tap again.\n\n"
                            + "SCRIPT - BIRTHDAY TOTAL (ALWAYS 38 TO 475)\n"
                            + "\"Type the number of your birth month. Multiply it by 37. Now add "
                            + "the day of the month you were born, and press equals. Don't tell me "
                            + "the total - just keep it in your mind.\"\n\n"
                            + "SCRIPT - FREE CHOICE (ALWAYS 41 TO 892)\n"
                            + "\"Type any two-digit number. Press plus, and type any other "
                            + "two-digit number. Press times, and type any number from 2 to 4. "
                            + "Press equals. Finally add your age, and press equals.\"\n"
                            + "(Two-digit numbers only - if someone types a single digit, glance "
                            + "at the peek before you double-tap.)\n\n"
                            + "CHOOSE YOUR SOURCE\n"
                            + "The calculator captures whatever they type, so the number can come "
                            + "from anything they have. Ask in this order and use the first one "
                            + "they can do: \"Got a coin on you? No? A bill? Your phone? ...Then "
                            + "let's use your birthday.\" Every script below always lands between "
                            + "34 and 999 (ages 13 to 100). The final \"add\" step is just part of "
                            + "the ritual - say it like it matters.\n\n"
                            + "COIN YEAR (38 TO 251)\n"
                            + "\"Take any coin and look at the year. Type it in. Subtract 1900. "
                            + "Add your age. Add 25 - for luck. Press equals.\"\n\n"
                            + "BILL SERIAL NUMBER (43 TO 427)\n"
                            + "\"Take any bill and look at the serial number. Type its last two "
                            + "digits. Multiply by 3. Add your age. Add 30. Press equals.\"\n\n"
                            + "PHONE NUMBER (38 TO 422)\n"
                            + "\"Think of your phone number - just the first two digits. Type "
                            + "them. Multiply by 3. Add your age. Add 25. Press equals.\"\n\n"
                            + "BIRTH MONTH TIMES DAY (34 TO 492)\n"
                            + "\"Type your birth month as a number. Multiply by the day you were "
                            + "born. Add your age. Add 20. Press equals.\"\n\n"
                            + "BIRTH MONTH AND DAY (38 TO 475)\n"
                            + "\"Type your birth month. Multiply by 37. Add the day you were "
                            + "born. Press equals.\"\n\n"
                            + "The calculator works each step as it is entered, left to right - "
                            + "exactly the order you speak it. Wait for the final equals before "
                            + "you double-tap.")));

    /**
     * Blocks instantiation; everything in the class is reached statically.
     */
    private EffectCatalog() {}

    /** Returns an unmodifiable copy ordered by title, ignoring case. */
    private static List<Effect> sortedByTitle(List<Effect> source) {
        // Copies into a new ArrayList so the sort works on a list owned only by this method. The
        // fixed-size list from Arrays.asList is left untouched.
        List<Effect> ordered = new ArrayList<>(source);
        // ArrayList.sort is stable, so entries with equal titles keep their source order: "book"
        // stays ahead of "remote". compareToIgnoreCase compares char by char after case folding.
        // So "Magi-a-Sketch" sorts before "Magic Square", because '-' comes before 'c'.
        // "Calculator" sorts before "Card Thru Phone", because 'l' comes before 'r'.
        ordered.sort((left, right) -> left.title.compareToIgnoreCase(right.title));
        // The wrapper throws UnsupportedOperationException on add, remove, set or sort. Because
        // `ordered` is local and never escapes unwrapped, the catalog order cannot be changed
        // afterwards.
        return Collections.unmodifiableList(ordered);
    }

    /**
     * Builds a new list on every call, keeping title order and dropping entries whose active flag
     * is false. With the current data it returns eight entries: Book Test ("remote"), Calculator,
     * Card Thru Phone, Clock Force, Enigma, Ghost in Photo, Invisible Deck and Magi-a-Sketch. The
     * result is unmodifiable, so a caller that wants to reorder or extend it must copy it first.
     */
    public static List<Effect> all() {
        // Fresh per call, so the filtered lists of separate calls share no state.
        List<Effect> active = new ArrayList<>();
        // Iterates EFFECTS in its sorted order, which is why the output needs no sorting of its
        // own.
        for (Effect effect : EFFECTS) {
            // Only the active flag is tested here; free plays no part in which entries are listed.
            if (effect.active) active.add(effect);
        }
        // Same read-only wrapping as sortedByTitle. The backing list is local, so the wrapper is
        // the only way to reach it.
        return Collections.unmodifiableList(active);
    }

    /**
     * Linear scan over all twelve entries, inactive ones included, so an id can be resolved even
     * when all() hides it. For example, byId("signed") finds the Signed Card In Phone entry
     * although its active flag is false. Matching is exact and case-sensitive, so "Clock" finds
     * nothing while "clock" finds Clock Force. Any id that matches no entry yields null.
     */
    public static Effect byId(String id) {
        // equals(null) would return false for every entry, so this check does not change the
        // result. It only skips the scan when the id is null.
        if (id == null) return null;
        // Scan order is title order, which only matters if two entries ever share an id.
        for (Effect effect : EFFECTS) {
            // Returns the shared record itself; its fields are final, so the caller cannot alter
            // the catalog through it.
            if (effect.id.equals(id)) return effect;
        }
        // Reached for any unknown id, so callers must handle a null result.
        return null;
    }

    /**
     * Counts entries that are both free and active. With the current data that is clock,
     * duplication, ghost and calculator, so the result is 4. "book" and "square" are marked free
     * but are inactive, so they are not counted. The scan runs over EFFECTS directly instead of
     * all(), avoiding the list all() would allocate. The count equals the number of free entries
     * within all().
     */
    public static int freeCount() {
        int count = 0;
        // Every one of the twelve entries is checked; the order does not matter for a count.
        for (Effect effect : EFFECTS) {
            // Both flags must hold. Dropping the active test would raise the current result from 4
            // to 6 by adding the two inactive free entries.
            if (effect.free && effect.active) count++;
        }
        // Zero if no active entry is free; the value is the same on every call because the catalog
        // never changes.
        return count;
    }
}
