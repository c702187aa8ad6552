// Stand-in for the host platform's class BillEntityType, used to run the plug-ins here.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {

    public BillEntityType(String name) {
        super(name);
    }
}
