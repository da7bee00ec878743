/*
 * Adds custom items and separators to the macOS application menu, the submenu of the main menu's
 * first item, by calling the Objective-C runtime through JNA. Every public action queues a
 * Runnable and has the main thread run it through performSelectorOnMainThread on an instance of a
 * runtime-created NSObject subclass, whose methods are JNA callbacks. Each menu item gets its own
 * target instance, and ACTIONS maps that instance to the Runnable that a click runs. Menu changes
 * happen only when mutation is allowed and the code is on the Cocoa main thread. Log output
 * appears only when diagnostics are enabled.
 */
package solnotra.helpers;

import com.sun.jna.Callback;
import com.sun.jna.Function;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;

import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Experimental JNA-based macOS application menu integration for Balf.java.
 *
 * This class contains the actual Objective-C/Cocoa plumbing:
 * - creating an Objective-C target class at runtime
 * - allocating/registering that class
 * - implementing the callback selector
 * - inserting application menu items
 *
 * macOS.java should call this only through safe methods.
 *
 * Diagnostics:
 * - uses NSThread.isMainThread to check for the main thread
 * - logs NSApplication/mainMenu/appMenu pointer state
 */
public final class MacApplicationMenuJNA
{
    /**
     * Maps each menu item's target instance to its click action. It is written inside the queued
     * tasks and read by ACTION_CALLBACK, and lookup works because JNA Pointer equality compares
     * native addresses.
     */
    private static final Map<Pointer, Runnable> ACTIONS = new HashMap<>();

    /**
     * Tasks waiting for the main thread. One RUN_ON_MAIN_THREAD_CALLBACK call drains every queued
     * task, including tasks queued by other threads.
     */
    private static final Queue<Runnable> MAIN_THREAD_TASKS = new ConcurrentLinkedQueue<>();

    /**
     * The runtime class that owns both callback selectors. It is created on first use by
     * ensureTargetClass and reused afterwards.
     */
    private static Pointer targetClass;

    private static boolean diagnosticsEnabled = false;

    /**
     * Defaults to false, so item and separator requests only log menu state until a caller enables
     * this.
     */
    private static boolean allowMenuMutation = false;

    private MacApplicationMenuJNA()
    {
    }

    public static void setDiagnosticsEnabled(boolean enabled)
    {
        diagnosticsEnabled = enabled;
    }

    public static void setAllowMenuMutation(boolean allowed)
    {
        allowMenuMutation = allowed;
    }

    public static boolean isAvailable()
    {
        // Non-mac systems return false here, before any JNA class is touched. For example, an
        // os.name of "Linux" never reaches the try block.
        if(!System.getProperty("os.name", "").toLowerCase().contains("mac"))
        {
            return false;
        }

        try
        {
            Class.forName("com.sun.jna.Native");
            NativeLibrary.getInstance("objc");
            return true;
        }
        catch(Throwable t)
        {
            return false;
        }
    }

    public static void runDiagnostics()
    {
        if(!isAvailable())
        {
            log("JNA/Cocoa diagnostics skipped: unavailable.");
            return;
        }

        log("Diagnostics requested. Java thread=" + Thread.currentThread().getName()
                + ", NSThread.isMainThread=" + isNSThreadMainThread());

        // Logs state from the calling thread first, so the log shows both the direct view and the
        // main-thread view for comparison.
        logMenuState("diagnostics/direct");

        runOnMainQueue(() -> {
            log("Diagnostics running via runOnMainQueue. Java thread=" + Thread.currentThread().getName()
                    + ", NSThread.isMainThread=" + isNSThreadMainThread());

            logMenuState("diagnostics/main-selector");
        });
    }

