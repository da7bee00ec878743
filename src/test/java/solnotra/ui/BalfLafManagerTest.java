/*
 * Exercises the shared look-and-feel singleton: its font, its dark-mode and theme listeners, and
 * the system UI switch that holds dark mode off. State changes run on the event thread through
 * Gui.run. Since every test sees the same instance, each test's changes are undone afterwards.
 */
package solnotra.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import solnotra.ui.BalfLafManager.DarkModeListener;
import solnotra.ui.BalfLafManager.ThemeChangeListener;
import solnotra.ui.components.BalfButton;

import java.awt.Color;
import java.awt.Font;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BalfLafManagerTest {

    /**
     * getInstance hands every test the same object, so whatever one test leaves switched on
     * carries into the next unless restore resets it.
     */
    private final BalfLafManager laf = BalfLafManager.getInstance();

    @AfterEach
    void restore() throws Exception {
        // Turns the system UI off, then dark mode off, then clears the custom theme, so the next
        // test starts from the plain light state.
        Gui.run(() -> {
            laf.setSystemUI(false);
            laf.toggleDarkMode(false);
            laf.setTheme(null);
        });
    }

    @Test
    void theBalfLafFontIsInstrumentSansAtFourteen() {
        Font font = BalfLafManager.getBalfLafFont();
        assertEquals("Instrument Sans", font.getFamily());
        assertEquals(14, font.getSize());
    }

    @Test
    void darkModeListenersHearEachChangeUntilRemoved() throws Exception {
        List<Boolean> heard = new ArrayList<>();
        // The listener records each boolean it is given, including any value passed when it is
        // registered.
        DarkModeListener listener = heard::add;
        Gui.run(() -> {
            laf.addDarkModeListener(listener);
            laf.toggleDarkMode(true);
            assertTrue(laf.isDarkModeEnabled());
            laf.toggleDarkMode(false);
            laf.removeDarkModeListener(listener);
            laf.toggleDarkMode(true);
        });
        // Trace: registering reports the current false, toggling on reports true, toggling off
        // reports false, and the toggle after removal is not heard, giving three entries.
        assertEquals(List.of(false, true, false), heard);
    }

    @Test
    void themeListenersHearEachChangeUntilRemoved(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("night.blt");
        // A minimal theme file of two key=value lines, each a hex colour.
        Files.writeString(file, "background=#202830\nforeground=#F0F0F0\n");
        UITheme theme = UITheme.loadFromFile(file.toString());
        List<UITheme> heard = new ArrayList<>();
        // The listener takes no argument, so it reads the manager's current theme at the moment it
        // is called.
        ThemeChangeListener listener = () -> heard.add(laf.getTheme());
        Gui.run(() -> {
            laf.addThemeChangeListener(listener);
            laf.setTheme(theme);
            laf.setTheme(null);
            laf.removeThemeChangeListener(listener);
            laf.setTheme(theme);
        });
        // Trace: registering reports the initial null, setting the theme reports it, clearing
        // reports null again, and the set after removal is not heard.
        assertEquals(3, heard.size());
        assertEquals(null, heard.get(0));
        assertSame(theme, heard.get(1));
        assertEquals(null, heard.get(2));
    }

    @Test
    void underTheSystemUiDarkModeStaysOffForListenersToo() throws Exception {
        List<Boolean> heard = new ArrayList<>();
        DarkModeListener listener = heard::add;
        // The button is made before the system UI is switched on, so the test also sees whether an
        // existing control stays light.
        BalfButton button = Gui.onEdt(() -> new BalfButton("Go", 4));
        Gui.run(() -> {
            laf.setSystemUI(true);
            laf.addDarkModeListener(listener);
            laf.toggleDarkMode(true);
            laf.removeDarkModeListener(listener);
        });
        assertFalse(laf.isDarkModeEnabled());
        // Registering reports false, and asking for dark mode under the system UI reports false
        // again instead of true.
        assertEquals(List.of(false, false), heard);
        assertEquals(Color.BLACK, button.getForeground());
    }
}
