package solnotra.utilities;

import solnotra.helpers.HelperFunctions;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class Feedback {

    /**
     * -1 means nothing sent yet, which makes the first gap far larger than an hour.
     */
    static long lastemailsend = -1;

    /**
     * Sends a feedback message to the ZPE feedback system. This will not work if Internet access is not available.
     * @param message The feedback message
     * @param returnEmail An optional return email
     * @return True if the feedback message was sent
     * @throws Exception If the feedback could not be sent due to an internal error
     */
    public static boolean sendFeedback(String message, String returnEmail) throws Exception {
        // The one-hour limit is held in a static field, so it covers the whole JVM and resets on
        // restart.
        long timesince = System.currentTimeMillis() - lastemailsend;

        if (timesince < 3600000) {
            throw new Exception("You have already sent feedback within the last hour.");
        }

        String addon = "&email=zpe-feedback@feedback-host.example";
        // The base URL can be overridden by the solnotra.feedback.url system property. It must
        // carry no query, since "?" is appended here.
        String path = System.getProperty("solnotra.feedback.url", "https://www.feedback-host.example/assets/actions/send_email.php/") + "?sending_by_get=true";

        try {
            if (returnEmail != null) {
                addon = "&email=" + URLEncoder.encode(returnEmail, StandardCharsets.UTF_8);
            }

            path = path + "&subject=ZPE%20feedback&name=ZPE%20Feedback%20Agent" + addon;
        } catch (Exception e) {
            throw new Exception("Your feedback could not be sent at this time due to an error creating the URL.");
        }

        Map<String, String> args = new HashMap<>();
        // The message goes in the POST body, not the URL.
        args.put("message", message);

        String returnvalue;

        try {
            returnvalue = HelperFunctions.makePOSTRequest(path, args);
        } catch (Exception e) {
            throw new Exception("Your feedback could not be sent at this time due to an error.");
        }
        // Only a completed request starts the hour, even if the reply does not begin with "1".
        lastemailsend = System.currentTimeMillis();

        return returnvalue.startsWith("1");
    }

}
