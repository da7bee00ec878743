/*
 * Builds a demo window for the BalfLaf components. main shows a splash screen, then queues
 * showWindow on the Swing event thread. showWindow fills two tabs: a code editor with a minimap,
 * and a row of controls whose listeners open alerts. It then builds a menu bar whose items open
 * dialogs or flip dark mode and the minimap. addItem wires every menu entry the same way, so each
 * action is a plain Runnable.
 */
import solnotra.codeeditor.CodeEditorView;
import solnotra.ui.BalfLafManager;
import solnotra.ui.components.BalfButton;
import solnotra.ui.components.BalfComboBox;
import solnotra.ui.components.BalfMenuBar;
import solnotra.ui.components.BalfSearchBox;
import solnotra.ui.components.BalfTabPane;
import solnotra.ui.windows.BalfSplashScreen;
import solnotra.ui.windows.BalfWindow;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * A short tour of BalfLaf: a splash screen, then a BalfWindow with a menu, a
 * code editor tab and a tab of controls.
 */
public class BalfLafExample {

    public static void main(String[] args) {
        new BalfSplashScreen("BalfLaf", "BalfLaf Example", "Copyright Solnotra", "Loading", null, new Color(40, 44, 52), null).showFor(1500);
        // Swing components should be built on the event dispatch thread, so the window is created
        // there rather than on the main thread.
        SwingUtilities.invokeLater(BalfLafExample::showWindow);
    }

    private static void showWindow() {
        BalfWindow window = new BalfWindow("BalfLaf Example", 20, Color.WHITE, Color.BLACK, null);
        window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        // The double quote opens and closes strings and $ starts variables, so $name in the sample
        // text below is coloured as a variable.
        CodeEditorView editor = new CodeEditorView("\"", "$", true);
        JScrollPane scrollPane = new JScrollPane();
        editor.setWrapper(scrollPane);
        editor.setMinimapEnabled(true);
        for (String keyword : new String[]{"function", "return", "if", "else", "while"}) {
            editor.addKeyword(keyword, editor.DEFAULT_KEYWORD);
            editor.addAutoCompleteItem(keyword, CodeEditorView.AutoCompleteItemType.Keyword);
        }
        editor.addAutoCompleteItem("print", CodeEditorView.AutoCompleteItemType.Function);
        editor.addLineCommentMarker("//");
        // Typing a space or Enter after the word function inserts this 15-character body. The
        // caret offset of -2 counts back from its end, past the closing brace and the line break
        // before it, which leaves the caret after the four spaces on the blank middle line.
        editor.addAutoCompletionRule("function", "main() {\n    \n}", -2);
        editor.setText("// Type a keyword, or 'function' and a space\nfunction greet($name) {\n    return \"Hello \" + $name\n}\n");

        JPanel editorPanel = new JPanel(new BorderLayout());
        editorPanel.add(scrollPane, BorderLayout.CENTER);
        // The minimap sits to the right of the scroll pane, outside it, so it does not scroll with
        // the text.
        editorPanel.add(editor.getMinimapComponent(), BorderLayout.EAST);

        BalfSearchBox searchBox = new BalfSearchBox("Search fruit...", 4);
        for (String fruit : new String[]{"Apple", "Apricot", "Banana", "Cherry"}) {
            searchBox.addSuggestion(new BalfSearchBox.SearchSuggestion(fruit, "Fruit: " + fruit));
        }
        searchBox.addSearchSuggestionListener(text -> BalfLafManager.showAlert(window, "You chose " + text, "Search"));
        BalfComboBox<String> comboBox = new BalfComboBox<>(new String[]{"Small", "Medium", "Large"});
        BalfButton button = new BalfButton("Press me", 4);
        // The selection is read when the button is pressed, so the alert shows the size chosen at
        // that moment.
        button.addActionListener(e -> BalfLafManager.showAlert(window, "Size: " + comboBox.getSelectedItem(), "Button"));

        JPanel controls = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 12));
        // Left transparent so the tab's own background shows behind the controls.
        controls.setOpaque(false);
        controls.add(searchBox);
        controls.add(comboBox);
        controls.add(button);

        BalfTabPane tabs = new BalfTabPane();
        tabs.setAddCloseButtons(true);
        tabs.addTab("Code", editorPanel);
        tabs.addTab("Controls", controls);
        window.add(tabs, BorderLayout.CENTER);

        BalfMenuBar menuBar = new BalfMenuBar(Color.WHITE, Color.BLACK);
        BalfMenuBar.Menu dialogs = new BalfMenuBar.Menu(menuBar);
        dialogs.setText("Dialogs");
        addItem(menuBar, dialogs, "Alert", () -> BalfLafManager.showAlert(window, "This is an alert.", "Alert"));
        // The input dialog runs first, and its answer is then shown in a second alert.
        addItem(menuBar, dialogs, "Input", () -> BalfLafManager.showAlert(window,
                "You typed: " + BalfLafManager.showInput(window, "Your name?", "Input", null, "Ada"), "Input"));
        addItem(menuBar, dialogs, "Confirm", () -> BalfLafManager.showAlert(window,
                "You answered " + BalfLafManager.showConfirm(window, "Are you sure?", "Confirm"), "Confirm"));
        addItem(menuBar, dialogs, "Emoji", () -> window.openEmojiWindow(editor.getEditorPane()));

        BalfMenuBar.Menu view = new BalfMenuBar.Menu(menuBar);
        view.setText("View");
        addItem(menuBar, view, "Open theme...", window::openThemeUsingDialog);
        // Passes the opposite of the current state, so each click flips dark mode.
        addItem(menuBar, view, "Dark mode on/off", () -> BalfLafManager.getInstance().toggleDarkMode(!BalfLafManager.getInstance().isDarkModeEnabled()));
        addItem(menuBar, view, "Minimap on/off", () -> editor.setMinimapEnabled(!editor.isMinimapEnabled()));

        menuBar.add(dialogs);
        menuBar.add(view);
        window.setMenu(menuBar);

        window.setSize(1000, 700);
        // A null argument centres the window on the screen.
        window.setLocationRelativeTo(null);
        window.setVisible(true);
    }

    private static void addItem(BalfMenuBar menuBar, BalfMenuBar.Menu menu, String text, Runnable action) {
        BalfMenuBar.MenuItem item = new BalfMenuBar.MenuItem(text, menuBar);
        // The event is ignored, so each action is just a Runnable that needs no Swing types.
        item.addActionListener(e -> action.run());
        menu.add(item);
    }
}