    public static void addApplicationMenuItem(String title, Runnable action)
    {
        if(!isAvailable())
        {
            return;
        }

        runOnMainQueue(() -> {
            log("addApplicationMenuItem requested: " + title
                    + ". Java thread=" + Thread.currentThread().getName()
                    + ", NSThread.isMainThread=" + isNSThreadMainThread());

            logMenuState("before add item");

            // Both guards run inside the task on the main thread, so they see the flag value at
            // the moment the task executes.
            if(!allowMenuMutation)
            {
                log("Menu mutation disabled. Not inserting item: " + title);
                return;
            }

            if(!isNSThreadMainThread())
            {
                log("Refusing to insert menu item because NSThread.isMainThread is false.");
                return;
            }

            try
            {
                ensureTargetClass();

                Pointer appMenu = getApplicationMenu();

                if(isNull(appMenu))
                {
                    log("Cannot insert menu item because appMenu is null.");
                    return;
                }

                Pointer item = msg(cls("NSMenuItem"), "alloc");
                item = msg(
                        item,
                        "initWithTitle:action:keyEquivalent:",
                        nsString(title),
                        sel("balfMenuItemClicked:"),
                        nsString("")
                );

                // Each item gets a fresh target instance, so ACTIONS can tell which item was
                // clicked by the receiver pointer alone.
                Pointer target = msg(targetClass, "alloc");
                target = msg(target, "init");

                ACTIONS.put(target, action);

                // NSMenuItem does not retain its target, so this extra retain keeps the instance
                // alive for as long as the item can call it.
                msg(target, "retain");
                msg(item, "setTarget:", target);

                log("Inserting menu item at index 3: " + title);
                // Later inserts at index 3 push earlier ones down. For example, adding item X and
                // then a separator leaves the separator at 3 and X at 4.
                msg(appMenu, "insertItem:atIndex:", item, 3);

                logMenuState("after add item");
            }
            catch(Throwable t)
            {
                log("Java-side throwable while adding menu item: "
                        + t.getClass().getName()
                        + ": "
                        + t.getMessage());
            }
        });
    }

    public static void addApplicationMenuSeparator()
    {
        if(!isAvailable())
        {
            return;
        }

        runOnMainQueue(() -> {
            log("addApplicationMenuSeparator requested. Java thread=" + Thread.currentThread().getName()
                    + ", NSThread.isMainThread=" + isNSThreadMainThread());

            logMenuState("before add separator");

            if(!allowMenuMutation)
            {
                log("Menu mutation disabled. Not inserting separator.");
                return;
            }

            if(!isNSThreadMainThread())
            {
                log("Refusing to insert separator because NSThread.isMainThread is false.");
                return;
            }

            try
            {
                Pointer appMenu = getApplicationMenu();

                if(isNull(appMenu))
                {
                    log("Cannot insert separator because appMenu is null.");
                    return;
                }

                Pointer separator = msg(cls("NSMenuItem"), "separatorItem");
                log("Inserting separator at index 3.");
                msg(appMenu, "insertItem:atIndex:", separator, 3);

                logMenuState("after add separator");
            }
            catch(Throwable t)
            {
                log("Java-side throwable while adding separator: "
                        + t.getClass().getName()
                        + ": "
                        + t.getMessage());
            }
        });
    }

    private static void ensureTargetClass()
    {
        if(targetClass != null)
        {
            return;
        }

        // The target class derives from NSObject so that alloc, init, retain and release work on
        // its instances.
        Pointer nsObject = cls("NSObject");

        targetClass = (Pointer) objc("objc_allocateClassPair").invoke(
                Pointer.class,
                new Object[]{
                        nsObject,
                        "BalfJnaMenuTarget",
                        0
                }
        );

        // The runtime returns null when a class of this name already exists, so the code falls
        // back to that registered class.
        if(targetClass == null)
        {
            targetClass = cls("BalfJnaMenuTarget");
            return;
        }

        // Type encoding v@:@ means a void return with self, _cmd and one object argument, which
        // matches ObjCActionCallback. The BOOL result of class_addMethod is ignored.
        objc("class_addMethod").invoke(
                int.class,
                new Object[]{
                        targetClass,
                        sel("balfRunOnMainThread:"),
                        RUN_ON_MAIN_THREAD_CALLBACK,
                        "v@:@"
                }
        );

        objc("class_addMethod").invoke(
                int.class,
                new Object[]{
                        targetClass,
                        sel("balfMenuItemClicked:"),
                        ACTION_CALLBACK,
                        "v@:@"
                }
        );

        // Registration must follow method addition, because the class can be instantiated only
        // after it is registered.
        objc("objc_registerClassPair").invokeVoid(new Object[]{targetClass});
    }

