// Stand-in for the host platform's class PreparePropertysEventArgs, used to run the plug-ins here.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

/** The fields the operation loads for its bills; plug-ins add the ones they read. */
public class PreparePropertysEventArgs {
    private final List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
