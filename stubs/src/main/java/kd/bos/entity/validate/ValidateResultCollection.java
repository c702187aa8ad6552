// Stand-in for the host platform's class ValidateResultCollection, used to run the plug-ins here.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.operate.result.IOperateInfo;

/** The validators' results of one operation. */
public class ValidateResultCollection {
    private final List<ValidateResult> validateErrors = new ArrayList<>();

    public List<ValidateResult> getValidateErrors() {
        return validateErrors;
    }

    public void addValidateError(ValidateResult result) {
        if (result != null && !result.isSuccess()) {
            validateErrors.add(result);
        }
    }

    public List<IOperateInfo> getAllErrorInfo() {
        List<IOperateInfo> all = new ArrayList<>();
        for (ValidateResult result : validateErrors) {
            all.addAll(result.getAllErrorInfo());
        }
        return all;
    }

    public int getErrorCount() {
        return getAllErrorInfo().size();
    }

    public boolean hasErrorInfo() {
        return getErrorCount() > 0;
    }

    /** Stand-in: the pks of the bills that got an error. */
    public Set<Object> getErrorPkIds() {
        Set<Object> pks = new LinkedHashSet<>();
        for (IOperateInfo info : getAllErrorInfo()) {
            pks.add(info.getPkValue());
        }
        return pks;
    }
}