    private static void runOnMainQueue(Runnable runnable)
    {
        if(runnable == null)
        {
            return;
        }

        try
        {
            ensureTargetClass();

            // The task is queued before the selector is sent, so the callback finds it when it
            // drains the queue.
            MAIN_THREAD_TASKS.add(runnable);

            Pointer target = msg(targetClass, "alloc");
            target = msg(target, "init");
            msg(target, "retain");

            log("Calling performSelectorOnMainThread. Current Java thread="
                    + Thread.currentThread().getName()
                    + ", NSThread.isMainThread=" + isNSThreadMainThread());

            // waitUntilDone is true, so this blocks until the queued tasks have run. When the
            // caller is already on the main thread, the selector runs immediately.
            msg(
                    target,
                    "performSelectorOnMainThread:withObject:waitUntilDone:",
                    sel("balfRunOnMainThread:"),
                    null,
                    true
            );

            // The call waited until done: release the retain and the alloc
            msg(target, "release");
            msg(target, "release");
        }
        catch(Throwable t)
        {
            // Failures are only logged, so a caller cannot tell whether its task ran.
            log("runOnMainQueue failed: "
                    + t.getClass().getName()
                    + ": "
                    + t.getMessage());
        }
    }

    /**
     * Walks NSApplication, then mainMenu, then item 0, then its submenu. It returns null at the
     * first missing link and logs which link it was.
     */
    private static Pointer getApplicationMenu()
    {
        Pointer nsApp = msg(cls("NSApplication"), "sharedApplication");

        if(isNull(nsApp))
        {
            log("NSApplication.sharedApplication returned null.");
            return null;
        }

        Pointer mainMenu = msg(nsApp, "mainMenu");

        if(isNull(mainMenu))
        {
            log("NSApplication.mainMenu returned null.");
            return null;
        }

        Pointer appMenuItem = msg(mainMenu, "itemAtIndex:", 0);

        if(isNull(appMenuItem))
        {
            log("mainMenu itemAtIndex:0 returned null.");
            return null;
        }

        Pointer appMenu = msg(appMenuItem, "submenu");

        if(isNull(appMenu))
        {
            log("Application menu submenu returned null.");
            return null;
        }

        return appMenu;
    }

    private static void logMenuState(String label)
    {
        try
        {
            Pointer nsApp = msg(cls("NSApplication"), "sharedApplication");
            // Each lookup runs only if the previous one produced a pointer, so a missing link
            // yields null for everything after it instead of a message to nil.
            Pointer mainMenu = isNull(nsApp) ? null : msg(nsApp, "mainMenu");
            Pointer appMenuItem = isNull(mainMenu) ? null : msg(mainMenu, "itemAtIndex:", 0);
            Pointer appMenu = isNull(appMenuItem) ? null : msg(appMenuItem, "submenu");

            // A count of -1 marks that no application menu was reached, as distinct from an empty
            // menu with 0 items.
            long count = isNull(appMenu) ? -1 : msgLong(appMenu, "numberOfItems");

            log(
                    label
                            + ": nsApp=" + pointerToString(nsApp)
                            + ", mainMenu=" + pointerToString(mainMenu)
                            + ", appMenuItem=" + pointerToString(appMenuItem)
                            + ", appMenu=" + pointerToString(appMenu)
                            + ", appMenu item count=" + count
            );
        }
        catch(Throwable t)
        {
            log(label + ": failed to log menu state: "
                    + t.getClass().getName()
                    + ": "
                    + t.getMessage());
        }
    }

