package solnotra.ui.os.windows;

import com.sun.jna.Function;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.awt.Window;

/**
 * Windows 11 window effects through the Desktop Window Manager (dwmapi),
 * called through JNA.
 *
 * <p>On every other system {@link #nativeEffectsAvailable()} returns false and
 * the other methods do nothing, without loading any native library.</p>
 */
public final class WindowsEffects {

    /**
     * DWMWA_USE_IMMERSIVE_DARK_MODE: dark or light window frame.
     */
    private static final int DWMWA_USE_IMMERSIVE_DARK_MODE = 20;

    /**
     * DWMWA_WINDOW_CORNER_PREFERENCE: how the window's corners are rounded.
     */
    private static final int DWMWA_WINDOW_CORNER_PREFERENCE = 33;

    /**
     * DWMWCP_ROUND: round the corners.
     */
    private static final int DWMWCP_ROUND = 2;

    /**
     * The first Windows build that is Windows 11.
     */
    private static final int WINDOWS_11_BUILD = 22000;

    /**
     * The size of OSVERSIONINFOW: five DWORDs and a WCHAR[128].
     */
    private static final int OSVERSIONINFOW_SIZE = 5 * 4 + 128 * 2;

    /**
     * Cached result of nativeEffectsAvailable: null until the first check, then fixed for the life
     * of the class. It is guarded by the class lock, because that method is static synchronized.
     */
    private static Boolean available = null;

    private WindowsEffects() {
    }

    /**
     * Checks whether the Windows 11 window effects can be used: the system is
     * Windows, its build is Windows 11 or later and dwmapi can be loaded.
     *
     * @return true on Windows 11 with dwmapi, false everywhere else
     */
    public static synchronized boolean nativeEffectsAvailable() {
        if (available != null) {
            return available;
        }

        // This test comes before any JNA call, so on other systems no native library is ever
        // loaded.
        if (!System.getProperty("os.name", "").startsWith("Windows")) {
            available = false;
            return false;
        }

        // Any Throwable counts as unavailable, including a link error from a missing library or
        // missing JNA. The result is cached, so a failure is not retried.
        try {
            NativeLibrary.getInstance("dwmapi");
            available = getWindowsBuild() >= WINDOWS_11_BUILD;
        } catch (Throwable t) {
            available = false;
        }

        return available;
    }

    /**
     * Applies the Windows 11 look to a window: rounded corners drawn by the
     * system and a light or dark window frame.
     *
     * @param window the window, which must be displayable
     * @param darkMode true for a dark window frame, false for a light one
     */
    public static void applyModernWindowsEffects(Window window, boolean darkMode) {
        if (!nativeEffectsAvailable() || window == null || !window.isDisplayable()) {
            return;
        }

        // getWindowPointer needs a displayable window, which the check above makes sure of. A null
        // handle is turned away by setAttribute.
        Pointer hwnd = Native.getWindowPointer(window);
        setAttribute(hwnd, DWMWA_USE_IMMERSIVE_DARK_MODE, darkMode ? 1 : 0);
        setAttribute(hwnd, DWMWA_WINDOW_CORNER_PREFERENCE, DWMWCP_ROUND);
    }

    /**
     * Sets how Windows 11 rounds the corners of a window
     * (DWMWA_WINDOW_CORNER_PREFERENCE).
     *
     * @param window the window, which must be displayable
     * @param preference 1 to not round the corners, 2 to round them
     */
    public static void setCornerPreference(Window window, int preference) {
        if (!nativeEffectsAvailable() || window == null || !window.isDisplayable()) {
            return;
        }

        setAttribute(Native.getWindowPointer(window), DWMWA_WINDOW_CORNER_PREFERENCE, preference);
    }

    /**
     * Calls DwmSetWindowAttribute with a DWORD value.
     *
     * @param hwnd the window handle
     * @param attribute the DWMWINDOWATTRIBUTE
     * @param value the value
     * @return the HRESULT, 0 on success
     */
    private static int setAttribute(Pointer hwnd, int attribute, int value) {
        if (hwnd == null) {
            return -1;
        }

        // The DWORD goes by reference with its size, 4 bytes. The HRESULT is returned, but both
        // callers drop it, so a failed call just leaves the window as it was.
        return (Integer) dwmapi("DwmSetWindowAttribute").invoke(
                int.class,
                new Object[]{hwnd, attribute, new IntByReference(value), 4}
        );
    }

    /**
     * Reads the Windows build number through ntdll's RtlGetVersion, which,
     * unlike GetVersionEx, is not shimmed to an older version.
     *
     * @return the build number, such as 22631
     */
    private static int getWindowsBuild() {
        // The buffer is 5 × 4 + 128 × 2 = 276 bytes. It is cleared, and its first DWORD is set to
        // that size before the call.
        Memory info = new Memory(OSVERSIONINFOW_SIZE);
        info.clear();
        info.setInt(0, OSVERSIONINFOW_SIZE);

        Function rtlGetVersion = NativeLibrary.getInstance("ntdll").getFunction("RtlGetVersion", Function.ALT_CONVENTION);
        int status = (Integer) rtlGetVersion.invoke(int.class, new Object[]{info});
        // A non-zero NTSTATUS gives build 0, which is below WINDOWS_11_BUILD, so the effects stay
        // off.
        if (status != 0) {
            return 0;
        }

        // dwOSVersionInfoSize, dwMajorVersion, dwMinorVersion, dwBuildNumber
        return info.getInt(12);
    }

    private static Function dwmapi(String name) {
        // ALT_CONVENTION selects stdcall, the convention Win32 APIs use on 32-bit Windows. The
        // function is looked up again on every call.
        return NativeLibrary.getInstance("dwmapi").getFunction(name, Function.ALT_CONVENTION);
    }
}
