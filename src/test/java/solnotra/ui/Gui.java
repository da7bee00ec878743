package solnotra.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;

/**
 * Drives real Swing windows from a test thread.
 */
public final class Gui {

    private Gui() {
    }

    /** Runs code on the event dispatch thread and returns its result, or throws what it threw. */
    public static <T> T onEdt(Callable<T> code) throws Exception {
        // FutureTask catches whatever the code throws, so invokeAndWait itself never fails with it
        // and the cause is taken back out below.
        FutureTask<T> task = new FutureTask<>(code);
        // Must not be called on the event thread itself; invokeAndWait throws an Error there.
        SwingUtilities.invokeAndWait(task);
        try {
            return task.get();
        } catch (ExecutionException e) {
            // Failed assertions on the event thread are Errors, so they reach the test unwrapped.
            if (e.getCause() instanceof Error error) {
                throw error;
            }
            // Anything else a Callable throws is an Exception, rethrown unwrapped too.
            throw (Exception) e.getCause();
        }
    }

    /** Runs code on the event dispatch thread. */
    public static void run(Runnable code) throws Exception {
        // The callable built here always returns null.
        onEdt(Executors.callable(code));
    }

    /** Polls on the event dispatch thread, for five seconds at most, until the supplier gives neither null nor false. */
    public static <T> T waitFor(Supplier<T> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            // The condition is read on the event thread, never on the test thread.
            T value = onEdt(condition::get);
            // Only null and Boolean false mean not yet; any other value, true included, is given
            // back.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            // Leaves the event thread free for 20 ms between polls, so it can reach the state
            // being waited for.
            Thread.sleep(20);
        }
    }

    /** Waits for a showing window of a type and returns it. */
    public static <W extends Window> W showing(Class<W> type) throws Exception {
        return waitFor(() -> {
            for (Window w : Window.getWindows()) {
                // The first showing match in the order of Window.getWindows() is taken; with
                // several showing, which one comes back is not chosen.
                if (type.isInstance(w) && w.isShowing()) {
                    return type.cast(w);
                }
            }
            return null;
        });
    }

    /** Returns the components of a type under a container that pass a filter. */
    public static <C extends Component> List<C> find(Container root, Class<C> type, Predicate<C> filter) {
        List<C> found = new ArrayList<>();
        // Depth first: a matching container comes before the matches inside it, and its children
        // are searched too.
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && filter.test(type.cast(c))) {
                found.add(type.cast(c));
            }
            if (c instanceof Container container) {
                found.addAll(find(container, type, filter));
            }
        }
        return found;
    }

    /** Returns the only component of a type under a container that passes a filter. */
    public static <C extends Component> C one(Container root, Class<C> type, Predicate<C> filter) {
        List<C> found = find(root, type, filter);
        // None or several both fail, so a lookup cannot pick the wrong one silently.
        if (found.size() != 1) {
            throw new AssertionError("Expected one " + type.getSimpleName() + ", found " + found.size());
        }
        return found.get(0);
    }

    /** Presses and releases a key on a component, as the keyboard does. */
    public static void press(Component target, int keyCode) throws Exception {
        run(() -> {
            long now = System.currentTimeMillis();
            // Sent straight to the target whatever holds focus, both with the same time and no
            // modifiers; no key typed event follows, so no text is inserted.
            target.dispatchEvent(new KeyEvent(target, KeyEvent.KEY_PRESSED, now, 0, keyCode, KeyEvent.CHAR_UNDEFINED));
            target.dispatchEvent(new KeyEvent(target, KeyEvent.KEY_RELEASED, now, 0, keyCode, KeyEvent.CHAR_UNDEFINED));
        });
    }

    /** Types text into a component, one key typed event a character. */
    public static void type(Component target, String text) throws Exception {
        run(() -> {
            for (char ch : text.toCharArray()) {
                // Only key typed events are sent, straight to the target, so text goes in but
                // bindings on key press never fire.
                target.dispatchEvent(new KeyEvent(target, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0,
                        KeyEvent.VK_UNDEFINED, ch));
            }
        });
    }
}
