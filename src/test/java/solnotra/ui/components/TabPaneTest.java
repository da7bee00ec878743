/*
 * Drives a BalfTabPane shown in a real frame through adding, selecting, moving, dragging, pinning,
 * closing, renaming and colouring tabs. Two listeners record each selection by title and each move
 * as "from>to title", so the tests can check both the final order and exactly which notifications
 * came. Mouse input is dispatched straight to the tab components, and context menus are found
 * among all open windows by their invoker.
 */
package solnotra.ui.components;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static solnotra.ui.Gui.find;
import static solnotra.ui.Gui.one;
import static solnotra.ui.Gui.onEdt;
import static solnotra.ui.Gui.run;
import static solnotra.ui.Gui.showing;
import static solnotra.ui.Gui.waitFor;

import solnotra.ui.components.BalfTabPane.BalfTab;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.MatteBorder;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(30)
class TabPaneTest {

    private JFrame frame;

    private BalfTabPane pane;

    /**
     * Titles of selected tabs, in the order the selection listener heard them.
     */
    private final List<String> selections = new ArrayList<>();

    /**
     * One entry per move the order listener heard, such as "2>0 C" for tab C going from index 2 to
     * 0.
     */
    private final List<String> moves = new ArrayList<>();

    @BeforeEach
    void showPane() throws Exception {
        run(() -> {
            pane = new BalfTabPane();
            pane.addTabSelectionListener(tab -> selections.add(tab.getTitle()));
            pane.addTabOrderListener((from, to, tab) -> moves.add(from + ">" + to + " " + tab.getTitle()));
            frame = new JFrame("Tabs");
            frame.add(pane);
            frame.setSize(900, 400);
            frame.setVisible(true);
        });
        waitFor(pane::isShowing);
    }

    @AfterEach
    void close() throws Exception {
        run(() -> {
            // Every window is disposed, not only the frame, so context menus and dialogs opened by
            // a test go too.
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
        });
    }

    /** Adds plain tabs, without colours, whose content panels are named after them. */
    private List<BalfTab> addTabs(String... titles) throws Exception {
        return onEdt(() -> {
            List<BalfTab> added = new ArrayList<>();
            for (String title : titles) {
                JPanel content = new JPanel();
                content.setName(title);
                added.add(pane.addTab(title, content, null, null, true, true));
            }
            // Validating lays the tabs out, so the drag test can read real x positions from them.
            pane.validate();
            return added;
        });
    }

    private List<String> titles() throws Exception {
        return onEdt(() -> {
            List<String> titles = new ArrayList<>();
            for (int i = 0; i < pane.getTabCount(); i++) {
                titles.add(pane.getTabAt(i).getTitle());
            }
            return titles;
        });
    }

