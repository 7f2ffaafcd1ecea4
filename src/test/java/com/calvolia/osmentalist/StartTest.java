/*
 * Checks the start screen under Robolectric: that the listed effect titles appear in order with
 * their subtitle, that an inactive effect stays out of the list, and that a tap opens
 * EffectActivity with the chosen effect id. A second test asks EffectCatalog directly about its
 * size, its lookups and its free count.
 */
package com.calvolia.osmentalist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.calvolia.osmentalist.core.EffectCatalog;
import com.calvolia.osmentalist.views.MainActivity;
import com.calvolia.osmentalist.views.MindReadSys;
import com.calvolia.osmentalist.views.EffectActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startListsTheActiveEffectsInTitleOrderAndOpensOne() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<String> shown = new ArrayList<>();
        Screens.texts(main.getWindow().getDecorView(), shown);

        String[] titles = {"Book Test", "Calculator", "Card Thru Phone", "Clock Force", "Enigma",
                "Ghost in Photo", "Invisible Deck", "Magi-a-Sketch"};
        // at starts at -1 and each title's index must be greater: a missing title gives -1 and
        // fails even as the first, and a title listed too early fails at its turn.
        int at = -1;
        for (String title : titles) {
            int next = shown.indexOf(title);
            assertEquals("order of " + title, true, next > at);
            at = next;
        }
        // The text right after "Book Test" in drawing order is the subtitle of its row.
        assertEquals("A book test on THEIR phone", shown.get(shown.indexOf("Book Test") + 1));
        assertFalse(shown.contains("MindReader"));

        ((View) Screens.withText(main.getWindow().getDecorView(), "Calculator").getParent().getParent()).performClick();
        // Robolectric records the intent rather than starting the activity, so its target and
        // extra can be checked.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(EffectActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("calculator", next.getStringExtra(EffectActivity.EXTRA_EFFECT));
    }

    @Test
    public void catalogueKeepsInactiveEffectsOutOfTheListButFindsThem() {
        // The catalogue holds 8 effects in all; lookups still find inactive ones, and an unknown
        // or null id gives null.
        assertEquals(8, EffectCatalog.all().size());
        assertSame(MindReadSys.class, EffectCatalog.byId("mindreader").screen);
        assertFalse(EffectCatalog.byId("square").active);
        assertNull(EffectCatalog.byId("nothing"));
        assertNull(EffectCatalog.byId(null));
        assertEquals(4, EffectCatalog.freeCount());
    }
}
