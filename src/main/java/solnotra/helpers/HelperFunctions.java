package solnotra.helpers;

import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.UIManager;

/**
 * Static helper functions used throughout BalfLaf: platform checks, fonts
 * and a simple HTTP POST.
 */
public class HelperFunctions
{
    /**
     * The UI font families in order of preference.
     */
    private static final String[] SANS_SERIF_FONTS = {"Segoe UI", "SF Pro Text", "Helvetica Neue", "Inter", "Ubuntu",
            "Cantarell", "Noto Sans", "DejaVu Sans", "Liberation Sans", "Arial"};

    /**
     * The monospaced font families in order of preference.
     */
    private static final String[] MONOSPACED_FONTS = {"Cascadia Mono", "Consolas", "SF Mono", "Menlo", "Ubuntu Mono",
            "DejaVu Sans Mono", "Liberation Mono", "Courier New"};

    /**
     * Checks if the system is macOS.
     *
     * @return True if running on macOS
     */
    public static boolean isMac()
    {
        // The empty default makes a missing os.name give false. The name is lowercased, so "Mac OS
        // X" matches.
        return System.getProperty("os.name", "").toLowerCase().contains("mac");
    }

    /**
     * Checks if the system is Windows 11.
     *
     * @return True if running on Windows 11
     */
    public static boolean isWindows11()
    {
        // This only matches when the JVM reports the name starting with "Windows 11". "Windows 10"
        // gives false.
        return System.getProperty("os.name", "").startsWith("Windows 11");
    }

    /**
     * Gets the major (feature) version of the running Java, such as 17.
     *
     * @return The major version
     */
    public static int getJavaMajorVersion()
    {
        return Runtime.version().feature();
    }

    /**
     * Loads a TrueType font from the class path.
     *
     * @param path The path of the font within the jar, such as /files/font.ttf
     * @param size The size of the font
     * @return The font at the given size
     * @throws IOException If the font is not there or cannot be read
     * @throws FontFormatException If the file is not a TrueType font
     */
    public static Font loadFontFromJar(String path, float size) throws IOException, FontFormatException
    {
        try (InputStream in = HelperFunctions.class.getResourceAsStream(path))
        {
            if(in == null)
            {
                throw new IOException("Font not found: " + path);
            }
            return Font.createFont(Font.TRUETYPE_FONT, in).deriveFont(size);
        }
    }

    /**
     * Finds the family name of the best font installed on this system.
     *
     * @param sansSerif True for a sans serif UI font, false for a monospaced font
     * @return The family name, or a logical font name if none of the preferred fonts is installed
     */
    public static String getBestAvailableFont(boolean sansSerif)
    {
        // Family names are matched exactly and case-sensitively against this set.
        Set<String> installed = new HashSet<>(Arrays.asList(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames()));

        // The first installed family in array order wins, so the array order is the preference
        // order.
        for(String family : (sansSerif ? SANS_SERIF_FONTS : MONOSPACED_FONTS))
        {
            if(installed.contains(family))
            {
                return family;
            }
        }

        // Logical font names always resolve to some physical font, so callers always get a usable
        // family.
        return sansSerif ? Font.SANS_SERIF : Font.MONOSPACED;
    }

    /**
     * Gets the font that the platform uses for its user interface.
     *
     * @param size The size of the font
     * @return The platform's UI font at the given size
     */
    public static Font getSystemUserFont(int size)
    {
        // Off Windows this desktop property is absent and comes back as null. The instanceof check
        // treats null as "not a Font".
        Object font = Toolkit.getDefaultToolkit().getDesktopProperty("win.messagebox.font");
        if(!(font instanceof Font))
        {
            font = UIManager.getFont("Label.font");
        }

        // The int size widens to float, so this calls deriveFont(int style, float size) and always
        // gives a plain style.
        return ((Font) font).deriveFont(Font.PLAIN, size);
    }

    /**
     * Makes a POST request with the arguments form encoded.
     *
     * @param url The URL to post to
     * @param args The arguments to send
     * @return The body of the response
     * @throws IOException If the request fails
     */
    public static String makePOSTRequest(String url, Map<String, String> args) throws IOException
    {
        StringBuilder body = new StringBuilder();
        for(Map.Entry<String, String> arg : args.entrySet())
        {
            // The '&' goes only between pairs. An empty map still POSTs an empty body.
            if(body.length() > 0)
            {
                body.append('&');
            }
            // Keys and values must not be null, since URLEncoder rejects null. Spaces become '+',
            // as form encoding expects.
            body.append(URLEncoder.encode(arg.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(arg.getValue(), StandardCharsets.UTF_8));
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try
        {
            connection.setRequestMethod("POST");
            // This must come before getOutputStream(), or the connection refuses to give an output
            // stream.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

            try (OutputStream out = connection.getOutputStream())
            {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }

            // Any 4xx or 5xx status is reported with its code. getInputStream() would otherwise
            // throw without saying which code it was.
            if(connection.getResponseCode() >= 400)
            {
                throw new IOException("The server answered " + connection.getResponseCode());
            }

            try (InputStream in = connection.getInputStream())
            {
                ByteArrayOutputStream response = new ByteArrayOutputStream();
                in.transferTo(response);
                // The body is decoded as UTF-8 whatever charset the server declares.
                return response.toString(StandardCharsets.UTF_8);
            }
        }
        finally
        {
            // This runs on success and on every failure path.
            connection.disconnect();
        }
    }
}
