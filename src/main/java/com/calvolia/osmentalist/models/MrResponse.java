/*
 * Mutable holder for one reading's card fields, a reply, a resource id and a runtime phase; -1
 * means unset, and reset returns most fields to these initial values.
 */
package com.calvolia.osmentalist.models;

public class MrResponse {
    public int cardSuit = -1;
    public int cardGroup = -1;
    public int cardPacket = -1;
    public int cardKey = -1;
    public int cardRank = -1;
    public int reply = -1;
    public int resId = -1;
    public boolean suspenseDone = false;
    /**
     * The phase starts at IDLE, and reset sets it back to IDLE.
     */
    public RuntimePhase runtime = RuntimePhase.IDLE;

    public enum RuntimePhase {
        IDLE,
        LISTENING,
        SUSPENSE,
        RESPONSE,
        DONE
    }

    public void reset() {
        cardSuit = -1;
        cardGroup = -1;
        cardPacket = -1;
        cardKey = -1;
        resId = -1;
        suspenseDone = false;
        runtime = RuntimePhase.IDLE;
    }
}
