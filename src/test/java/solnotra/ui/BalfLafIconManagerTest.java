/*
 * Checks the icon manager's two static caches. Generated file icons are expected to be shared per
 * extension and size, with extensions matched regardless of case, and to carry a label bar
 * coloured by extension. Named icons are expected to load from the classpath once, and to fail
 * with NullPointerException when the resource is absent.
 */
package solnotra.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.Color;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

import org.junit.jupiter.api.Test;

class BalfLafIconManagerTest {

    @Test
    void fileIconsAreCachedOnePerExtensionAndSize() {
        BufferedImage pdf = BalfLafIconManager.createFileIcon("pdf", 32, 32);
        // "PDF" must return the very instance made for "pdf", so upper and lower case share one
        // cache entry.
        assertSame(pdf, BalfLafIconManager.createFileIcon("PDF", 32, 32));
        assertNotSame(pdf, BalfLafIconManager.createFileIcon("txt", 32, 32));
        // A new size must give a new image of exactly that size, not the cached 32 pixel one.
        BufferedImage big = BalfLafIconManager.createFileIcon("pdf", 48, 40);
        assertNotSame(pdf, big);
        assertEquals(48, big.getWidth());
        assertEquals(40, big.getHeight());
    }

    /** The colour of the label bar at the foot of a 32 pixel icon, left of its text. */
    private static Color barColour(String extension) {
        // Reads the pixel at x 4, row 24 of a freshly cached 32 by 32 icon.
        return new Color(BalfLafIconManager.createFileIcon(extension, 32, 32).getRGB(4, 24));
    }

    @Test
    void fileIconBarTakesTheColourOfItsExtension() {
        assertEquals(new Color(217, 48, 37), barColour("pdf"));
        assertEquals(new Color(0, 150, 136), barColour("sqlite3"));
    }

    @Test
    void namedIconsLoadFromTheClasspathOnce() {
        // Relies on a 12 by 10 test-icon.png resource on the test classpath.
        ImageIcon icon = BalfLafIconManager.getIcon("test-icon.png");
        assertEquals(12, icon.getIconWidth());
        assertEquals(10, icon.getIconHeight());
        assertSame(icon, BalfLafIconManager.getIcon("test-icon.png"));
        assertThrows(NullPointerException.class, () -> BalfLafIconManager.getIcon("no-such-icon.png"));
    }
}
