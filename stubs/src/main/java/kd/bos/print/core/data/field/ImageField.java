// Stand-in for the host platform's class ImageField, used to run the plug-ins here.
package kd.bos.print.core.data.field;

/** An image, given by its url or path. */
public class ImageField extends Field {

    public ImageField(String url) {
        super(url);
    }
}
