/*
 * Drives the stopwatch through its buttons, menus, dialogs and drawer on the 25-frame, 10 fps test
 * video. It covers stepping, go-to, the two-marker limit, the markers and statistics screens, the
 * pro-only fast steps and drawer navigation. Each helper does one user action and then idles the
 * main looper, because clicks, dialogs, toasts and fragment commits take effect through posted
 * work. openVideo gives every test a new video and activity, opened at frame 0.
 */
package com.braveria.camerastopwatch;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Vibrator;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StopwatchActivityTest {

    private StopwatchActivity stopwatch;

    @Before
    public void openVideo() throws Exception {
        stopwatch = OpenVideo.openStopwatch(OpenVideo.load(Uri.fromFile(LoadingActivityTest.makeVideo())));
    }

    private String text(int id) {
        return ((TextView)stopwatch.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        stopwatch.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private void menu(int id) {
        // clickMenuItem sends the item through onOptionsItemSelected, as the action bar would.
        shadowOf(stopwatch).clickMenuItem(id);
        shadowOf(getMainLooper()).idle();
    }

    private void answer(int button) {
        // This acts on the last dialog shown, so calls must follow the order in which the dialogs
        // appear.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private void chooseItem(int index) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        shadowOf(getMainLooper()).idle();
    }

    /** Go to... with option 0 (time) or 1 (frame), typing the given text. */
    private void goTo(int option, String input) {
        menu(R.id.action_go_to);
        // Go to first opens a choice list. Picking an item opens the input dialog whose editText
        // is filled next.
        chooseItem(option);
        ((EditText)ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.editText)).setText(input);
        answer(AlertDialog.BUTTON_POSITIVE);
    }

    private ShadowVibrator vibrator() {
        // Robolectric's vibrator shadow records whether a buzz is still running on the looper's
        // clock.
        return shadowOf((Vibrator)stopwatch.getSystemService(Context.VIBRATOR_SERVICE));
    }

    private int shownIcon() {
        // Tells which drawable resource the round button shows: the add icon or the delete icon.
        return shadowOf(((FloatingActionButton)stopwatch.findViewById(R.id.fab)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void stepsOneFrameAndVibrates() {
        click(R.id.btnPlus);

        assertEquals("#1", text(R.id.tvFrame));
        // Frame 1 at 10 fps is 100 ms.
        assertEquals("100ms", text(R.id.tvTime));
        assertTrue(vibrator().isVibrating());

        click(R.id.btnMinus);
        // The 50 ms buzz ends only when the looper's clock moves forward, so one second is idled
        // away here.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // At frame 0 another minus stays on #0 and, as the checks below show, does not vibrate.
        click(R.id.btnMinus);

        assertEquals("#0", text(R.id.tvFrame));
        assertFalse(vibrator().isVibrating());
    }

    @Test
    public void goesToTimeFrameAndLastFrame() {
        // 1049 ms is 10.49 frames at 10 fps. That gives frame 10, which is shown at its own start
        // time of 1000 ms.
        goTo(0, "1049");
        assertEquals("#10", text(R.id.tvFrame));
        assertEquals("1000ms", text(R.id.tvTime));

        goTo(1, "20");
        assertEquals("#20", text(R.id.tvFrame));
        // The frame on screen is frame 20, plain red of level 200.
        ImageView frame = stopwatch.findViewById(R.id.imgVideo);
        // The margin of 8 allows for lossy coding of the red level.
        assertEquals(200, Color.red(((BitmapDrawable)frame.getDrawable()).getBitmap().getPixel(32, 24)), 8);

        menu(R.id.action_go_to);
        // Option 2 goes straight to the last frame, 24, and asks for no input.
        chooseItem(2);
        assertEquals("#24", text(R.id.tvFrame));

        goTo(1, "");
        assertEquals("Invalid frame", ShadowToast.getTextOfLatestToast());
        // 2500 ms is past the last frame's 2400 ms, so the input is refused and the frame stays at
        // 24.
        goTo(0, "2500");
        assertEquals("Invalid time", ShadowToast.getTextOfLatestToast());
        assertEquals("#24", text(R.id.tvFrame));
    }

    @Test
    public void roundButtonAddsAtMostTwoMarkersAndRemovesAfterAsking() {
        // On frame 0, which has no marker, a press adds one and the button then offers to delete
        // it.
        click(R.id.fab);
        assertEquals("Frame added to markers", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_delete_white_24dp, shownIcon());

        click(R.id.btnPlus);
        click(R.id.fab);
        click(R.id.btnPlus);
        click(R.id.fab);
        // Markers now sit on frames 0 and 1, so the third press, on frame 2, is refused. The icon
        // stays add because frame 2 has no marker.
        assertEquals("Use pro version to add more than two markers", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_add_white_24dp, shownIcon());

        // Frame 1 has a marker, so a press asks before deleting it. Only the positive answer
        // removes it and turns the icon back to add.
        click(R.id.btnMinus);
        click(R.id.fab);
        assertEquals(R.drawable.ic_delete_white_24dp, shownIcon());
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(R.drawable.ic_add_white_24dp, shownIcon());
    }

    private void showScreen(int id) {
        NavigationView navigationView = stopwatch.findViewById(R.id.navigationView);

        // performIdentifierAction fires the drawer's item listener as a tap would.
        navigationView.getMenu().performIdentifierAction(id, 0);
        shadowOf(getMainLooper()).idle();
    }

    private ListView markerList() {
        ListView list = stopwatch.findViewById(R.id.listView);

        // Robolectric runs no layout pass by itself, so the list is measured and laid out here to
        // make its rows exist as children.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);

        return list;
    }

    @Test
    public void markersScreenListsGoesToAndRemoves() {
        showScreen(R.id.nav_markers);
        assertEquals(View.VISIBLE, stopwatch.findViewById(R.id.tvEmpty).getVisibility());

        showScreen(R.id.nav_navigation);
        goTo(1, "7");
        click(R.id.fab);
        goTo(1, "3");
        click(R.id.fab);
        showScreen(R.id.nav_markers);

        ListView list = markerList();
        assertEquals(View.GONE, stopwatch.findViewById(R.id.tvEmpty).getVisibility());
        // The markers were added as 7 and then 3, and the list orders them by frame: frame 3 comes
        // first, and frame 7 comes second at 700 ms.
        assertEquals("#3", ((TextView)list.getChildAt(0).findViewById(R.id.tvFrame)).getText().toString());
        assertEquals("700ms", ((TextView)list.getChildAt(1).findViewById(R.id.tvTime)).getText().toString());

        // Tapping frame 7's row opens a choice. Item 0 goes to that frame on the navigation
        // screen.
        list.performItemClick(list.getChildAt(1), 1, 1);
        chooseItem(0);
        assertEquals("Navigation", stopwatch.getTitle().toString());
        assertEquals("#7", text(R.id.tvFrame));

        showScreen(R.id.nav_markers);
        list = markerList();
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Item 1 on frame 3's row asks to remove it. The positive answer confirms, and the
        // second's idle lets delayed work end before the list is laid out again.
        chooseItem(1);
        answer(AlertDialog.BUTTON_POSITIVE);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        list = markerList();
        assertEquals(1, list.getChildCount());
        assertEquals("#7", ((TextView)list.getChildAt(0).findViewById(R.id.tvFrame)).getText().toString());
    }

    @Test
    public void statisticsNeedTwoMarkersThenShowIntervals() {
        // With no markers, the statistics screen shows a toast and leaves its values as a dash.
        showScreen(R.id.nav_statistics);
        assertEquals("Please add at least two markers", ShadowToast.getTextOfLatestToast());
        assertEquals("-", text(R.id.tvMeanInterval));

        showScreen(R.id.nav_navigation);
        click(R.id.fab);
        goTo(1, "3");
        click(R.id.fab);
        showScreen(R.id.nav_statistics);

        assertEquals("2", text(R.id.tvMarkersNo));
        // Markers on frames 0 and 3 give one interval of 300 ms. So mean, median, max and min
        // agree and the deviation is 0. Mean and median print with a decimal, while max and min
        // print as whole milliseconds.
        assertEquals("300.0ms", text(R.id.tvMeanInterval));
        assertEquals("300.0ms", text(R.id.tvMedianInterval));
        assertEquals("300ms", text(R.id.tvMaxInterval));
        assertEquals("300ms", text(R.id.tvMinInterval));
        assertEquals("0.0", text(R.id.tvSD));
    }

    @Test
    public void fastStepsAreProOnly() {
        click(R.id.btnFastMinus);
        click(R.id.btnFastPlus);
        menu(R.id.action_fast_rewind);
        menu(R.id.action_fast_forward);

        // All four fast steps, two buttons and two menu items, each show the pro toast and leave
        // the frame at 0.
        assertEquals(4, ShadowToast.shownToastCount());
        assertEquals("Sorry, this feature is only available in pro version", ShadowToast.getTextOfLatestToast());
        assertEquals("#0", text(R.id.tvFrame));
    }

    /**
     * Robolectric draws no frames, so the drawer's slide is stepped here as a frame would.
     */
    private void slide(DrawerLayout drawer) {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The one-second idle has moved the clock past the slide's end, so a single computeScroll
        // completes it.
        drawer.computeScroll();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void drawerOpensByToggleAndSwitchesScreens() {
        DrawerLayout drawer = stopwatch.findViewById(R.id.drawerLayout);
        NavigationView navigationView = stopwatch.findViewById(R.id.navigationView);

        // android.R.id.home is the toggle's button, which onOptionsItemSelected hands to
        // drawerToggle.
        menu(android.R.id.home);
        slide(drawer);
        assertTrue(drawer.isDrawerOpen(navigationView));

        // Choosing a screen closes the drawer, and that slide also has to be stepped before the
        // check.
        showScreen(R.id.nav_markers);
        slide(drawer);
        assertEquals("Markers", stopwatch.getTitle().toString());
        assertFalse(drawer.isDrawerOpen(navigationView));

        // Statistics open here with no markers, yet the screen still switches and its drawer item
        // is checked.
        showScreen(R.id.nav_statistics);
        assertEquals("Statistics", stopwatch.getTitle().toString());
        assertTrue(navigationView.getMenu().findItem(R.id.nav_statistics).isChecked());

        showScreen(R.id.nav_navigation);
        assertEquals("Navigation", stopwatch.getTitle().toString());
    }
}
