/*
 * Drives MindReadProtocol.processSpeech with spoken turns on an MrResponse and checks the card
 * fields and reply it leaves. Each test feeds its turns in order to one card, through one protocol
 * kept for the test. The tests cover longer phrases read before their shorter cues, a cue heard
 * again once its group word follows, the order of yes, correct and good, and a reset to IDLE after
 * which speech changes nothing.
 */
package com.calvolia.osmentalist.core;

import static org.junit.Assert.assertEquals;

import com.calvolia.osmentalist.R;
import com.calvolia.osmentalist.models.MrResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MindReadProtocolTest {
    private final MindReadProtocol protocol = new MindReadProtocol();

    /**
     * Starts a card in LISTENING and feeds every turn to it in order, as one performance.
     */
    private MrResponse listening(String... turns) {
        MrResponse card = new MrResponse();
        card.runtime = MrResponse.RuntimePhase.LISTENING;
        for (String turn : turns) protocol.processSpeech(turn, card);
        return card;
    }

    @Test
    public void kingPhrasesAreReadBeforeTheirShorterCues() {
        assertEquals(38, listening("Now tell us the card!").cardRank);     // King of Clubs
        assertEquals(12, listening("now tell me the card").cardRank);      // King of Spades
        assertEquals(51, listening("tell me the card").cardRank);          // King of Hearts
        MrResponse diamonds = listening("tell us the card");
        assertEquals(25, diamonds.cardRank);
        assertEquals(R.raw.mr_king_diamonds, diamonds.reply);
        assertEquals(MrResponse.RuntimePhase.RESPONSE, diamonds.runtime);
    }

    @Test
    public void aCueWithoutItsGroupWordIsHeardAgain() {
        MrResponse card = listening("tell me");
        // A cue without its group word leaves the suit at -1 and asks to be heard again.
        assertEquals(-1, card.cardSuit);
        assertEquals(R.raw.insufficent, card.reply);
        protocol.processSpeech("tell me what you see", card);
        assertEquals(3, card.cardSuit);
        assertEquals(16, card.cardGroup);
        assertEquals(R.raw.mr_card_is_red, card.reply);
    }

    @Test
    public void yesWinsOverCorrectForThePacketAndKeysGoYesCorrectGood() {
        MrResponse card = listening("now tell me what", "yes that is correct");
        assertEquals(0, card.cardPacket);
        assertEquals(R.raw.mr_the_card_is_spades, card.reply);
        protocol.processSpeech("right, okay", card);
        assertEquals(1, card.cardKey);                                      // CORRECT over GOOD
        assertEquals(1, card.cardRank);                                     // Two of Spades

        // 3 * 13 + 11 is 50, reached through "tell me the name", then "correct", then "ok".
        assertEquals(3 * 13 + 11, listening("tell me the name", "correct", "ok").cardRank);
    }

    @Test
    public void doThatAgainResetsAndIdleIgnoresSpeech() {
        MrResponse card = listening("now tell us what", "do that again");
        assertEquals(-1, card.cardSuit);
        assertEquals(MrResponse.RuntimePhase.IDLE, card.runtime);
        protocol.processSpeech("now tell us the card", card);
        // In IDLE the card keeps its key at -1 and its earlier reply.
        assertEquals(-1, card.cardKey);
        assertEquals(R.raw.mr_card_is_black, card.reply);                   // left as it was
    }
}
