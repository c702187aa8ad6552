// Stand-in for the host platform's page opening, used to run the plug-ins here (no class of this name on the platform).
package kd.bos.mvc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Host entry points for views (tests and the example play the host with these):
 * <ul>
 * <li>open(param, plugins) / open(param, data, plugins): opens a page. A ListShowParameter gives a
 * ListView (model over its formId), a bill or base data entity a BillView, anything else a FormView.
 * The custom params pass through a fastjson round trip (collections arrive as JSONArray, numbers as
 * Integer/Long, as from the browser). The plug-ins given, plus those the parameter names
 * (addCustPlugin) and the list lacks, get setView, initialize and registerListener; then the data:
 * the data given, or the stored bill of a BillShowParameter's pk, or createNewData (a plug-in may set
 * the data in BizDataEventArgs) and afterCreateNewData; then afterBindData. From then on the page is
 * shown: a setValue on its model fires propertyChanged at the plug-ins. The page joins
 * SessionManager.getCurrent().</li>
 * <li>openShown(opener, formId, plugins): opens the last form the opener showed with that form id.</li>
 * <li>changeValue(view, name, value[, row]): a user edit: sets the value and fires propertyChanged.</li>
 * <li>answerConfirm(view, result): answers the view's last open confirm (confirmCallBack).</li>
 * <li>closeWithReturn(view, data): returnDataToParent then close; the opener hears closedCallBack.</li>
 * <li>fireCustomEvent through view.getService(FormViewPluginProxy.class).</li>
 * <li>setOperationRunner(runner): runs IFormView.invokeOperation for keys without a set result
 * (FormView.setOperationResult); without one, invokeOperation returns success.
 * setOperationRunner(ViewHost.pluginEventsRunner()) makes invokeOperation run doOperation.</li>
 * <li>doOperation(view, key, type, option): a form operation as the user starts it: the operation object
 * (DefaultEntityOperate.create; Save/Submit by type), beforeDoOperation at the plug-ins (a cancel gives a
 * failed result with the cancel message), the operation's invokeOperation(), afterDoOperation.</li>
 * <li>reset(): closes nothing, forgets all pages and the runner.</li>
 * </ul>
 * What a view recorded is read from FormView's getters (getShownForms, getMessages, getConfirms,
 * getVisible, getEnable, getInvokedOperations, getReturnData, isClosed, ...).
 */
public final class ViewHost {
    /** Runs a form operation a view invokes. */
    public interface OperationRunner {
        OperationResult run(IFormView view, String operateKey, OperateOption option);
    }

    private static OperationRunner operationRunner;

    private ViewHost() {
    }

    public static FormView open(FormShowParameter param, List<? extends IFormPlugin> plugins) {
        return open(param, null, plugins);
    }

    public static FormView open(FormShowParameter param, IFormPlugin... plugins) {
        return open(param, null, Arrays.asList(plugins));
    }

    public static FormView open(FormShowParameter param, DynamicObject data, List<? extends IFormPlugin> plugins) {
        FormShowParameter p = param.copy();
        p.setCustomParams(throughJson(param.getCustomParams()));
        FormDataModel model = new FormDataModel(p.getFormId());
        FormView view;
        if (p instanceof ListShowParameter) {
            view = new ListView(p, model);
        } else if (isBill(model.getDataEntityType())) {
            view = new BillView(p, model);
        } else {
            view = new FormView(p, model);
        }
        SessionManager.getCurrent().addView(view);

        FormViewPluginProxy proxy = view.getService(FormViewPluginProxy.class);
        List<IFormPlugin> all = new ArrayList<>();
        if (plugins != null) {
            all.addAll(plugins);
        }
        for (String className : p.getCustPlugins()) {
            boolean present = false;
            for (IFormPlugin given : all) {
                present |= given.getClass().getName().equals(className);
            }
            if (!present) {
                all.add((IFormPlugin) newInstance(className));
            }
        }
        for (IFormPlugin plugin : all) {
            proxy.addPlugin(plugin);
            plugin.setView(view);
        }
        proxy.fireInitialize();
        proxy.fireRegisterListener(new EventObject(view));

        Object pkId = p instanceof BillShowParameter ? ((BillShowParameter) p).getPkId() : null;
        if (data == null && pkId != null) {
            data = BusinessDataServiceHelper.loadSingle(pkId, p.getFormId());
        }
        if (data != null) {
            model.setDataEntity(data);
            if (p.getStatus() == null) {
                p.setStatus(OperationStatus.EDIT);
            }
        } else {
            BizDataEventArgs args = new BizDataEventArgs();
            proxy.fireCreateNewData(args);
            if (args.getDataEntity() instanceof DynamicObject) {
                model.setDataEntity((DynamicObject) args.getDataEntity());
            } else {
                model.createNewData();
            }
            if (p.getStatus() == null) {
                p.setStatus(OperationStatus.ADDNEW);
            }
            proxy.fireAfterCreateNewData(new EventObject(view));
        }
        proxy.fireAfterBindData(new EventObject(view));
        view.setFireOnSetValue(true);
        return view;
    }

