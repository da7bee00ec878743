package solnotra.ui;

import java.awt.Color;
import java.awt.Font;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * A theme for BalfLaf windows, read from a Balfour theme file (.blt).
 *
 * <p>A theme file is a properties file, for example:</p>
 * <pre>
 * background=#202830
 * foreground=#F0F0F0
 * font=DejaVu Sans
 * </pre>
 * <p>The background and foreground are required; the font family is optional.</p>
 */
public class UITheme {

    private final Color background;

    private final Color foreground;

    private final Font font;

    private UITheme(Color background, Color foreground, Font font) {
        this.background = background;
        this.foreground = foreground;
        this.font = font;
    }

    /**
     * Loads a theme from a Balfour theme file.
     *
     * @param path the path of the .blt file
     * @return the theme
     * @throws IOException if the file cannot be read
     * @throws IllegalArgumentException if a colour is missing or not in the #RRGGBB form
     */
    public static UITheme loadFromFile(String path) throws IOException {
        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream(path)) {
            properties.load(in);
        }

        String fontName = properties.getProperty("font");
        // A missing or blank font entry gives null. The size follows the BalfLaf font so themed
        // text matches it. An uninstalled family falls back to the logical Dialog font rather than
        // failing.
        Font font = fontName == null || fontName.isBlank()
                ? null : new Font(fontName.trim(), Font.PLAIN, BalfLafManager.getBalfLafFont().getSize());

        // The background is read first, so a file missing both colours reports the background.
        return new UITheme(readColour(properties, "background"), readColour(properties, "foreground"), font);
    }

    private static Color readColour(Properties properties, String key) {
        // A missing key becomes "" so it fails the pattern with a message instead of a
        // NullPointerException.
        String value = properties.getProperty(key, "").trim();
        // This allows exactly six hex digits: no alpha, no #RGB shorthand and none of the other
        // forms Color.decode accepts.
        if (!value.matches("#[0-9A-Fa-f]{6}")) {
            throw new IllegalArgumentException("The theme's " + key + " must be a colour such as #RRGGBB, not '" + value + "'");
        }
        // For example, #202830 decodes to RGB(32, 40, 48), fully opaque.
        return Color.decode(value);
    }

    /**
     * Returns the background colour of this theme.
     *
     * @return the background colour
     */
    public Color getBackground() {
        return this.background;
    }

    /**
     * Returns the foreground colour of this theme.
     *
     * @return the foreground colour
     */
    public Color getForeground() {
        return this.foreground;
    }

    /**
     * Returns the font of this theme.
     *
     * @return the font, or null if the theme names none
     */
    public Font getFont() {
        return this.font;
    }
}
