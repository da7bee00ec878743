/*
 * Checks that the manager keeps only ten paths, newest first, and saves them to a properties file
 * that a fresh instance reads back.
 */
package solnotra.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RecentFilesManagerTest {

    @Test
    void keepsTheTenMostRecentFilesFirstAndReadsThemBack(@TempDir Path dir) {
        String props = dir.resolve("recent.properties").toString();
        RecentFilesManager manager = new RecentFilesManager(props, "Test");

        for (int i = 1; i <= 11; i++) {
            manager.addRecentFile("/files/" + i + ".txt");
        }
        // Adding 11 drops /files/1.txt, and re-adding 5 moves it to the front instead of listing
        // it twice.
        manager.addRecentFile("/files/5.txt");

        List<String> expected = List.of("/files/5.txt", "/files/11.txt", "/files/10.txt", "/files/9.txt", "/files/8.txt",
                "/files/7.txt", "/files/6.txt", "/files/4.txt", "/files/3.txt", "/files/2.txt");
        assertEquals(expected, manager.getRecentFiles());
        // A new manager on the same file proves the list was persisted.
        assertEquals(expected, new RecentFilesManager(props, "Test").getRecentFiles());
    }
}
