/*
 * Loads named image resources from a fixed classpath folder and draws file-type badges, keeping
 * both in static maps so each name, or each label and size pair, is built only once for the life
 * of the class. createFileIcon turns an extension into a short upper-case label, gets a bar colour
 * from getExtensionColour, then paints a shadowed page with a folded corner and a coloured bar
 * holding the label, shrinking the font until the label fits.
 */
package solnotra.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Objects;

import javax.swing.ImageIcon;

/**
 * A class to manage icons in the BalfLaf.
 *
 */
public class BalfLafIconManager {

    public static final String ICON_PATH = "/files/balflaf/";

    /**
     * Keyed by the exact name passed to getIcon; entries are never removed.
     */
    private static final HashMap<String, ImageIcon> icons = new HashMap<>();
    /**
     * Keyed by label plus size, such as "PDF:64x64", so one extension at two sizes gives two
     * entries.
     */
    private static final HashMap<String, BufferedImage> fileIcons = new HashMap<>();

    /**
     * Returns an icon object.
     *
     * @param iconName The name of the icon as per the files in the directory.
     * @return The icon or the image icon
     */
    public static ImageIcon getIcon(String iconName) {
        if (icons.containsKey(iconName)) {
            return icons.get(iconName);
        }
        // If the resource is absent, requireNonNull throws NullPointerException before anything is
        // stored, so the same name is looked up again on the next call.
        icons.put(iconName, new ImageIcon(Objects.requireNonNull(BalfLafIconManager.class.getResource(ICON_PATH + iconName))));
        return icons.get(iconName);
    }

    /**
     * Returns a colour appropriate for the file extension.
     *
     * @param extension The extension to check
     * @return The colour for this file type
     */
    private static Color getExtensionColour(String extension) {
        // Null, plain-text extensions and any unlisted extension all get the same blue-grey.
        if (extension == null) {
            return new Color(96, 125, 139);
        }

        // Lower-casing lets "PDF" and "pdf" share a colour; cases match the whole string, so
        // "tar.gz" falls to the default.
        String ext = extension.toLowerCase();

        switch (ext) {
            case "pdf" -> {
                return new Color(217, 48, 37);
            }
            case "doc", "docx", "odt", "rtf" -> {
                return new Color(43, 87, 154);
            }
            case "xls", "xlsx", "csv", "ods" -> {
                return new Color(33, 115, 70);
            }
            case "ppt", "pptx", "odp" -> {
                return new Color(210, 71, 38);
            }
            case "png", "jpg", "jpeg", "gif", "bmp", "svg", "webp", "tiff" -> {
                return new Color(123, 97, 255);
            }
            case "mp3", "wav", "flac", "aac", "ogg", "m4a" -> {
                return new Color(255, 140, 0);
            }
            case "mp4", "mov", "avi", "mkv", "wmv", "webm", "m4v" -> {
                return new Color(194, 24, 91);
            }
            case "zip", "rar", "7z", "tar", "gz", "bz2" -> {
                return new Color(121, 85, 72);
            }
            case "java", "py", "c", "cpp", "cs", "php", "js", "ts", "html", "css", "xml", "json", "yass" -> {
                return new Color(63, 81, 181);
            }
            case "db", "sqlite", "sqlite3", "mdb" -> {
                return new Color(0, 150, 136);
            }
            case "exe", "app", "msi", "jar", "deb", "rpm" -> {
                return new Color(96, 96, 96);
            }
            case "txt", "log", "md" -> {
                return new Color(96, 125, 139);
            }
            default -> {
                return new Color(96, 125, 139);
            }
        }
    }

