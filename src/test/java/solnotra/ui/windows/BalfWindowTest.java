/*
 * Checks are made three ways: window bounds are read back until they stay steady, pixels are
 * painted into an image or read off the screen, and the state of the shared BalfLafManager is
 * inspected. Each test starts from a fresh window at NORMAL on the default screen. Teardown leaves
 * full screen, disposes every window, and resets dark mode and the theme, because the manager
 * outlives each test.
 */
package solnotra.ui.windows;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import solnotra.ui.BalfLafManager;
import solnotra.ui.Gui;
import solnotra.ui.UITheme;
import solnotra.ui.components.BalfMenuBar;
import solnotra.ui.components.BalfTitleBar;
import solnotra.ui.os.windows.WindowsEffects;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives a real BalfWindow, shown under Xvfb, through its title bar, footer,
 * menu, docking, themes, modal backdrop and emoji picker.
 */
class BalfWindowTest {

    /**
     * Light background given to the window and menu bar; painted pixels must match it exactly
     * until dark mode or a theme changes it.
     */
    private static final Color LIGHT = new Color(245, 245, 247);

    /**
     * Starting bounds; the drag, button and property tests measure moves and restores from this
     * position and size.
     */
    private static final Rectangle NORMAL = new Rectangle(100, 100, 640, 400);

    private BalfWindow window;

    /**
     * Bounds of the default screen: the target for maximise and full screen, and the whole that
     * docking halves.
     */
    private Rectangle screen;

    @BeforeEach
    void open() throws Exception {
        this.window = Gui.onEdt(() -> {
            BalfWindow w = new BalfWindow("Test window", 20, LIGHT, Color.BLACK, null);
            w.setBounds(NORMAL);
            w.setVisible(true);
            return w;
        });
        Gui.waitFor(this.window::isShowing);
        // The window must settle at NORMAL before any test moves it, so later bound checks start
        // from a known place.
        assertBounds(NORMAL);
        this.screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
                .getDefaultConfiguration().getBounds();
    }

    @AfterEach
    void close() throws Exception {
        Gui.run(() -> {
            // The system UI test ends in full screen, so the device is released before the windows
            // are disposed.
            GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().setFullScreenWindow(null);
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
            // The manager is obtained through getInstance and kept across tests, so dark mode and
            // the theme set by one test are reset here.
            BalfLafManager.getInstance().toggleDarkMode(false);
            BalfLafManager.getInstance().setTheme(null);
        });
    }

    /** Paints the window as the screen would get it and returns its pixels. */
    private BufferedImage paint() throws Exception {
        return Gui.onEdt(() -> {
            // Validating first lays out components the test added; painting the root pane into an
            // ARGB image keeps cut-away corners at alpha 0.
            this.window.validate();
            BufferedImage image = new BufferedImage(this.window.getWidth(), this.window.getHeight(), BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            this.window.getRootPane().paint(g);
            g.dispose();
            return image;
        });
    }

    /**
     * Waits for the window's bounds to become and stay the expected ones: X
     * reports each move back later, which can briefly undo a newer one.
     */
    private void assertBounds(Rectangle expected) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        int steady = 0;
        Rectangle actual;
        do {
            // sync flushes pending display requests before each read.
            Toolkit.getDefaultToolkit().sync();
            Thread.sleep(20);
            actual = Gui.onEdt(this.window::getBounds);
            // Three matching reads in a row, 20 ms apart, count as settled, and any mismatch
            // starts the count again. After 5 seconds the last read is compared, so bounds that
            // never settle fail with the value they had.
            steady = expected.equals(actual) ? steady + 1 : 0;
        } while (steady < 3 && System.currentTimeMillis() < end);
        assertEquals(expected, actual);
    }

    private JButton button(String tooltip) {
        // Title bar buttons are told apart only by their tooltips, such as "Maximise" or
        // "Restore".
        return Gui.one(this.window.getTitleBar(), JButton.class, b -> tooltip.equals(b.getToolTipText()));
    }

