/*
 * Shows a BalfSplashScreen for 600 ms from its own thread and checks that it appears before the
 * time is up, stays at least that long, is then disposed, and that its animated Loading text stops
 * changing afterwards.
 */
package solnotra.ui.windows;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import solnotra.ui.Gui;

import java.awt.Color;

import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

/**
 * Shows a real BalfSplashScreen under Xvfb.
 */
class BalfSplashScreenTest {

    @Test
    void showsForTheGivenTimeThenIsGone() throws Exception {
        BalfSplashScreen splash = Gui.onEdt(() -> new BalfSplashScreen("App", "Name", "(c) Solnotra", "Loading", null, Color.DARK_GRAY, null));

        long start = System.currentTimeMillis();
        // showFor is expected to return only when its time is over, so it runs on another thread
        // while the test watches the window and later joins it.
        Thread shower = new Thread(() -> splash.showFor(600));
        shower.start();

        Gui.waitFor(splash::isShowing);
        assertTrue(System.currentTimeMillis() - start < 600, "shown before its time is up");

        shower.join(5000);
        assertTrue(System.currentTimeMillis() - start >= 600, "shown for the whole time");
        assertFalse(Gui.onEdt(splash::isDisplayable));

        JLabel loading = Gui.one(splash, JLabel.class, l -> l.getText().startsWith("Loading"));
        String text = Gui.onEdt(loading::getText);
        // Any change in the label over these 1300 ms would mean the dot animation outlived the
        // disposed splash.
        Thread.sleep(1300);
        assertEquals(text, Gui.onEdt(loading::getText), "the dots stop with the splash");
    }
}