    /**
     * Creates a file icon
     *
     * @param extension The extension to make the icon of
     * @param width The required width
     * @param height The required height
     * @return The file icon as an image
     */
    public static BufferedImage createFileIcon(String extension, int width, int height) {
        // Null or blank input becomes "FILE"; otherwise the text is trimmed and upper-cased, so "
        // pdf " and "PDF" share a cache key.
        String text = (extension == null || extension.trim().isEmpty())
                ? "FILE" : extension.trim().toUpperCase();

        // Labels are cut to five characters, so "javascript" becomes "JAVAS"; two long extensions
        // sharing their first five letters share one cached image, coloured by whichever was drawn
        // first.
        if (text.length() > 5) {
            text = text.substring(0, 5);
        }

        String cacheKey = text + ":" + width + "x" + height;
        if (fileIcons.containsKey(cacheKey)) {
            return fileIcons.get(cacheKey);
        }

        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        Color colour = getExtensionColour(extension == null ? null : extension.trim());

        // For a 64x64 icon: shadowOffset 2, page 61 by 61, arc 8, foldSize 16.
        int shadowOffset = Math.max(1, width / 32);
        int pageWidth = width - shadowOffset - 1;
        int pageHeight = height - shadowOffset - 1;
        int arc = Math.max(3, width / 8);

        int foldSize = Math.max(4, width / 4);

        // The translucent shadow is painted first and offset down and right, so the page drawn
        // over it leaves only its lower-right edge showing.
        g.setColor(new Color(0, 0, 0, 35));
        g.fillRoundRect(shadowOffset, shadowOffset, pageWidth, pageHeight, arc, arc);

        GradientPaint pageGradient = new GradientPaint(
                0, 0, Color.WHITE,
                0, height, new Color(245, 245, 245));
        g.setPaint(pageGradient);
        g.fillRoundRect(0, 0, pageWidth, pageHeight, arc, arc);

        g.setColor(new Color(200, 200, 200));
        g.drawRoundRect(0, 0, pageWidth, pageHeight, arc, arc);

        Polygon fold = new Polygon();
        fold.addPoint(pageWidth - foldSize, 0);
        fold.addPoint(pageWidth, foldSize);
        fold.addPoint(pageWidth - foldSize, foldSize);

        g.setColor(new Color(240, 240, 240));
        g.fillPolygon(fold);

        g.setColor(new Color(190, 190, 190));
        g.drawPolygon(fold);

        g.drawLine(pageWidth - foldSize, 0, pageWidth, foldSize);

        // For 64x64: barHeight 16, barInset 4, barY 61-16-4 = 41, bar 53 wide, 45 pixels left for
        // text, and a starting font size of 12.
        int barHeight = Math.max(8, height / 4);
        int barInset = Math.max(2, width / 16);
        int barY = pageHeight - barHeight - barInset;
        int barArc = Math.max(3, width / 10);

        g.setColor(colour);
        g.fillRoundRect(barInset, barY, pageWidth - barInset * 2, barHeight, barArc, barArc);

        int availableTextWidth = Math.max(4, pageWidth - barInset * 4);

        int fontSize = Math.max(5, Math.min(16, barHeight - 4));
        Font font = new Font("SansSerif", Font.BOLD, fontSize);
        g.setFont(font);

        FontMetrics fm = g.getFontMetrics();
        // Shrinking stops at size 5 even if the label still overflows, so on very narrow icons
        // text may run past the bar.
        while (fm.stringWidth(text) > availableTextWidth && fontSize > 5) {
            fontSize--;
            font = new Font("SansSerif", Font.BOLD, fontSize);
            g.setFont(font);
            fm = g.getFontMetrics();
        }

        // Centres the label across the page and vertically in the bar; adding the ascent turns the
        // top of the text box into a baseline.
        int tx = (pageWidth - fm.stringWidth(text)) / 2;
        int ty = barY + (barHeight - fm.getHeight()) / 2 + fm.getAscent();

        g.setColor(Color.WHITE);
        g.drawString(text, tx, ty);

        g.dispose();
        // The same BufferedImage is returned to every later caller with this key, so drawing on a
        // returned image changes it for them too.
        fileIcons.put(cacheKey, image);
        return image;
    }
}