    /** Opens the last form the opener showed with this form id (null: the last one shown). */
    public static FormView openShown(IFormView opener, String formId, List<? extends IFormPlugin> plugins) {
        FormShowParameter shown = ((FormView) opener).getShownForm(formId);
        if (shown == null) {
            throw new IllegalStateException("page " + opener.getPageId() + " showed no form " + formId);
        }
        return open(shown, plugins);
    }

    public static OperationResult doOperation(IFormView view, String operateKey, String type, OperateOption option) {
        OperateOption opt = option == null ? OperateOption.create() : option;
        DefaultEntityOperate op = DefaultEntityOperate.create(view, view.getEntityId(), operateKey,
                type == null ? operateKey : type, opt);
        FormViewPluginProxy proxy = view.getService(FormViewPluginProxy.class);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        proxy.fireBeforeDoOperation(before);
        if (before.isCancel()) {
            OperationResult cancelled = new OperationResult();
            cancelled.setSuccess(false);
            cancelled.setMessage(before.getCancelMessage());
            return cancelled;
        }
        OperationResult result = op.invokeOperation();
        proxy.fireAfterDoOperation(new AfterDoOperationEventArgs(op, operateKey, result));
        return result;
    }

    /** A runner that runs each invoked operation as doOperation (type = the key). */
    public static OperationRunner pluginEventsRunner() {
        return (view, operateKey, option) -> doOperation(view, operateKey, null, option);
    }

    public static void changeValue(IFormView view, String name, Object value) {
        changeValue(view, name, value, -1);
    }

    /** A user edit of a field (row: the entry row; ignored for a head field): sets it and fires propertyChanged. */
    public static void changeValue(IFormView view, String name, Object value, int rowIndex) {
        ((FormView) view).getModel().setValue(name, value, rowIndex, true);
    }

    public static void answerConfirm(IFormView view, MessageBoxResult result) {
        ((FormView) view).answerConfirm(result);
    }

    public static void closeWithReturn(IFormView view, Object returnData) {
        view.returnDataToParent(returnData);
        view.close();
    }

    public static void setOperationRunner(OperationRunner runner) {
        operationRunner = runner;
    }

    public static OperationRunner getOperationRunner() {
        return operationRunner;
    }

    public static void reset() {
        SessionManager.reset();
        operationRunner = null;
    }

    private static boolean isBill(MainEntityType type) {
        if (type == null) {
            return false;
        }
        String kind = type.getKind();
        return kind == null || "bill".equals(kind) || "base".equals(kind);
    }

    /** A new instance of the named class: a plug-in the parameter names, or a close callback's target. */
    public static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("class " + className, e);
        }
    }

    /** The browser round trip of custom params; a value JSON cannot carry stays as it was. */
    private static Map<String, Object> throughJson(Map<String, Object> params) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : params.entrySet()) {
            Object v = e.getValue();
            try {
                JSONObject holder = JSON.parseObject(JSON.toJSONString(Collections.singletonMap("v", v)));
                out.put(e.getKey(), holder.get("v"));
            } catch (RuntimeException | StackOverflowError ex) {
                out.put(e.getKey(), v);
            }
        }
        return out;
    }
}
