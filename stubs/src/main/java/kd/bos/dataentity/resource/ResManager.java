// Stand-in for the host platform's class ResManager, used to run the plug-ins here.
package kd.bos.dataentity.resource;

/**
 * Loads localised texts. The stand-in has one language pack: the text given in the code.
 * With arguments the text is a String.format pattern.
 */
public class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        if (args.length == 0) {
            return text;
        }
        return String.format(text, args);
    }
}
