/*
 * Stand-in for the host platform's resource manager (kd.bos.dataentity.resource). There are no
 * resource bundles here, so the given text is the text.
 */
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
