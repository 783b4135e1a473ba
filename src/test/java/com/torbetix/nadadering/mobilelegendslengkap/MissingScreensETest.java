/*
 * Runs one parameterized Robolectric test per screen class, with each screen opened from its home
 * row through ScreenTests after the player and cache are bound. Each case gives every asset the
 * tone tags plus a composer and an author, then reads row 0's track info dialog. It compares the
 * visible fields with that screen's expected string, then checks the toast shown when info is
 * asked for with no track.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import static com.torbetix.nadadering.mobilelegendslengkap.ScreenTests.*;
import static org.junit.Assert.assertEquals;

import android.media.MediaMetadataRetriever;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** Screens 442335..442490 opened from the home screen: an asset's tags through each screen's helpers, and the failure toast. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class MissingScreensETest {
    /**
     * Shared start of most expected strings: the bare title, then artist and album in the
     * 'Heading: text|' form that trackInfo builds.
     */
    private static final String TONE = "Track 1|Artist: Tone maker|Album: Tones|";

    /**
     * {0} is the screen class, so each run and any failure is labelled by the screen it opened.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Audio442481 and Audio442490 don't start with TONE because their dialogs show a composer
        // or an author, which is why the test adds those two tags.
        return Arrays.asList(new Object[][] {
                {Audio442335.class, TONE + "Genre: Chimes|Description: A short 440 Hz tone.|"},
                {Audio442338.class, TONE + "Genre: Chimes|File: track_1.wav|"},
                {Audio442483.class, TONE + "Genre: Chimes|URL: track_1.wav|"},
                {Audio442484.class, TONE + "Genre: Chimes|File: track_1.wav|"},
                {Audio442481.class, "Track 1|Artist: Tone maker|Composer: Tune smith|Genre: Chimes|Description: A short 440 Hz tone.|"},
                {Audio442489.class, TONE + "Year: 2020|Description: A short 440 Hz tone.|"},
                {Audio442490.class, "Track 1|Author: Tone author|Description: A short 440 Hz tone.|"}});
    }

    private final Class<? extends AudioActivity> type;
    private final String shown;
    /**
     * JUnit makes a new instance per run, so each run's helper closes only the screens that run
     * opened.
     */
    private final ScreenTests screens = new ScreenTests();

    public MissingScreensETest(Class<? extends AudioActivity> type, String shown) {
        this.type = type;
        this.shown = shown;
    }

    @Before
    public void bindServices() {
        // Must come before open(), so the screen's bindService calls find the player and the
        // cache.
        screens.bindPlayer();
    }

    @After
    public void close() {
        screens.close();
    }

    @Test
    public void anAssetsTagsFillTheDialogAndNoTrackGivesTheToast() throws Exception {
        AudioActivity screen = screens.open(type).get();
        // Tags are added after the screen is open; every asset maps to one source, so whichever
        // track row 0 holds reads them.
        assetTags(TONE_TAGS);
        // Only the screens whose expected text names a composer or author show these two extra
        // tags.
        assetTags(MediaMetadataRetriever.METADATA_KEY_COMPOSER, "Tune smith", MediaMetadataRetriever.METADATA_KEY_AUTHOR, "Tone author");
        // For Audio442489, for example: 'Track 1|Artist: Tone maker|Album: Tones|Year:
        // 2020|Description: A short 440 Hz tone.|'.
        assertEquals(shown, trackInfo(screen, 0));

        // Asking with no track: the failure toast
        assertEquals("Unable to get track info", noTrackToast(screen));
    }
}
