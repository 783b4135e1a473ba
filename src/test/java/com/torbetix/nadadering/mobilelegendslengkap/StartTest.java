/*
 * Checks the app's start as Android runs it. The launcher activity named by the package manager is
 * built and set up, its list must show R.array.home_screen_titles in order, and each tap must
 * start the matching class from R.array.home_screen_classes. Screen is a small AndromoActivity on
 * the audio layout that resolves its parent through ParentResolver and records row taps and long
 * presses. This lets the Up-button and PlaylistAdapter callback tests run without a real playlist
 * screen.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The app's start as Android runs it; run alone, it prints what the home screen shows. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** A playlist screen as the screens are written: its parent comes from R.array.activity_000_classes. */
    public static class Screen extends AndromoActivity
            implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
        /**
         * Each callback as 'click N' or 'menu N', in call order.
         */
        final List<String> calls = new ArrayList<>();

        @Override
        protected void setContentView() {
            setContentView(R.layout.audio_main);
        }

        @Override
        protected boolean isParentReachable() {
            // Reachability is left to ParentResolver with the 'material' value.
            return new ParentResolver().isReachable(this, "material");
        }

        @Override
        public String[] getParentClassNamesArray() {
            // The parent candidates; the start test asserts that the first one is the launcher
            // activity.
            return getResources().getStringArray(R.array.activity_000_classes);
        }

        @Override
        protected String getActivityTitleForAnalytics() {
            return "Screen";
        }

        @Override
        protected String getActivityTypeForAnalytics() {
            return "Audio";
        }

        @Override
        public void onItemClick(int index) {
            calls.add("click " + index);
        }

        @Override
        public void onCreateItemContextMenu(ContextMenu menu, int index) {
            calls.add("menu " + index);
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();

    @SuppressWarnings("unchecked")
    private Activity launch() throws Exception {
        // The launcher intent from the manifest; its component class is loaded by name and built
        // with that intent.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        return Robolectric.buildActivity(launcher, launch).setup().get();
    }

    @Test
    public void startShowsTheHomeListAndOpensTheScreenTapped() throws Exception {
        Activity home = launch();
        String[] classes = context.getResources().getStringArray(R.array.home_screen_classes);
        String[] titles = context.getResources().getStringArray(R.array.home_screen_titles);
        // The launcher must be the first entry of R.array.activity_000_classes.
        assertEquals(context.getResources().getStringArray(R.array.activity_000_classes)[0],
                home.getClass().getName());

        ListView list = home.findViewById(android.R.id.list);
        ListAdapter shown = list.getAdapter();
        System.out.println("Home screen (" + home.getClass().getSimpleName() + "), " + shown.getCount() + " playlist screens:");
        String[] rows = new String[shown.getCount()];
        for (int i = 0; i < rows.length; i++) {
            // Each row is its adapter item's toString(), which must equal the title at the same
            // index.
            rows[i] = shown.getItem(i).toString();
            System.out.println("  " + rows[i]);
        }
        assertArrayEquals(titles, rows);
        // Titles and classes are parallel arrays, so row i must open classes[i].
        assertEquals(titles.length, classes.length);

        for (int i = 0; i < classes.length; i++) {
            shadowOf(list).performItemClick(i);
            // getNextStartedActivity pops each intent, so every tap is checked against its own
            // class.
            assertEquals(classes[i], shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void upFromAScreenReturnsHome() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        ActionBar bar = screen.getSupportActionBar();
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // Up must start HomeActivity with FLAG_ACTIVITY_CLEAR_TOP and finish the screen, returning
        // to the existing home rather than stacking a new one.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void playlistRowsShowTracksAndPassTapsAndLongPressesOn() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        // Two asset tracks; setCurrentIndex(1) marks the second as current, which its row shows as
        // activated.
        Playlist playlist = new Playlist.PlaylistExpander(screen)
                .addTracks(new String[]{"a.mp3", "b.mp3"}, new String[]{"First", "Second"},
                        new String[]{"one", "two"}, new String[]{"asset", "asset"}).build();
        playlist.setCurrentIndex(1);
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        recycler.setLayoutManager(new android.support.v7.widget.LinearLayoutManager(screen));
        // The screen fills all three of the adapter's first arguments, so both listeners record
        // into calls.
        recycler.setAdapter(new PlaylistAdapter(screen, screen, screen, playlist, R.layout.audio_list_row));
        // Layout in 480 x 800 creates the row views; both rows fit, so child 1 is track 1.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 800);

        View row = recycler.getChildAt(1);
        assertEquals("Second", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("two", ((TextView) row.findViewById(R.id.description)).getText().toString());
        assertTrue(row.isActivated());
        row.performClick();
        row.performLongClick();
        // One tap and one long press each reach the listener once, with the row's index.
        assertEquals("[click 1, menu 1]", screen.calls.toString());
    }
}