    private static boolean isNSThreadMainThread()
    {
        try
        {
            return msgBoolean(cls("NSThread"), "isMainThread");
        }
        catch(Throwable t)
        {
            // A failed check reports false, which makes the insertion guards refuse to change the
            // menu.
            return false;
        }
    }

    private static Pointer cls(String name)
    {
        return (Pointer) objc("objc_getClass").invoke(
                Pointer.class,
                new Object[]{name}
        );
    }

    private static Pointer sel(String name)
    {
        return (Pointer) objc("sel_registerName").invoke(
                Pointer.class,
                new Object[]{name}
        );
    }

    private static Pointer nsString(String text)
    {
        return msg(cls("NSString"), "stringWithUTF8String:", text);
    }

    /**
     * Builds the objc_msgSend argument list as receiver, selector, then the extra arguments. For
     * example, msg(appMenu, "insertItem:atIndex:", item, 3) sends [appMenu, sel, item, 3]. The
     * sibling helpers differ only in the declared return type.
     */
    private static Pointer msg(Pointer receiver, String selector, Object... args)
    {
        Object[] fullArgs = new Object[args.length + 2];
        fullArgs[0] = receiver;
        fullArgs[1] = sel(selector);

        System.arraycopy(args, 0, fullArgs, 2, args.length);

        return (Pointer) objc("objc_msgSend").invoke(
                Pointer.class,
                fullArgs
        );
    }

    private static boolean msgBoolean(Pointer receiver, String selector, Object... args)
    {
        Object[] fullArgs = new Object[args.length + 2];
        fullArgs[0] = receiver;
        fullArgs[1] = sel(selector);

        System.arraycopy(args, 0, fullArgs, 2, args.length);

        return (Boolean) objc("objc_msgSend").invoke(
                boolean.class,
                fullArgs
        );
    }

    private static long msgLong(Pointer receiver, String selector, Object... args)
    {
        Object[] fullArgs = new Object[args.length + 2];
        fullArgs[0] = receiver;
        fullArgs[1] = sel(selector);

        System.arraycopy(args, 0, fullArgs, 2, args.length);

        return (Long) objc("objc_msgSend").invoke(
                long.class,
                fullArgs
        );
    }

    private static Function objc(String name)
    {
        return NativeLibrary.getInstance("objc").getFunction(name);
    }

    private static boolean isNull(Pointer pointer)
    {
        // Treats both a Java null and a Pointer whose address is 0 as null.
        return pointer == null || Pointer.nativeValue(pointer) == 0;
    }

    private static String pointerToString(Pointer pointer)
    {
        if(isNull(pointer))
        {
            return "null";
        }

        // Formats the address in hex. For example, an address of 4096 prints as 0x1000.
        return "0x" + Long.toHexString(Pointer.nativeValue(pointer));
    }

    private static void log(String message)
    {
        if(diagnosticsEnabled)
        {
            System.out.println("[MacApplicationMenuJNA] " + message);
        }
    }

    /**
     * Matches the Objective-C method signature (self, _cmd, sender) used for both registered
     * selectors.
     */
    private interface ObjCActionCallback extends Callback
    {
        void callback(Pointer receiver, Pointer selector, Pointer sender);
    }

    /**
     * Kept in a static final field so that JNA's native callback stub is not garbage-collected
     * while the runtime still holds it. A target with no mapped action does nothing when called.
     */
    private static final ObjCActionCallback ACTION_CALLBACK = (self, cmd, sender) -> {
        Runnable action = ACTIONS.get(self);

        if(action != null)
        {
            action.run();
        }
    };

    private static final ObjCActionCallback RUN_ON_MAIN_THREAD_CALLBACK = (self, cmd, sender) -> {
        log("RUN_ON_MAIN_THREAD_CALLBACK entered. Java thread="
                + Thread.currentThread().getName()
                + ", NSThread.isMainThread=" + isNSThreadMainThread());

        Runnable runnable;

        // Runs tasks until the queue is empty, in the order they were added.
        while((runnable = MAIN_THREAD_TASKS.poll()) != null)
        {
            runnable.run();
        }
    };
}
