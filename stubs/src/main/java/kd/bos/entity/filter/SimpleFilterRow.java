// Stand-in for the host platform's class SimpleFilterRow, used to run the plug-ins here.
package kd.bos.entity.filter;

/**
 * One row of a grid condition: a field path, a QFilter operator as compare type (=, !=, >, in, like,
 * is null...) and the value (a list for in / not in). Filled by fastjson.
 */
public class SimpleFilterRow {

    private String fieldName;
    private String compareType;
    private Object value;

    public SimpleFilterRow() {
    }

    public SimpleFilterRow(String fieldName, String compareType, Object value) {
        this.fieldName = fieldName;
        this.compareType = compareType;
        this.value = value;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
