/*
 * Builds a small BalfMenuBar with a File menu, a nested Recent menu, a separator, a disabled item
 * and an empty Help menu, converts it with toJMenuBar, and checks the copy. The copy must use
 * exact Swing classes, keep every menu, item, separator and enabled state in order, and still run
 * the original action listeners.
 */
package solnotra.ui.windows;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import solnotra.ui.Gui;
import solnotra.ui.components.BalfMenuBar;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.junit.jupiter.api.Test;

/**
 * Converts a BalfMenuBar to a plain menu bar, as BalfWindow.useMacMenuBar does.
 */
class BalfMenuBarTest {

    @Test
    void toJMenuBarKeepsTheMenusItemsAndTheirActions() throws Exception {
        List<String> fired = new ArrayList<>();
        Gui.run(() -> {
            BalfMenuBar bar = new BalfMenuBar(Color.WHITE, Color.BLACK);
            BalfMenuBar.Menu file = new BalfMenuBar.Menu(bar);
            file.setText("File");
            BalfMenuBar.MenuItem open = new BalfMenuBar.MenuItem("Open", bar);
            open.addActionListener(e -> fired.add("open"));
            BalfMenuBar.MenuItem quit = new BalfMenuBar.MenuItem("Quit", bar);
            quit.addActionListener(e -> fired.add("quit"));
            quit.setEnabled(false);
            BalfMenuBar.Menu recent = new BalfMenuBar.Menu(bar);
            recent.setText("Recent");
            BalfMenuBar.MenuItem notes = new BalfMenuBar.MenuItem("notes.txt", bar);
            notes.addActionListener(e -> fired.add("notes"));
            recent.add(notes);
            file.add(open);
            file.add(recent);
            // Items go in as Open, Recent, separator, Quit, which fixes the indices 0 to 3 checked
            // below.
            file.addSeparator();
            file.add(quit);
            BalfMenuBar.Menu help = new BalfMenuBar.Menu(bar);
            help.setText("Help");
            bar.add(file);
            bar.add(help);

            JMenuBar plain = bar.toJMenuBar();
            // Comparing getClass with assertSame requires exactly JMenuBar, not a subclass.
            assertSame(JMenuBar.class, plain.getClass());
            assertEquals(2, plain.getMenuCount());
            // Help has no items, yet it is still copied as the second menu.
            assertEquals("Help", plain.getMenu(1).getText());

            JMenu plainFile = plain.getMenu(0);
            assertSame(JMenu.class, plainFile.getClass());
            assertEquals("File", plainFile.getText());
            // getMenuComponentCount counts the separator and the submenu as well, hence 4.
            assertEquals(4, plainFile.getMenuComponentCount());
            assertEquals("Open", plainFile.getItem(0).getText());
            assertInstanceOf(JPopupMenu.Separator.class, plainFile.getMenuComponent(2));
            assertEquals("Quit", plainFile.getItem(3).getText());
            assertFalse(plainFile.getItem(3).isEnabled());

            // The submenu is read with getMenuComponent and cast, since it must come across as a
            // plain JMenu at index 1.
            JMenu plainRecent = (JMenu) plainFile.getMenuComponent(1);
            assertEquals("Recent", plainRecent.getText());
            JMenuItem plainNotes = plainRecent.getItem(0);
            assertSame(JMenuItem.class, plainNotes.getClass());

            // doClick(0) presses with no hold time. Clicks on the copies reach the listeners added
            // to the originals, while the disabled Quit fires nothing, so only "open" and "notes"
            // are recorded.
            plainFile.getItem(0).doClick(0);
            plainNotes.doClick(0);
            plainFile.getItem(3).doClick(0);
            assertEquals(List.of("open", "notes"), fired);
        });
    }
}
