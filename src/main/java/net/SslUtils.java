package net;

public class SslUtils {
    /** The form-data part named "params" that carries the JSON text; the caller closes the body. */
    public static String buildParams(String params, String boundary) {
        return "--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"params\"\r\n\r\n"
                + params + "\r\n";
    }
}
