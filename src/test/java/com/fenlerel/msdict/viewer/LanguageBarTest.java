/*
 * Runs the whole app through StartedApp, searches for pe, and checks both the word list and the
 * bar's visible texts after each tap of the switch button.
 */
package com.fenlerel.msdict.viewer;

import static com.fenlerel.msdict.viewer.SearchResults.listed;
import static com.fenlerel.msdict.viewer.SearchResults.type;
import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The search screen's language bar switches between the two directions of the configured pair. */
@RunWith(RobolectricTestRunner.class)
public class LanguageBarTest {

    @Test
    public void theBarSwitchesTheSearchToTheOtherDictionaryAndBack() throws Exception {
        try (StartedApp s = StartedApp.start()) {
            assertEquals("[pear]", type(s, "pe").toString());
            View bar = s.main.findViewById(R.id.linearLanguageBar);
            assertEquals("English-Spanish\nSwitch\nSpanish-English\n", StartedApp.texts(bar));

            // In English-Spanish, pe lists pear. After the switch it lists the Spanish word pera
            // and the two direction labels swap sides. A second tap restores both.
            s.main.findViewById(R.id.buttonSwitchlanguage).performClick();
            assertEquals("[pera]", listed(s, "pe").toString());
            assertEquals("Spanish-English\nSwitch\nEnglish-Spanish\n", StartedApp.texts(bar));

            s.main.findViewById(R.id.buttonSwitchlanguage).performClick();
            assertEquals("[pear]", listed(s, "pe").toString());
            assertEquals("English-Spanish\nSwitch\nSpanish-English\n", StartedApp.texts(bar));
        }
    }
}
