/*
 * Drives real modal dialogs over a BalfWindow owner. Each test shows the owner, then starts a
 * dialog through a task queued on the event thread, so the blocking modal call does not hold up
 * the test thread. It then finds the showing BalfDialog, checks its content and answers it by
 * button, Enter or a window-closing event, and reads the answer from the future. The owner's own
 * glass pane is saved first. While a dialog is open, another visible glass pane must replace it,
 * and after the dialog closes the saved pane must be back and hidden. Afterwards dark mode is
 * reset and every window is disposed.
 */
package solnotra.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static solnotra.ui.Gui.one;
import static solnotra.ui.Gui.onEdt;
import static solnotra.ui.Gui.run;
import static solnotra.ui.Gui.showing;
import static solnotra.ui.Gui.waitFor;

import solnotra.ui.components.BalfButton;
import solnotra.ui.components.BalfTextField;
import solnotra.ui.dialogs.BalfDialog;
import solnotra.ui.windows.BalfWindow;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Caps every test at 30 seconds, so a dialog that never closes fails the test instead of hanging
 * the run.
 */
@Timeout(30)
class DialogsTest {

    private BalfWindow window;

    /**
     * The owner's original glass pane, kept as a reference: the fade check compares the window's
     * current pane against it by identity.
     */
    private Component glass;

    @BeforeEach
    void openOwner() throws Exception {
        window = onEdt(() -> {
            BalfWindow w = new BalfWindow("Owner", 0, Color.WHITE, Color.BLACK, null);
            w.setSize(700, 500);
            w.setVisible(true);
            return w;
        });
        // Waits up to five seconds for the owner to be on screen before any dialog is placed over
        // it.
        waitFor(window::isShowing);
        glass = onEdt(window::getGlassPane);
    }

    @AfterEach
    void closeAll() throws Exception {
        run(() -> {
            BalfLafManager.getInstance().toggleDarkMode(false);
            // Disposes every window, including any dialog a failed test left open.
            Arrays.stream(Window.getWindows()).forEach(Window::dispose);
        });
    }

    /** Runs a call that opens a modal dialog on the event thread, without waiting for it. */
    private static <T> CompletableFuture<T> open(Supplier<T> call) {
        // Using invokeLater as the executor runs the call as a later event-thread task. The future
        // therefore completes only when the modal call returns, while the test thread carries on.
        // Swing keeps dispatching events during a modal show, so the test's later run and onEdt
        // calls still get through.
        return CompletableFuture.supplyAsync(call, SwingUtilities::invokeLater);
    }

    private static BalfButton button(BalfDialog dlg, String text) throws Exception {
        // one throws unless exactly one button with that text exists, so a duplicate label fails
        // the test.
        return onEdt(() -> one(dlg.getContentPane(), BalfButton.class, b -> b.getText().equals(text)));
    }

    /** Presses Enter where the keyboard focus is, once the dialog has given it out. */
    private static void pressEnter(BalfDialog dlg) throws Exception {
        // Waits until the dialog reports a focus owner, then sends Enter straight to that
        // component.
        Gui.press(waitFor(dlg::getFocusOwner), KeyEvent.VK_ENTER);
    }

    private void assertFadedWhileOpen(boolean open) throws Exception {
        if (open) {
            // While a dialog shows, the owner must hold a different, visible glass pane.
            run(() -> {
                assertNotSame(glass, window.getGlassPane());
                assertTrue(window.getGlassPane().isVisible());
            });
        } else {
            // Polls rather than checking once, because the original pane may only be put back in a
            // later event after the future completes.
            waitFor(() -> window.getGlassPane() == glass);
            assertFalse(onEdt(glass::isVisible));
        }
    }

    @Test
    void alertShowsTitleMessageIconAndOkOverTheFadedOwnerUntilOk() throws Exception {
        ImageIcon icon = new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
        CompletableFuture<Boolean> done = open(() -> {
            BalfLafManager.showAlert(window, "Saved.", "Info", icon);
            return true;
        });
        BalfDialog dlg = showing(BalfDialog.class);
        run(() -> {
            assertEquals("Info", dlg.getTitle());
            assertSame(window, dlg.getOwner());
            assertEquals(Dialog.ModalityType.APPLICATION_MODAL, dlg.getModalityType());
            // The dialog is centred on the owner. For example, a 300 wide dialog over the 700 wide
            // owner sits at the owner's x plus 200.
            assertEquals(window.getX() + (window.getWidth() - dlg.getWidth()) / 2, dlg.getX());
            assertEquals(window.getY() + (window.getHeight() - dlg.getHeight()) / 2, dlg.getY());
            JTextArea message = one(dlg.getContentPane(), JTextArea.class, t -> true);
            assertEquals("Saved.", message.getText());
            JLabel iconLabel = one(dlg.getContentPane(), JLabel.class, l -> l.getIcon() == icon);
            // The icon label must end at or before the message's left edge, so the icon stands to
            // its left.
            assertTrue(iconLabel.getX() + iconLabel.getWidth() <= message.getX());
        });
        assertFadedWhileOpen(true);
        // The alert call is still blocked in its modal loop, so the future cannot have completed
        // yet.
        assertFalse(done.isDone());

        run(button(dlg, "OK")::doClick);
        assertTrue(done.get(5, TimeUnit.SECONDS));
        // Clicking OK must dispose the dialog, not merely hide it.
        assertFalse(onEdt(dlg::isDisplayable));
        assertFadedWhileOpen(false);
    }

