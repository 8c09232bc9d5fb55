/*
 * Exercises NotesActivity against the portal's twelve notes, ids 12 down to 1. The first load
 * shows ten, a scroll to the end appends the other two, and further scrolls add nothing. Other
 * tests stop the portal. One checks that a second open with no active network still shows the ten
 * notes from the first open. Another checks that, with the portal stopped before any load, an
 * error text shows and no adapter is set. A third checks that deleting a row and then refreshing
 * replaces the list.
 */
package galsavan.yemoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The notes screen against the portal's stand-in: paging, the offline cache, refresh, delete and errors. */
@RunWith(RobolectricTestRunner.class)
public class NotesTest extends PortalTestCase {

    private NotesActivity openNotes() throws Exception {
        NotesActivity notes = Robolectric.buildActivity(NotesActivity.class).setup().get();
        // Loading is over once loadingText is hidden, so every test reads the list only after
        // that.
        waitFor(() -> notes.loadingText.getVisibility() == View.GONE);
        return notes;
    }

    /** The ids of the rows the list shows, top to bottom. */
    private static List<String> ids(NotesActivity notes) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < notes.notesAdapter.getCount(); i++)
            ids.add(notes.notesAdapter.getItem(i).get("notes_id"));
        return ids;
    }

    /** The user scrolls the list to its last row; waits for whatever that loads. */
    private void scrollToEnd(NotesActivity notes) throws Exception {
        ListView list = notes.notesListView;
        // The list's scroll listener sits in AbsListView's private field. It is read by reflection
        // so the test can call the listener directly.
        Field f = AbsListView.class.getDeclaredField("mOnScrollListener");
        f.setAccessible(true);
        AbsListView.OnScrollListener listener = (AbsListView.OnScrollListener) f.get(list);
        int total = list.getAdapter().getCount();
        // A touch-scroll state is reported before the position, as a real scroll would report it.
        listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        // The last four rows are visible, so the last visible row is the list's last. For example,
        // with 10 rows first is 6 and 6 + 4 reaches 10.
        listener.onScroll(list, total - 4, 4, total);
        // Waiting on loadMoreText makes the call return once the footer is hidden, whether or not
        // anything loaded.
        waitFor(() -> notes.loadMoreText.getVisibility() == View.GONE);
    }

    @Test
    public void loggedOutOpensLogin() {
        NotesActivity notes = Robolectric.buildActivity(NotesActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), started(notes).getComponent().getClassName());
    }

    @Test
    public void pagesAppendOnScrollAndEndAddsNothing() throws Exception {
        login("manager", "1234");
        NotesActivity notes = openNotes();
        // Notes come newest first, and the first request brings one page: ten of the twelve notes.
        assertEquals(List.of("12", "11", "10", "9", "8", "7", "6", "5", "4", "3"), ids(notes));
        List<String> all = List.of("12", "11", "10", "9", "8", "7", "6", "5", "4", "3", "2", "1");
        scrollToEnd(notes);
        assertEquals(all, ids(notes));
        // Past the last page (lastid 1) a scroll adds nothing, and so does the next one.
        scrollToEnd(notes);
        assertEquals(all, ids(notes));
        scrollToEnd(notes);
        assertEquals(all, ids(notes));
        assertEquals(View.GONE, notes.errorText.getVisibility());
    }

    @Test
    public void offlineShowsCachedNotes() throws Exception {
        login("manager", "1234");
        openNotes();
        portal.stop();
        // Stopping the portal and clearing the active network leaves the second open with only
        // what the first open stored.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        NotesActivity notes = openNotes();
        assertEquals(10, ids(notes).size());
        assertEquals("12", ids(notes).get(0));
        assertEquals(View.GONE, notes.errorText.getVisibility());
    }

    @Test
    public void deleteRemovesNoteAndRefreshReloadsFromPortal() throws Exception {
        login("manager", "1234");
        NotesActivity notes = openNotes();
        ListView list = notes.notesListView;
        // Row 1's view is built directly and its delete button clicked, which removes note 11 once
        // the portal answers.
        notes.notesAdapter.getView(1, null, list).findViewById(R.id.btndeletenote).performClick();
        waitFor(() -> notes.notesAdapter.getCount() == 9);
        assertEquals(List.of("12", "10", "9", "8", "7", "6", "5", "4", "3"), ids(notes));
        assertEquals("تم حذف الاشعار ", ShadowToast.getTextOfLatestToast());
        // The toolbar's refresh asks the portal again: note 11 is gone there, and the list is replaced.
        notes.getSupportActionBar().getCustomView().performClick();
        waitFor(() -> notes.loadingText.getVisibility() == View.GONE);
        // The refresh brings a new first page of ten. It now ends at note 2 because note 11 is
        // gone from the portal.
        assertEquals(List.of("12", "10", "9", "8", "7", "6", "5", "4", "3", "2"), ids(notes));
        // The refreshed rows go into the same adapter the list already holds.
        assertEquals(notes.notesAdapter, list.getAdapter());
    }

    @Test
    public void unreachablePortalShowsError() throws Exception {
        login("manager", "1234");
        portal.stop();
        NotesActivity notes = openNotes();
        assertEquals(View.VISIBLE, notes.errorText.getVisibility());
        assertEquals("خطأ! اثناء محاولة الحصول على البيانات", notes.errorText.getText().toString());
        // No adapter is set when the first load fails.
        assertNull(notes.notesListView.getAdapter());
    }
}
