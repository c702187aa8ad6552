// Stand-in for the host platform's class Container, used to run the plug-ins here.
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Container extends Control {
}
