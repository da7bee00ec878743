/*
 * Drives a BalfSearchBox shown in a real frame, with three suggestions and two listeners that
 * record what they are handed. Each test types into the box or presses keys, then reads the
 * suggestion list from whichever window holds it and compares the chosen and entered lists. Typed
 * text is matched against each suggestion's first string, while the list and the suggestion
 * listener show the second, display string.
 */
package solnotra.ui.components;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static solnotra.ui.Gui.find;
import static solnotra.ui.Gui.onEdt;
import static solnotra.ui.Gui.press;
import static solnotra.ui.Gui.run;
import static solnotra.ui.Gui.type;
import static solnotra.ui.Gui.waitFor;

import solnotra.ui.components.BalfSearchBox.SearchSuggestion;
import solnotra.ui.components.BalfSearchBox.SuggestionList;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JPanel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(30)
class SearchBoxTest {

    private JFrame frame;

    private BalfSearchBox box;

    /**
     * Display texts handed to the suggestion listener, in order; it stays empty when Enter falls
     * through to the key press listeners.
     */
    private final List<String> chosen = new ArrayList<>();

    /**
     * Texts handed to the key press listeners; the tests expect the typed text here when Enter
     * takes no suggestion.
     */
    private final List<String> entered = new ArrayList<>();

    @BeforeEach
    void showBox() throws Exception {
        run(() -> {
            box = new BalfSearchBox(4);
            box.addSuggestion(new SearchSuggestion("apple pie", "Apple Pie"));
            box.addSuggestion(new SearchSuggestion("banana", "Banana snap"));
            box.addSuggestion(new SearchSuggestion("grape", "Vine fruit"));
            box.addSearchSuggestionListener(chosen::add);
            box.addKeyPressListener(entered::add);
            frame = new JFrame("Search");
            frame.add(box, BorderLayout.NORTH);
            frame.setSize(400, 400);
            frame.setFocusableWindowState(false);
            frame.setVisible(true);
        });
        waitFor(box::isShowing);
    }

    @AfterEach
    void close() throws Exception {
        run(frame::dispose);
    }

    /** The display texts in the suggestion list on screen, or none when it is hidden. */
    private static List<String> shownSuggestions() throws Exception {
        return onEdt(() -> {
            List<String> shown = new ArrayList<>();
            // Every window is searched, not only the frame, so the list is found whichever window
            // holds it; lists that exist but are not showing are skipped, which is why a hidden
            // list reads as empty.
            for (Window w : Window.getWindows()) {
                for (SuggestionList list : find(w, SuggestionList.class, SuggestionList::isShowing)) {
                    for (int i = 0; i < list.getModel().getSize(); i++) {
                        shown.add(list.getModel().getElementAt(i));
                    }
                }
            }
            return shown;
        });
    }

    @Test
    void typingShowsMatchesAndKeysHandTheChosenOneOn() throws Exception {
        type(box, "AP");
        // Matching ignores case and looks anywhere in the first string: "AP" hits "apple pie" and
        // "grape" but not "banana". The list shows their display texts, so "Vine fruit" appears
        // though it holds no "ap".
        assertEquals(List.of("Apple Pie", "Vine fruit"), shownSuggestions());

        // The expected order shows Down landing on the second match, "Vine fruit", and Up going
        // back to "Apple Pie"; Enter on a highlighted match goes to the suggestion listener alone.
        press(box, KeyEvent.VK_DOWN);
        press(box, KeyEvent.VK_ENTER);
        press(box, KeyEvent.VK_UP);
        press(box, KeyEvent.VK_ENTER);
        assertEquals(List.of("Vine fruit", "Apple Pie"), chosen);
        assertEquals(List.of(), entered);
    }

    @Test
    void enterWithNoneChosenHandsTheTextToKeyPressListeners() throws Exception {
        type(box, "zz");
        assertEquals(List.of(), shownSuggestions());
        press(box, KeyEvent.VK_ENTER);
        assertEquals(List.of("zz"), entered);
        assertEquals(List.of(), chosen);
    }

    @Test
    void enterAfterTheMatchesRunOutHandsTheTextNotAHiddenSuggestion() throws Exception {
        type(box, "ap");
        // Typing "x" after "ap" leaves "apx", which matches nothing, so the list empties and Enter
        // must hand on the full text rather than a match shown a moment before.
        type(box, "x");
        assertEquals(List.of(), shownSuggestions());
        press(box, KeyEvent.VK_ENTER);
        assertEquals(List.of("apx"), entered);
        assertEquals(List.of(), chosen);
    }

    @Test
    void anAnimatedBoxWidensOnScreenWhenClicked() throws Exception {
        run(() -> {
            // A FlowLayout row gives the box its preferred width, whereas BorderLayout.NORTH would
            // stretch it across the frame and hide any change of width.
            JPanel row = new JPanel(new FlowLayout());
            row.add(box);
            frame.add(row, BorderLayout.NORTH);
            box.setAnimatedExpansionEnabled(true);
            frame.validate();
        });
        // Collapsed, the animated box is expected to be 32 wide; one left click at (5, 5) must
        // then widen it to 190, which waitFor polls for while the animation runs.
        assertEquals(32, onEdt(box::getWidth));
        run(() -> box.dispatchEvent(new MouseEvent(box, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1)));
        waitFor(() -> box.getWidth() == 190);
    }

    @Test
    void deleteAllSuggestionsLeavesNothingToSuggest() throws Exception {
        run(box::deleteAllSuggestions);
        type(box, "ap");
        // With every suggestion deleted, even "ap", which matched two before, shows nothing, and
        // Enter falls through to the key press listeners.
        assertEquals(List.of(), shownSuggestions());
        press(box, KeyEvent.VK_ENTER);
        assertEquals(List.of("ap"), entered);
    }
}
