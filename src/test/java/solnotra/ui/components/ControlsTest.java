/*
 * Shows a button, combo box and text field in a plain frame and checks their colours by painting
 * each into an off-screen image and reading pixels. Switching dark mode on in the shared manager
 * must recolour all three at once, and switching it off must bring back each control's own light
 * colours. The disabled button fill, the default button's highlight and the field's focus border
 * are checked too. Each test turns dark mode off and disposes the frame.
 */
package solnotra.ui.components;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static solnotra.ui.Gui.onEdt;
import static solnotra.ui.Gui.run;
import static solnotra.ui.Gui.waitFor;

import solnotra.ui.BalfLafManager;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JFrame;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Limits every test to 30 seconds, so focus waits that never succeed cannot hang the run.
 */
@Timeout(30)
class ControlsTest {

    /**
     * This is the shared singleton, so close must turn dark mode off for the tests that follow.
     */
    private final BalfLafManager laf = BalfLafManager.getInstance();

    private JFrame frame;

    private BalfButton button;

    private BalfComboBox<String> combo;

    private BalfTextField field;

    @BeforeEach
    void showControls() throws Exception {
        run(() -> {
            button = new BalfButton("Go", 4);
            combo = new BalfComboBox<>(new String[] {"One"});
            // Blue text lets the light-mode check tell the field's own colour apart from black.
            field = new BalfTextField(Color.BLUE);
            frame = new JFrame("Controls");
            frame.setLayout(new FlowLayout());
            frame.add(button);
            frame.add(combo);
            frame.add(field);
            frame.setSize(600, 200);
            frame.setVisible(true);
        });
        // Waits until the controls are laid out and showing; a BufferedImage needs a width and
        // height above zero, which they only get after layout.
        waitFor(field::isShowing);
    }

    @AfterEach
    void close() throws Exception {
        run(() -> {
            laf.toggleDarkMode(false);
            frame.dispose();
        });
    }

    private static BufferedImage paint(JComponent c) {
        BufferedImage image = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_ARGB);
        c.paint(image.getGraphics());
        return image;
    }

    /** The colour painted just inside the left edge, halfway down. */
    private static Color fill(JComponent c) {
        // Samples column 4 at half the height, for example row 15 of a 30 pixel tall control, and
        // keeps the alpha so the comparison is exact.
        return new Color(paint(c).getRGB(4, c.getHeight() / 2), true);
    }

    /** Whether the top edge is drawn in a colour. */
    private static boolean drawsColour(JComponent c, Color colour) {
        BufferedImage image = paint(c);
        for (int x = 0; x < image.getWidth(); x++) {
            // Rows 0 and 1 are both scanned, so a top line drawn one pixel down still counts. The
            // match is on exact ARGB.
            if (image.getRGB(x, 0) == colour.getRGB() || image.getRGB(x, 1) == colour.getRGB()) {
                return true;
            }
        }
        return false;
    }

    @Test
    void controlsRecolourWithDarkMode() throws Exception {
        Color darkFill = laf.getDarkColorInputBackground();
        Color darkText = laf.getDarkColorForeground();
        run(() -> {
            laf.toggleDarkMode(true);
            // Each check runs in the same event-thread task as the toggle, so the recolouring must
            // happen synchronously, without a later repaint.
            assertEquals(darkFill, fill(button));
            assertEquals(darkText, button.getForeground());
            assertEquals(darkFill, fill(combo));
            assertEquals(darkText, combo.getForeground());
            assertEquals(darkFill, fill(field));
            assertEquals(darkText, field.getForeground());

            laf.toggleDarkMode(false);
            assertEquals(Color.WHITE, fill(button));
            assertEquals(Color.BLACK, button.getForeground());
            assertEquals(Color.WHITE, fill(combo));
            // In light mode the combo's text goes back to dark grey, not black, and the field goes
            // back to the blue it was made with.
            assertEquals(Color.DARK_GRAY, combo.getForeground());
            assertEquals(Color.WHITE, fill(field));
            assertEquals(Color.BLUE, field.getForeground());
        });
    }

    @Test
    void aPaintedButtonTakesTheDisabledFillWhenDisabled() throws Exception {
        run(() -> {
            button.setBackground(Color.GRAY);
            assertEquals(Color.GRAY, fill(button));
            button.setEnabled(false);
            // Color.brighter divides each channel by 0.7, so gray 128 becomes 182 in each of red,
            // green and blue.
            assertEquals(Color.GRAY.brighter(), fill(button));
        });
    }

    @Test
    void aComboBoxLeftOutOfDarkModeTurnsLightAtOnce() throws Exception {
        run(() -> {
            laf.toggleDarkMode(true);
            // Opting the combo out while dark mode is on must turn it light immediately, with no
            // further toggle.
            combo.disableDarkMode(true);
            assertEquals(Color.WHITE, fill(combo));
            assertEquals(Color.DARK_GRAY, combo.getForeground());
        });
    }

    @Test
    void defaultButtonDrawsTheHighlightColour() throws Exception {
        Color highlight = laf.getHighlightColor();
        // Waits until the frame holds focus before changing its default button.
        waitFor(frame::getFocusOwner);
        run(() -> {
            frame.getRootPane().setDefaultButton(null);
            assertFalse(drawsColour(button, highlight));
            frame.getRootPane().setDefaultButton(button);
        });
        // Checked in a second event-thread task, so any events queued by setDefaultButton are
        // handled before the button is painted.
        run(() -> assertTrue(drawsColour(button, highlight)));
    }

    @Test
    void textFieldBorderTakesTheHighlightColourOnFocus() throws Exception {
        Color highlight = laf.getHighlightColor();
        // Before focus, the field's top edge must not show the highlight colour.
        run(() -> assertFalse(drawsColour(field, highlight)));
        // requestFocusInWindow only asks for focus, so the test polls until the field actually
        // owns it.
        run(field::requestFocusInWindow);
        waitFor(field::isFocusOwner);
        run(() -> assertTrue(drawsColour(field, highlight)));
    }
}
