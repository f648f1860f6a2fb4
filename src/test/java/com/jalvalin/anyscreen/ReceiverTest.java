/*
 * Tests the receiving side. Peers on distinct loopback addresses ask the app to show their
 * screens, and the tests check how ReceiveActivity lays out one to nine screens and expands one to
 * full size. They also check that a long press turns a screen into a floating overlay window,
 * which can be resized, dragged and brought back. Helpers send a JPEG frame and build touch
 * events, running the host between them so that tap, long-press and double-tap timings behave as
 * on a device. The last test makes the same window changes from the sender's buttons during a self
 * projection.
 */
package com.jalvalin.anyscreen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.jalvalin.anyscreen.activity.ReceiveActivity;
import com.jalvalin.anyscreen.device.Device;
import com.jalvalin.anyscreen.device.DeviceScreen;
import com.jalvalin.anyscreen.device.DeviceUtils;
import com.jalvalin.anyscreen.util.Utils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;

public class ReceiverTest extends AppCase {

    /**
     * Null while no ReceiveActivity exists, which the tests use to see it close.
     */
    private ReceiveActivity receiver() {
        return host.activity(ReceiveActivity.class);
    }

    /**
     * Sends a 100 by 50 blue JPEG from the screen's own device address, which the receiver
     * accepts, and waits until the screen holds it.
     */
    private void sendFrame(DeviceScreen screen) throws Exception {
        Bitmap frame = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLUE);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        sendFrom(screen.getDevice().ip, screen.getPort(), jpeg.toByteArray());
        waitFor("the frame", () -> lastFrame(screen) != null);
    }

    /**
     * Inside ReceiveActivity a screen layout sits in a FrameLayout, so its place is its size and
     * margins. Once it floats, its params are window params, read by window instead.
     */
    private static FrameLayout.LayoutParams place(DeviceScreen screen) {
        return (FrameLayout.LayoutParams) screen.getScreenLayout().getLayoutParams();
    }

    private static WindowManager.LayoutParams window(DeviceScreen screen) {
        return (WindowManager.LayoutParams) screen.getScreenLayout().getLayoutParams();
    }

    /**
     * downTime ties the down, moves and up of one gesture together; each event is recycled once
     * dispatched.
     */
    private static void touch(View view, int action, long downTime, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private void longPress(View view, float x, float y) {
        long down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, down, x, y);
        // Holding for 800 ms passes the long-press timeout, so the layout sees a long press before
        // the up.
        host.run(800);
        touch(view, MotionEvent.ACTION_UP, down, x, y);
    }

    private void tap(View view, float x, float y) {
        long down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, down, x, y);
        touch(view, MotionEvent.ACTION_UP, down, x, y);
        // past the double-tap timeout, so that the next tap is a tap of its own
        host.run(400);
    }

    private void click(View view) {
        view.performClick();
        // Lets the work queued by the click run before the checks.
        host.run(300);
    }

    private static int drawable(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void placesOneToNineScreensAndShowsOneFull() throws Exception {
        start();
        listenUrgent();
        // screens across and down, for 1 to 9 screens in the portrait view
        int[][] grid = {{1, 1}, {1, 2}, {1, 3}, {2, 2}, {2, 3}, {2, 3}, {2, 4}, {2, 4}, {3, 3}};
        for (int n = 1; n <= 9; n++) {
            peer("127.0.0." + (10 + n));
            host.run(300);
            View view = receiver().findViewById(R.id.mScreenView);
            // Each screen gets an equal cell: view width over the column count and view height
            // over the row count. For 5 screens on a 1080 by 1920 view that is 540 by 640.
            int width = view.getWidth() / grid[n - 1][0];
            int height = view.getHeight() / grid[n - 1][1];
            for (int i = 0; i < n; i++) {
                FrameLayout.LayoutParams place = place(DeviceUtils.mScreenList.get(i));
                assertEquals(n + " screens", width, place.width);
                assertEquals(n + " screens", height, place.height);
                // Screens fill the grid row by row, in column i % columns and row i / columns.
                // With 2 columns, screen 3 sits at column 1, row 1.
                assertEquals(n + " screens", i % grid[n - 1][0] * width, place.leftMargin);
                assertEquals(n + " screens", i / grid[n - 1][0] * height, place.topMargin);
            }
            if (n == 6) {
                // list mode sizes six screens as for seven to nine
                ImageView viewMode = (ImageView) receiver().findViewById(R.id.iv_view_mode);
                // Each click flips the mode and shows the other mode's icon; the cell width goes
                // from a third to a half of the view.
                click(viewMode);
                assertEquals(R.drawable.view_grid, drawable(viewMode));
                assertEquals(view.getWidth() / 3, place(DeviceUtils.mScreenList.get(0)).width);
                click(viewMode);
                assertEquals(R.drawable.view_list, drawable(viewMode));
                assertEquals(view.getWidth() / 2, place(DeviceUtils.mScreenList.get(0)).width);
            }
        }
        View screenView = receiver().findViewById(R.id.mScreenView);
        DeviceScreen first = DeviceUtils.mScreenList.getFirst();
        // A click expands a screen to fill the view, and the next click puts it back into its
        // cell, a third of the width for nine screens.
        click(first.getScreenLayout());
        assertEquals(screenView.getWidth(), place(first).width);
        assertEquals(screenView.getHeight(), place(first).height);
        click(first.getScreenLayout());
        assertEquals(screenView.getWidth() / 3, place(first).width);
        click(first.getScreenLayout());
        // With the screen expanded again, Back is consumed and restores the grid instead of
        // leaving the activity.
        assertTrue(receiver().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        host.run(300);
        assertEquals(screenView.getWidth() / 3, place(first).width);

        ImageView navigation = (ImageView) receiver().findViewById(R.id.iv_hide_navigation);
        click(navigation);
        assertEquals(R.drawable.arrow_up, drawable(navigation));
        View decor = receiver().getWindow().getDecorView();
        // Hiding the navigation sets the hide-navigation flag and shows the up arrow; showing it
        // again clears every system UI flag to 0.
        assertNotEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        click(navigation);
        assertEquals(R.drawable.arrow_down, drawable(navigation));
        assertEquals(0, decor.getSystemUiVisibility());
    }

    @Test
    public void longPressMakesAFloatingWindowThatResizesMovesAndComesBack() throws Exception {
        start();
        listenUrgent();
        DeviceScreen screen = peer("127.0.0.11");
        sendFrame(screen);
        ViewGroup layout = screen.getScreenLayout();
        // A quarter across and halfway down the picture, used below to check where the window is
        // placed.
        float x = layout.getWidth() / 4f;
        float y = layout.getHeight() / 2f;
        longPress(layout, x, y);
        waitFor("the window", () -> screen.isWindowMode() && receiver() == null);
        int screenWidth = Utils.getScreenSize().x;
        int screenHeight = Utils.getScreenSize().y;
        WindowManager.LayoutParams window = window(screen);
        // The window starts at half the screen width and a quarter of it in height, the 2:1 shape
        // of the frame.
        assertEquals(screenWidth / 2, window.width);
        assertEquals(screenWidth / 4, window.height);
        // the same place of the picture stays under the finger
        assertEquals((int) x - window.width / 4, window.x);
        assertEquals((int) y - window.height / 2, window.y);

        // a tap cycles full, quarter and half size
        tap(layout, 10, 10);
        assertEquals(screenWidth, window(screen).width);
        tap(layout, 10, 10);
        assertEquals(screenWidth / 4, window(screen).width);
        tap(layout, 10, 10);
        assertEquals(screenWidth / 2, window(screen).width);

        // A drag from (10,10) to (60,40) moves the window by the same 50 and 30 pixels, so it
        // keeps its offset to the finger.
        int left = window(screen).x;
        int top = window(screen).y;
        long down = SystemClock.uptimeMillis();
        touch(layout, MotionEvent.ACTION_DOWN, down, 10, 10);
        touch(layout, MotionEvent.ACTION_MOVE, down, 60, 40);
        touch(layout, MotionEvent.ACTION_UP, down, 60, 40);
        assertEquals(left + 50, window(screen).x);
        assertEquals(top + 30, window(screen).y);

        // a new sender's screen takes the next port while the window holds the first
        assertEquals(32721, peer("127.0.0.12").getPort());

        // A long press on the floating window puts the screen back into ReceiveActivity's screen
        // view, reopening the activity.
        longPress(layout, 10, 10);
        waitFor("the screen back in ReceiveActivity", () -> receiver() != null && !screen.isWindowMode()
                && screen.getScreenLayout().getParent() == receiver().findViewById(R.id.mScreenView));

        // without the overlay permission the user is asked for it
        host.overlay(false);
        // With the permission withheld, a long press only opens a dialog; its positive button
        // starts the overlay settings for this package, and the screen stays put.
        longPress(layout, x, y);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((android.support.v7.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the button's handler run before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent request = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.getAction());
        assertEquals("package:" + host.app.getPackageName(), request.getDataString());
        assertFalse(screen.isWindowMode());
        // once it is given, a long press makes the window
        host.overlay(true);
        longPress(layout, x, y);
        waitFor("the window", screen::isWindowMode);
    }

    @Test
    public void aScreenReleasedBeforeItsReceiverRunsHoldsNoPort() throws Exception {
        // Runs without the app: a screen whose surface is created after release must not listen on
        // its port. Binding 32720 afterwards then succeeds, where a held port would make the
        // ServerSocket constructor throw.
        Device device = new Device();
        device.ip = "127.0.0.1";
        DeviceScreen screen = new DeviceScreen(RuntimeEnvironment.getApplication(), device, 32720);
        screen.release();
        screen.surfaceCreated(screen.getSurfaceView().getHolder());
        // Half a second gives any listener time to start before the port is checked.
        Thread.sleep(500);
        new ServerSocket(32720).close();
    }

    @Test
    public void senderSwitchesResizesAndMovesTheWindow() throws Exception {
        start();
        DeviceScreen screen = project();
        // the receiver keys the screen by the address it sees, 127.0.0.1
        host.wifi(true, "LoopbackWifi", "127.0.0.1", "255.255.255.0");

        // The sender's display-mode button floats the receiver's screen, whose window starts a
        // quarter of the screen width from the left.
        click(main.findViewById(R.id.bn_change_display_mode));
        waitFor("the window", () -> screen.isWindowMode() && receiver() == null);
        assertEquals(Utils.getScreenSize().x / 4, window(screen).x);
        int width = window(screen).width;

        // The window-size button on the sender makes the window wider than before.
        click(main.findViewById(R.id.bn_change_window_size));
        waitFor("a full-size window", () -> window(screen).width > width);

        int left = window(screen).x;
        int top = window(screen).y;
        // A drag on the sender's touch view moves the receiver's window by the same 30 and 20
        // pixels.
        View touchView = main.findViewById(R.id.mTouchView);
        long down = SystemClock.uptimeMillis();
        touch(touchView, MotionEvent.ACTION_DOWN, down, 100, 100);
        touch(touchView, MotionEvent.ACTION_MOVE, down, 130, 120);
        waitFor("the window to move", () -> window(screen).x == left + 30 && window(screen).y == top + 20);

        // The second press brings the screen back into ReceiveActivity, and the third floats it
        // again.
        click(main.findViewById(R.id.bn_change_display_mode));
        waitFor("the screen back in ReceiveActivity", () -> receiver() != null && !screen.isWindowMode());

        click(main.findViewById(R.id.bn_change_display_mode));
        waitFor("the window", () -> screen.isWindowMode());
        // Stopping from the sender while the screen floats closes the window and removes the
        // screen.
        click(main.findViewById(R.id.bn_stop_projection));
        waitFor("the window to close", () -> DeviceUtils.mScreenList.isEmpty() && screen.getScreenLayout().getParent() == null);
    }
}
