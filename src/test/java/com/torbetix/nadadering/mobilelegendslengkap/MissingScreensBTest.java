/*
 * Opens each listed screen through ScreenTests with the player bound, gives an asset the shared
 * TONE_TAGS, and compares the first track's whole info dialog text. It then checks the toast shown
 * when no track is given.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import static com.torbetix.nadadering.mobilelegendslengkap.ScreenTests.*;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** Screens 442203..442222 opened from the home screen: an asset's tags through each screen's helpers, and the failure toast. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class MissingScreensBTest {
    /**
     * The title, artist and album lines that most screens here show first.
     */
    private static final String TONE = "Track 1|Artist: Tone maker|Album: Tones|";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {Audio442203.class, TONE + "Year: 2020|Description: A short 440 Hz tone.|"},
                {Audio442212.class, TONE + "Genre: Chimes|File: track_1.wav|"},
                {Audio442214.class, "Track 1|Title: Low tone|Artist: Tone maker|Album: Tones|File: track_1.wav|"},
                {Audio442219.class, TONE + "Year: 2020|Description: A short 440 Hz tone.|"},
                {Audio442220.class, "Track 1|Artist: Tone maker|Title: Low tone|Album: Tones|Description: A short 440 Hz tone.|"},
                {Audio442222.class, TONE + "Genre: Chimes|File: track_1.wav|"}});
    }

    private final Class<? extends AudioActivity> type;
    private final String shown;
    private final ScreenTests screens = new ScreenTests();

    public MissingScreensBTest(Class<? extends AudioActivity> type, String shown) {
        this.type = type;
        this.shown = shown;
    }

    @Before
    public void bindServices() {
        screens.bindPlayer();
    }

    @After
    public void close() {
        screens.close();
    }

    @Test
    public void anAssetsTagsFillTheDialogAndNoTrackGivesTheToast() throws Exception {
        AudioActivity screen = screens.open(type).get();
        // Uses the same tag set for every screen, so the rows differ only in which headings each
        // screen shows and in what order.
        assetTags(TONE_TAGS);
        // For Audio442214 the title tag comes before the artist, so it is not built from TONE.
        assertEquals(shown, trackInfo(screen, 0));

        // Asking with no track: the failure toast
        assertEquals("Unable to get track info", noTrackToast(screen));
    }
}
