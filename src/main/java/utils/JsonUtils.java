package utils;

import org.json.JSONObject;

public class JsonUtils {
    /**
     * The JSON text that is sent. DataOutputStream.writeBytes keeps only each char's low byte, so
     * every non-ASCII char is written as a \\uXXXX escape, which JSON reads back as the same char.
     */
    public static String toAsciiJson(JSONObject json) {
        String text = json.toString();
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c < 0x80) {
                out.append(c);
            } else {
                out.append(String.format("\\u%04x", (int) c));
            }
        }
        return out.toString();
    }
}