    /**
     * Sends only a MOUSE_PRESSED at (5, 5) in the component; button 3 gets the right-button mask
     * and the given popup trigger flag, any other button the left-button mask.
     */
    private void click(Component c, int button, boolean popupTrigger) throws Exception {
        run(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                button == 3 ? InputEvent.BUTTON3_DOWN_MASK : InputEvent.BUTTON1_DOWN_MASK, 5, 5, 1, popupTrigger, button)));
    }

    /** Opens a tab's context menu with a right click on the tab or its title and returns the item with a text. */
    private JMenuItem menuItem(Component on, String text) throws Exception {
        click(on, 3, true);
        // The supplier returns null until a popup menu is showing whose invoker is the clicked
        // component, so a menu opened on another tab, or on the tab instead of its title label, is
        // not taken.
        JPopupMenu menu = waitFor(() -> {
            for (Window w : Window.getWindows()) {
                for (JPopupMenu m : find(w, JPopupMenu.class, m -> m.isShowing() && m.getInvoker() == on)) {
                    return m;
                }
            }
            return null;
        });
        return onEdt(() -> one(menu, JMenuItem.class, i -> i.getText().equals(text)));
    }

    @Test
    void tabsAreAddedSelectedMovedAndClosedTellingTheListeners() throws Exception {
        List<BalfTab> tabs = addTabs("A", "B", "C");
        click(tabs.get(2), 1, false);
        run(() -> pane.moveTab(2, 0));
        assertEquals(List.of("C", "A", "B"), titles());
        // The moved tab keeps the selection, and its content is the one on screen.
        run(() -> assertTrue(pane.getSelectedContent().isShowing()));
        assertEquals("C", onEdt(() -> pane.getSelectedContent().getName()));

        run(() -> pane.removeTab(tabs.get(2)));
        assertEquals(List.of("A", "B"), titles());
        assertEquals("A", onEdt(() -> pane.getSelectedTab().getTitle()));
        // The first tab added is selected without a click, and adding B and C fires nothing. So
        // the three selections are A on adding, C on the click, and A again: removing the selected
        // C, which by then sits at index 0, passes the selection to A at that index.
        assertEquals(List.of("A", "C", "A"), selections);
        // moveTab tells the order listener once, with the old and the new index.
        assertEquals(List.of("2>0 C"), moves);
    }

    @Test
    void closingATabBeforeTheSelectedOneKeepsTheSelection() throws Exception {
        List<BalfTab> tabs = addTabs("A", "B", "C");
        run(() -> pane.setSelectedTab(tabs.get(1)));
        run(() -> pane.removeTab(tabs.get(0)));
        // Removing A shifts B from index 1 to 0, yet the selection follows the tab, not the index.
        assertEquals("B", onEdt(() -> pane.getSelectedTab().getTitle()));
    }

    @Test
    void draggingATabReordersAndTellsOnceOnRelease() throws Exception {
        List<BalfTab> tabs = addTabs("A", "B", "C");
        run(() -> {
            pane.setReorderingEnabled(true);
            BalfTab c = tabs.get(2);
            // toA is an x in C's own coordinates that lands 5 pixels inside A: A's left edge minus
            // C's left edge, plus 5.
            int toA = tabs.get(0).getX() - c.getX() + 5;
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, 5, 5, 1, false, 1));
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK, toA, 5, 1, false, 1));
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, 0, 0, toA, 5, 1, false, 1));
        });
        assertEquals(List.of("C", "A", "B"), titles());
        // The pressed, dragged and released events together yield exactly one move entry, with C's
        // start and end index.
        assertEquals(List.of("2>0 C"), moves);
    }

    @Test
    void pinnedTabRefusesToCloseAndCloseOthersSparesItAndUnclosableTabs() throws Exception {
        List<BalfTab> tabs = addTabs("A", "B", "C", "D");
        // E is added with its last flag false and, unlike A to D, is expected to survive Close
        // other tabs.
        run(() -> pane.addTab("E", new JPanel(), null, null, true, false));
        run(menuItem(tabs.get(1), "Pin tab")::doClick);
        assertTrue(onEdt(tabs.get(1)::isPinned));
        // removeTab on the pinned B changes nothing: all five titles stay.
        run(() -> pane.removeTab(tabs.get(1)));
        assertEquals(List.of("A", "B", "C", "D", "E"), titles());

        run(menuItem(tabs.get(3), "Close other tabs")::doClick);
        // Close other tabs opened on D removes only A and C, because B is pinned and E cannot be
        // closed; D, the tab the menu belongs to, becomes selected.
        assertEquals(List.of("B", "D", "E"), titles());
        assertSame(tabs.get(3), onEdt(pane::getSelectedTab));
    }

    @Test
    void rightClickOnTheTitleOpensTheMenuWhereTheClickWas() throws Exception {
        List<BalfTab> tabs = addTabs("A", "B");
        // The title is taken as the tab's only JLabel.
        JLabel title = onEdt(() -> one(tabs.get(0), JLabel.class, l -> true));
        JMenuItem close = menuItem(title, "Close tab");
        run(() -> {
            Point click = title.getLocationOnScreen();
            click.translate(5, 5);
            // The menu holding Close tab must have its top left exactly at the click point, which
            // is the title's screen position plus the (5, 5) that click() uses.
            assertEquals(click, close.getParent().getLocationOnScreen());
            close.doClick();
        });
        assertEquals(List.of("B"), titles());
    }

    @Test
    void contextMenuRenamesAndColoursTheTabWithReadableText() throws Exception {
        BalfTab tab = addTabs("A").get(0);
        JMenuItem rename = menuItem(tab, "Rename tab");
        // The click is queued without waiting, so the test can go on to find the dialog it opens
        // and answer it.
        SwingUtilities.invokeLater(rename::doClick);
        JDialog ask = showing(JDialog.class);
        run(() -> {
            one(ask, JTextField.class, f -> true).setText("  Notes ");
            // The OK button is found by the look-and-feel's own OK text; the padded "  Notes "
            // must come back trimmed as the title.
            one(ask, JButton.class, b -> b.getText().equals(UIManager.getString("OptionPane.okButtonText"))).doClick();
        });
        waitFor(() -> !ask.isShowing());
        assertEquals("Notes", onEdt(() -> one(tab, JLabel.class, l -> true).getText()));

        // The ninth colour of the palette is navy, written on in white
        JComponent menu = (JComponent) menuItem(tab, "Rename tab").getParent();
        // Colour dots are the labels with an icon, found in the menu reopened over the same tab;
        // the z-order is counted from 0.
        JLabel navyDot = onEdt(() -> one(menu, JLabel.class,
                l -> l.getIcon() != null && l.getParent().getComponentZOrder(l) == 8));
        run(() -> navyDot.dispatchEvent(new MouseEvent(navyDot, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false, 1)));
        Color navy = new Color(12, 70, 125);
        // Choosing a colour closes the menu. The colour must then show in three places: the tab's
        // custom background, the matte border around the content's parent, and the title label's
        // foreground.
        assertFalse(onEdt(navyDot::isShowing));
        assertEquals(navy, onEdt(tab::getCustomBackground));
        assertEquals(navy, onEdt(() -> ((MatteBorder) ((JComponent) tab.getContent().getParent()).getBorder()).getMatteColor()));
        assertEquals(Color.WHITE, onEdt(() -> one(tab, JLabel.class, l -> true).getForeground()));
    }
}
