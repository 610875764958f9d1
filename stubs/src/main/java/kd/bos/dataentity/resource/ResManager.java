// Stand-in for the host platform: returns a resource text; the key and resource only identify it.
package kd.bos.dataentity.resource;

public class ResManager {

    /** The text, formatted only when arguments are given. */
    public static String loadKDString(String text, String key, String resource, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
