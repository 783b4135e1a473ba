/*
 * Opens each listed screen through ScreenTests with the player bound, gives an asset fixed tags,
 * and compares the first track's info dialog with the headings that screen uses. Each parameter
 * row names the screen, the heading and tag key of the third line, and the heading and text of the
 * last line. The test ends by checking the toast shown when there is no track.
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
import java.util.Collection;

/** The missing screens of part 1, each opened from the home screen; track info through its own helpers. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class MissingScreensATest {
    /** The screen, then the third tag its helpers show (heading, tag key) and the item field they show last. */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // The metadata keys are passed to assetTags as ints, so the tag key picks which value
        // feeds the third heading.
        int genre = MediaMetadataRetriever.METADATA_KEY_GENRE;
        int year = MediaMetadataRetriever.METADATA_KEY_YEAR;
        String file = "File";
        String description = "Description";
        return Arrays.asList(new Object[][] {
                {Audio442180.class, "Genre", genre, file, "track_1.wav"},
                {Audio442182.class, "Genre", genre, file, "track_1.wav"},
                {Audio442185.class, "Genre", genre, file, "track_1.wav"},
                {Audio442186.class, "Genre", genre, description, "A short 440 Hz tone."},
                {Audio442191.class, "Year", year, description, "A short 440 Hz tone."},
                {Audio442192.class, "Year", year, "URL", "track_1.wav"},
                {Audio442193.class, "Genre", genre, file, "track_1.wav"},
        });
    }

    private final Class<? extends AudioActivity> type;
    private final String tagHeading;
    private final int tagKey;
    private final String itemHeading;
    private final String itemText;

    /**
     * A new ScreenTests is made per run; bindPlayer runs before each test and close after it.
     */
    private final ScreenTests screens = new ScreenTests();

    public MissingScreensATest(Class<? extends AudioActivity> type, String tagHeading, int tagKey, String itemHeading, String itemText) {
        this.type = type;
        this.tagHeading = tagHeading;
        this.tagKey = tagKey;
        this.itemHeading = itemHeading;
        this.itemText = itemText;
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
    public void trackInfoThroughTheScreensHelpers() throws Exception {
        AudioActivity screen = screens.open(type).get();
        // Every screen here lists four tracks.
        assertEquals(4, list(screen).getAdapter().getItemCount());

        // An asset's tags, read from its file, in the dialog under the screen's headings
        assetTags(MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist", tagKey, "Tag");
        // The dialog text is the title, then "heading: value" pairs, each ended by '|'. For
        // Audio442191 that is "Track 1|Artist: Artist|Year: Tag|Description: A short 440 Hz
        // tone.|".
        assertEquals("Track 1|Artist: Artist|" + tagHeading + ": Tag|" + itemHeading + ": " + itemText + "|", trackInfo(screen, 0));

        // Asking with no track: the failure toast
        assertEquals("Unable to get track info", noTrackToast(screen));
    }
}