    @Test
    void nothingIsShownWithoutAnOwner() throws Exception {
        // With a null owner, all three calls return at once on the event thread, alert and input
        // giving null, and confirm false.
        assertNull(onEdt(() -> {
            BalfLafManager.showAlert(null, "m", "t");
            return BalfLafManager.showInput(null, "m", "t");
        }));
        assertFalse(onEdt(() -> BalfLafManager.showConfirm(null, "m", "t")));
        assertFalse(onEdt(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof Dialog && w.isShowing())));
    }

    /** Opens an input box with "draft" in it, types "2" and closes it by a button or, for null, Enter. */
    private String input(String buttonText) throws Exception {
        // Arguments are the message, the title "Rename", no icon and the starting text "draft".
        CompletableFuture<String> result = open(() -> BalfLafManager.showInput(window, "Name?", "Rename", null, "draft"));
        BalfDialog dlg = showing(BalfDialog.class);
        BalfTextField field = onEdt(() -> one(dlg.getContentPane(), BalfTextField.class, f -> true));
        assertEquals("draft", onEdt(field::getText));
        assertFadedWhileOpen(true);
        // pressEnter sends its key to the focus owner, so the field must hold focus before Enter
        // can reach it.
        waitFor(field::isFocusOwner);
        // The typed "2" must land after "draft", which requires the caret to start at the end of
        // the starting text.
        Gui.type(field, "2");
        if (buttonText == null) {
            pressEnter(dlg);
        } else {
            run(button(dlg, buttonText)::doClick);
        }
        String text = result.get(5, TimeUnit.SECONDS);
        assertFadedWhileOpen(false);
        return text;
    }

    @Test
    void inputGivesTheTypedTextOnOkOrEnterAndNullOnCancel() throws Exception {
        // OK and Enter both return the edited text; Cancel returns null even though text was
        // typed.
        assertEquals("draft2", input("OK"));
        assertEquals("draft2", input(null));
        assertNull(input("Cancel"));
    }

    /** Opens a confirm box and answers it by a button or, for null, Enter. */
    private boolean confirm(String buttonText) throws Exception {
        CompletableFuture<Boolean> result = open(() -> BalfLafManager.showConfirm(window, "Delete it?", "Delete"));
        BalfDialog dlg = showing(BalfDialog.class);
        assertEquals("Delete it?", onEdt(() -> one(dlg.getContentPane(), JTextArea.class, t -> true).getText()));
        if (buttonText == null) {
            pressEnter(dlg);
        } else {
            run(button(dlg, buttonText)::doClick);
        }
        return result.get(5, TimeUnit.SECONDS);
    }

    @Test
    void confirmIsTrueOnYesOrEnterAndFalseOnNo() throws Exception {
        assertTrue(confirm("Yes"));
        // Enter must answer true, the same as Yes.
        assertTrue(confirm(null));
        assertFalse(confirm("No"));
    }

    @Test
    void openDialogCentresItOverTheFadedWindowUntilItsCloseBoxCloses() throws Exception {
        BalfDialog dlg = onEdt(() -> new BalfDialog(window, "Custom", "Body", false, null));
        CompletableFuture<Boolean> done = open(() -> {
            window.openDialog(dlg, 300, 200);
            return true;
        });
        assertSame(dlg, showing(BalfDialog.class));
        run(() -> {
            assertEquals(300, dlg.getWidth());
            assertEquals(200, dlg.getHeight());
            // A 300 wide dialog over the 700 wide owner starts 200 pixels right of the owner's x.
            assertEquals(window.getX() + (window.getWidth() - 300) / 2, dlg.getX());
            assertTrue(dlg.isModal());
        });
        assertFadedWhileOpen(true);

        // Sends the same closing event the title bar's close box would, which must end the
        // blocking openDialog call.
        run(() -> dlg.dispatchEvent(new WindowEvent(dlg, WindowEvent.WINDOW_CLOSING)));
        assertTrue(done.get(5, TimeUnit.SECONDS));
        assertFadedWhileOpen(false);
    }

    private static int pixel(JComponent c, int x, int y) {
        BufferedImage image = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_ARGB);
        // Painting into an off-screen image lets the test read colours without capturing the
        // screen.
        c.paint(image.getGraphics());
        return image.getRGB(x, y);
    }

    @Test
    void dialogFollowsDarkModeWhileOpen() throws Exception {
        BalfLafManager laf = BalfLafManager.getInstance();
        run(() -> laf.toggleDarkMode(true));
        CompletableFuture<Boolean> done = open(() -> {
            BalfLafManager.showAlert(window, "Dark.", "Info");
            return true;
        });
        BalfDialog dlg = showing(BalfDialog.class);
        JComponent content = (JComponent) onEdt(dlg::getContentPane);
        JTextArea message = onEdt(() -> one(content, JTextArea.class, t -> true));
        BalfButton ok = button(dlg, "OK");
        run(() -> {
            // Pixel (2, 2) of the content pane must be painted in the dark background.
            assertEquals(laf.getDarkColorBackground().getRGB(), pixel(content, 2, 2));
            assertEquals(laf.getDarkColorForeground(), message.getForeground());
            assertEquals(laf.getDarkColorForeground(), ok.getForeground());
            // Switching dark mode off while the dialog stays open must recolour it at once.
            laf.toggleDarkMode(false);
            // In light mode the painted pixel must match the content pane's own background colour.
            assertEquals(content.getBackground().getRGB(), pixel(content, 2, 2));
            assertEquals(Color.BLACK, message.getForeground());
            assertEquals(Color.BLACK, ok.getForeground());
            ok.doClick();
        });
        assertTrue(done.get(5, TimeUnit.SECONDS));
    }
}