    private void mouse(Component c, int id, int screenX, int screenY, int clicks) {
        // Coordinates are given on screen and turned into the component's own by subtracting its
        // screen position, so the component must be showing; the event carries both.
        Point on = c.getLocationOnScreen();
        // Press and drag carry the left-button-down mask, release and click none; a drag names no
        // button.
        int modifiers = id == MouseEvent.MOUSE_RELEASED || id == MouseEvent.MOUSE_CLICKED ? 0 : InputEvent.BUTTON1_DOWN_MASK;
        int button = id == MouseEvent.MOUSE_DRAGGED ? MouseEvent.NOBUTTON : MouseEvent.BUTTON1;
        c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), modifiers, screenX - on.x, screenY - on.y,
                screenX, screenY, clicks, false, button));
    }

    private void doubleClick(Component c, int x, int y) {
        // A double click is two rounds of press, release and click, the second with a click count
        // of 2.
        for (int clicks = 1; clicks <= 2; clicks++) {
            mouse(c, MouseEvent.MOUSE_PRESSED, x, y, clicks);
            mouse(c, MouseEvent.MOUSE_RELEASED, x, y, clicks);
            mouse(c, MouseEvent.MOUSE_CLICKED, x, y, clicks);
        }
    }

    @Test
    void opensRoundedWithTitleFooterMenuAndContentAndDarkModeRecoloursIt() throws Exception {
        BalfMenuBar bar = Gui.onEdt(() -> {
            BalfMenuBar b = new BalfMenuBar(LIGHT, Color.BLACK);
            BalfMenuBar.Menu file = new BalfMenuBar.Menu(b);
            file.setText("File");
            b.add(file);
            this.window.setMenu(b);
            this.window.add(new JLabel("content"), BorderLayout.CENTER);
            return b;
        });

        Gui.run(() -> {
            assertTrue(this.window.isUndecorated());
            assertEquals("Test window", Gui.one(this.window.getTitleBar(), JLabel.class, l -> true).getText());
            assertTrue(Gui.one(this.window.getContentPane(), JLabel.class, l -> "content".equals(l.getText())).isShowing());
            this.window.validate();
            // The menu bar is expected at y 34, and the footer must end flush with the window's
            // bottom edge.
            assertEquals(34, bar.getY());
            assertEquals(this.window.getHeight(), this.window.getFooter().getY() + this.window.getFooter().getHeight());
        });

        BufferedImage light = paint();
        int bottom = this.window.getHeight() - 1;
        // Shifting by 24 takes the alpha byte, and 0 at the top left and bottom left pixels shows
        // that both corners are cut away. The title bar is sampled at y 25, the menu bar at y 45,
        // below its top at 34, and the footer 2 pixels above the bottom.
        assertEquals(0, light.getRGB(0, 0) >>> 24, "top corner is cut away");
        assertEquals(0, light.getRGB(0, bottom) >>> 24, "bottom corner is cut away");
        assertEquals(LIGHT.getRGB(), light.getRGB(400, 25), "title bar");
        assertEquals(LIGHT.getRGB(), light.getRGB(600, 45), "menu bar");
        assertEquals(LIGHT.getRGB(), light.getRGB(320, bottom - 2), "footer");

        Gui.run(() -> BalfLafManager.getInstance().toggleDarkMode(true));
        BufferedImage dark = paint();
        BalfLafManager laf = BalfLafManager.getInstance();
        // In dark mode the title bar and footer take the dark background, but the menu bar takes
        // the dark component background; the title text is compared without its alpha byte.
        assertEquals(laf.getDarkColorBackground().getRGB(), dark.getRGB(400, 25), "title bar");
        assertEquals(laf.getDarkColorComponentBackground().getRGB(), dark.getRGB(600, 45), "menu bar");
        assertEquals(laf.getDarkColorBackground().getRGB(), dark.getRGB(320, bottom - 2), "footer");
        assertEquals(laf.getDarkColorForeground().getRGB() & 0xFFFFFF,
                Gui.one(this.window.getTitleBar(), JLabel.class, l -> true).getForeground().getRGB() & 0xFFFFFF);
    }

    @Test
    void repaintingOnlyTheTitleBarKeepsTheTopCornersTransparent() throws Exception {
        BalfTitleBar bar = this.window.getTitleBar();
        // Only the title bar is repainted, straight to the screen, and a Robot then reads screen
        // pixels at the window's position.
        Gui.run(() -> bar.paintImmediately(0, 0, bar.getWidth(), bar.getHeight()));
        Toolkit.getDefaultToolkit().sync();
        Robot robot = new Robot();
        assertEquals(LIGHT, robot.getPixelColor(NORMAL.x + 300, NORMAL.y + 20), "title bar");
        // The top corner is compared with the bottom one rather than with a fixed colour, since
        // both should show whatever lies behind the window.
        assertEquals(robot.getPixelColor(NORMAL.x, NORMAL.y + NORMAL.height - 1), robot.getPixelColor(NORMAL.x, NORMAL.y),
                "the top corner shows through as the bottom one does");
    }

    @Test
    void aLabelAddedToTheFooterGetsItsPreferredHeight() throws Exception {
        Gui.run(() -> {
            JLabel status = new JLabel("Ready");
            this.window.getFooter().add(status);
            this.window.validate();
            // The footer's layout must neither stretch nor squash the label's height.
            assertEquals(status.getPreferredSize().height, status.getHeight());
        });
    }

    @Test
    void titleBarButtonsMaximiseRestoreMinimiseCloseAndCanBeDisabled() throws Exception {
        List<Boolean> heard = new ArrayList<>();
        Gui.run(() -> {
            // The checks below are expected to hold with native window effects unavailable.
            assertFalse(WindowsEffects.nativeEffectsAvailable());
            // The listener records isMaximised each time it fires, so the expected [true, false]
            // means one notification on maximising and one on restoring.
            this.window.getTitleBar().addMaximiseListener(() -> heard.add(this.window.isMaximised()));
            button("Maximise").doClick();
        });
        assertBounds(this.screen);
        Gui.run(() -> {
            assertTrue(this.window.isMaximised());
            // While maximised, the window still keeps its earlier 640 by 400 size for restoring.
            assertEquals(NORMAL.getSize(), this.window.getNormalFrameSize());
            this.window.maximiseAction();
            button("Restore").doClick();
        });
        assertBounds(NORMAL);
        Gui.run(() -> {
            assertFalse(this.window.isMaximised());
            assertEquals(List.of(true, false), heard);

            button("Minimise").doClick();
            // Only the ICONIFIED bit is checked, since the extended state can carry other bits;
            // the state is set back to NORMAL before the next checks.
            assertEquals(Frame.ICONIFIED, this.window.getExtendedState() & Frame.ICONIFIED);
            this.window.setExtendedState(Frame.NORMAL);

            this.window.disableMaximise(true);
            this.window.disableMinimise(true);
            assertFalse(button("Maximise").isEnabled());
            assertFalse(button("Minimise").isEnabled());
            assertTrue(button("Close").isEnabled());
            this.window.disableMaximise(false);
            assertTrue(button("Maximise").isEnabled());

            // With DISPOSE_ON_CLOSE the Close button disposes the window, which then is no longer
            // displayable.
            this.window.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            button("Close").doClick();
            assertFalse(this.window.isDisplayable());
        });
    }

    @Test
    void draggingTheTitleBarMovesTheWindowAndSnapsItToTheLeftHalf() throws Exception {
        BalfTitleBar bar = this.window.getTitleBar();
        Gui.run(() -> {
            // Pressing at screen (400, 115) grabs the title bar 300 and 15 pixels into the window
            // at (100, 100). Dragging by (50, 50) must move the window to (150, 150) with its size
            // unchanged.
            mouse(bar, MouseEvent.MOUSE_PRESSED, 400, 115, 1);
            mouse(bar, MouseEvent.MOUSE_DRAGGED, 450, 165, 1);
        });
        assertBounds(new Rectangle(150, 150, 640, 400));
        Gui.run(() -> {
            // Dropping at x 5, by the screen's left edge, snaps the window to the left half, whose
            // width w / 2 rounds down on an odd screen width.
            mouse(bar, MouseEvent.MOUSE_DRAGGED, 5, 500, 1);
            mouse(bar, MouseEvent.MOUSE_RELEASED, 5, 500, 1);
        });
        Rectangle left = new Rectangle(0, 0, this.screen.width / 2, this.screen.height);
        assertBounds(left);

        // Double clicking the title bar maximises; double clicking again restores the docked left
        // half, not NORMAL.
        Gui.run(() -> doubleClick(bar, 100, 15));
        assertBounds(this.screen);
        Gui.run(() -> doubleClick(bar, 100, 15));
        assertBounds(left);

        Gui.run(() -> {
            this.window.disableMaximise(true);
            // With maximise disabled, the double click must leave the window as it was.
            doubleClick(bar, 100, 15);
            assertFalse(this.window.isMaximised(), "no maximise while it is disabled");
        });
    }

    @Test
    void draggingAMaximisedWindowRestoresItsNormalSizeFirst() throws Exception {
        BalfTitleBar bar = this.window.getTitleBar();
        Gui.run(bar::activateMaximise);
        assertBounds(this.screen);
        Gui.run(() -> {
            // Dragging the maximised window down restores it first. The expected bounds centre the
            // 640-wide window on the pointer (640 - 320 = 320) and keep the 15-pixel grab below
            // its top (300 - 15 = 285).
            mouse(bar, MouseEvent.MOUSE_PRESSED, 640, 15, 1);
            mouse(bar, MouseEvent.MOUSE_DRAGGED, 640, 300, 1);
            mouse(bar, MouseEvent.MOUSE_RELEASED, 640, 300, 1);
            assertFalse(this.window.isMaximised());
        });
        assertBounds(new Rectangle(320, 285, 640, 400));
    }

    @Test
    void dockingAMaximisedWindowLeavesItNormalSoMaximiseMaximisesAgain() throws Exception {
        Gui.run(() -> button("Maximise").doClick());
        assertBounds(this.screen);
        // After docking, the window must report that it is not maximised, and the same button must
        // then fill the screen again.
        Gui.run(this.window::dockLeft);
        assertBounds(new Rectangle(0, 0, this.screen.width / 2, this.screen.height));
        Gui.run(() -> {
            assertFalse(this.window.isMaximised());
            button("Maximise").doClick();
        });
        assertBounds(this.screen);
    }

    @Test
    void docksReadsStandardPropertiesAndGoesFullScreen() throws Exception {
        int w = this.screen.width;
        int h = this.screen.height;
        Gui.run(this.window::dockLeft);
        assertBounds(new Rectangle(0, 0, w / 2, h));
        Gui.run(this.window::dockRight);
        // Each dock takes half the screen; w / 2 and h / 2 round down, so on an odd size the right
        // or bottom half leaves one pixel uncovered at the far edge.
        assertBounds(new Rectangle(w / 2, 0, w / 2, h));
        Gui.run(this.window::dockTop);
        assertBounds(new Rectangle(0, 0, w, h / 2));
        Gui.run(this.window::dockBottom);
        Rectangle bottom = new Rectangle(0, h / 2, w, h / 2);
        assertBounds(bottom);

        GraphicsDevice device = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
        // goFullScreen returns true both times: the first call makes this window the device's full
        // screen window at screen bounds, and the second leaves full screen and brings back the
        // bottom dock.
        assertTrue(Gui.onEdt(this.window::goFullScreen));
        assertSame(this.window, device.getFullScreenWindow());
        assertBounds(this.screen);
        assertTrue(Gui.onEdt(this.window::goFullScreen));
        assertEquals(null, device.getFullScreenWindow());
        assertBounds(bottom);

        Properties p = new Properties();
        p.setProperty("WIDTH", "500");
        p.setProperty("HEIGHT", "300");
        p.setProperty("XPOS", "20");
        p.setProperty("YPOS", "30");
        // WIDTH, HEIGHT, XPOS and YPOS are given as strings and together set the bounds.
        Gui.run(() -> this.window.readStandardProperties(p));
        assertBounds(new Rectangle(20, 30, 500, 300));

        p.setProperty("MAXIMISED", "true");
        // With MAXIMISED true the window fills the screen, yet keeps 500 by 300 at (20, 30) as the
        // normal size and place to restore to.
        Gui.run(() -> this.window.readStandardProperties(p));
        assertBounds(this.screen);
        assertEquals(new Dimension(500, 300), Gui.onEdt(this.window::getNormalFrameSize));
        assertEquals(new Point(20, 30), Gui.onEdt(this.window::getNormalFrameLocation));
    }

    @Test
    void aThemeFileRecoloursTheWindowAndABadOneIsRefused(@TempDir Path dir) throws Exception {
        Path good = dir.resolve("good.blt");
        // Theme files are key=value lines with colours written as # and six hex digits; the bad
        // file's "blue" is expected to make loading throw IllegalArgumentException.
        Files.writeString(good, "background=#203040\nforeground=#E0D0C0\n");
        Path bad = dir.resolve("bad.blt");
        Files.writeString(bad, "background=blue\nforeground=#E0D0C0\n");

        UITheme theme = UITheme.loadFromFile(good.toString());
        Gui.run(() -> this.window.setTheme(theme));
        Color background = new Color(0x203040);
        assertEquals(background, this.window.getBackgroundColor());
        assertEquals(new Color(0xE0D0C0), this.window.getForegroundColour());
        BufferedImage themed = paint();
        // Both theme colours reach the painted title bar and footer and the title text, the text
        // compared without its alpha byte.
        assertEquals(background.getRGB(), themed.getRGB(400, 25), "title bar");
        assertEquals(background.getRGB(), themed.getRGB(320, this.window.getHeight() - 3), "footer");
        assertEquals(0xE0D0C0, Gui.one(this.window.getTitleBar(), JLabel.class, l -> true).getForeground().getRGB() & 0xFFFFFF);

        assertThrows(IllegalArgumentException.class, () -> UITheme.loadFromFile(bad.toString()));
        // Passing null leaves the loaded theme in the manager, and the window still paints with
        // it.
        Gui.run(() -> this.window.setTheme(null));
        assertSame(theme, BalfLafManager.getInstance().getTheme());
        assertEquals(background.getRGB(), paint().getRGB(400, 25));
    }

    @Test
    void aSystemUIWindowTakesALayoutAThemeAndGoesFullScreen(@TempDir Path dir) throws Exception {
        Path good = dir.resolve("good.blt");
        Files.writeString(good, "background=#203040\nforeground=#E0D0C0\n");
        UITheme theme = UITheme.loadFromFile(good.toString());
        // System UI is switched on in the shared manager before the window is built, and switched
        // off in finally so that no later test inherits it, even if an assertion fails.
        BalfLafManager.getInstance().setSystemUI(true);
        try {
            BalfWindow system = Gui.onEdt(() -> {
                BalfWindow w = new BalfWindow("System", 20, LIGHT, Color.BLACK, null);
                w.setLayout(new FlowLayout());
                w.setBounds(NORMAL);
                w.setVisible(true);
                return w;
            });
            Gui.waitFor(system::isShowing);
            Gui.run(() -> {
                // setLayout on the window is expected to reach the content pane.
                assertTrue(system.getContentPane().getLayout() instanceof FlowLayout);
                system.setTheme(theme);
                assertSame(theme, BalfLafManager.getInstance().getTheme());
                assertTrue(system.goFullScreen());
                assertSame(system, GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getFullScreenWindow());
            });
        } finally {
            BalfLafManager.getInstance().setSystemUI(false);
        }
    }

    @Test
    void nestedModalBackdropsFadeUntilTheOutermostEnds() throws Exception {
        Gui.run(() -> {
            Component original = this.window.getGlassPane();
            // Beginning a backdrop swaps in a new, visible glass pane. A nested begin and end keep
            // that pane, and only the end matching the first begin puts back the original pane,
            // hidden.
            this.window.beginModalBackdrop();
            Component fade = this.window.getGlassPane();
            assertNotSame(original, fade);
            assertTrue(fade.isVisible());

            this.window.beginModalBackdrop();
            this.window.endModalBackdrop();
            assertSame(fade, this.window.getGlassPane());
            assertTrue(fade.isVisible());

            this.window.endModalBackdrop();
            assertSame(original, this.window.getGlassPane());
            assertFalse(original.isVisible());
        });
    }

    @Test
    void choosingAnEmojiInsertsItAtTheCaret() throws Exception {
        JTextField field = Gui.onEdt(() -> {
            JTextField f = new JTextField("ab");
            this.window.add(f, BorderLayout.NORTH);
            // Caret position 1 sits between "a" and "b".
            f.setCaretPosition(1);
            this.window.openEmojiWindow(f);
            return f;
        });
        BalfEmojiDialog picker = Gui.showing(BalfEmojiDialog.class);
        Gui.run(() -> {
            // The emoji button is found by its text; clicking it must write into the field given
            // to openEmojiWindow, at that caret.
            Gui.one(picker, JButton.class, b -> "😀".equals(b.getText())).doClick();
            assertEquals("a😀b", field.getText());
        });
    }
}
