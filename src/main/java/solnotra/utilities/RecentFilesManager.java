/*
 * Keeps an ordered list of at most ten file paths, newest first, and persists it as one
 * pipe-joined property in a properties file. The constructor loads the list, and each addition
 * rewrites the whole file.
 */
package solnotra.utilities;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class RecentFilesManager {

    private static final String RECENT_KEY = "recentFiles";
    private static final int MAX_RECENT = 10;

    private final List<String> recentFiles = new ArrayList<>();
    private final String propsFile;
    private final String programName;

    public RecentFilesManager(String propsFile, String programName) {
        this.propsFile = propsFile;
        this.programName = programName;
        load();
    }

    public List<String> getRecentFiles() {
        // Returns a copy, so callers cannot change the stored order.
        return new ArrayList<>(recentFiles);
    }

    public void addRecentFile(String path) {
        // Removing first means a repeated path moves to the front; [a, b, c] plus b gives [b, a,
        // c].
        recentFiles.remove(path);
        recentFiles.add(0, path);
        // Drops the oldest entries from the end until at most MAX_RECENT remain.
        while (recentFiles.size() > MAX_RECENT) {
            recentFiles.remove(recentFiles.size() - 1);
        }
        save();
    }

    private void load() {
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(propsFile)) {
            props.load(in);
            String csv = props.getProperty(RECENT_KEY, "");
            recentFiles.clear();
            if (!csv.isBlank()) {
                recentFiles.addAll(Arrays.asList(csv.split("\\|")));
            }
        } catch (IOException ignored) {
        }
    }

    private void save() {
        Properties props = new Properties();
        props.setProperty(RECENT_KEY, String.join("|", recentFiles));
        try (FileOutputStream out = new FileOutputStream(propsFile)) {
            props.store(out, programName + " Recent Files");
        } catch (IOException e) {
            // A failed write is only printed; the in-memory list keeps the change.
            e.printStackTrace();
        }
    }
}
