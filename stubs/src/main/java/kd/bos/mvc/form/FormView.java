// Stand-in for the host platform's class FormView, used to run the plug-ins here.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.PageCache;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.container.Wizard;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.AttachmentEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.ViewHost;

/**
 * An open page (opened by kd.bos.mvc.ViewHost). It records what its plug-ins ask: shown forms, messages,
 * confirms, visible/enable per key, updateView, invoked operations, returned data, close, sent form
 * actions, downloads, urls, previews and client actions; the getters below read them. invokeOperation
 * returns the result the host set for the key, else what the host's OperationRunner returns, else success.
 */
public class FormView implements IFormView {
    private final FormShowParameter formShowParameter;
    private final FormDataModel model;
    private final PageCache pageCache = new PageCache();
    private final FormViewPluginProxy pluginProxy = new FormViewPluginProxy();
    private final ClientViewProxy clientViewProxy = new ClientViewProxy();
    private final Map<String, Control> controls = new HashMap<>();

    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<Message> messages = new ArrayList<>();
    private final List<Confirm> confirms = new ArrayList<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enable = new HashMap<>();
    private final List<String> updatedViews = new ArrayList<>();
    private final List<InvokedOperation> invokedOperations = new ArrayList<>();
    private final Map<String, OperationResult> operationResults = new HashMap<>();
    private ViewHost.OperationRunner operationRunner;
    private Object returnData;
    private boolean closed;
    private final List<IFormView> sentFormActions = new ArrayList<>();
    private final List<String> downloads = new ArrayList<>();
    private final List<String> openedUrls = new ArrayList<>();
    private final List<Map<String, Object>> previews = new ArrayList<>();
    private boolean fireOnSetValue;

    public FormView(FormShowParameter formShowParameter, FormDataModel model) {
        this.formShowParameter = formShowParameter;
        this.model = model;
        model.setView(this);
    }

    // ---- IFormView ----

    @Override
    public String getPageId() {
        return formShowParameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return formShowParameter.getFormId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public FormDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null) {
            c = newControl(controlType(key));
            c.setKey(key);
            c.setView(this);
            controls.put(key, c);
        }
        return (T) c;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> serviceClass) {
        if (serviceClass == FormViewPluginProxy.class) {
            return (T) pluginProxy;
        }
        if (serviceClass == IClientViewProxy.class || serviceClass == ClientViewProxy.class) {
            return (T) clientViewProxy;
        }
        return null;
    }

    @Override
    public IFormView getView(String pageId) {
        return SessionManager.getCurrent().getView(pageId);
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return SessionManager.getCurrent().getViewNoPlugin(pageId);
    }

    @Override
    public IFormView getParentView() {
        return getView(formShowParameter.getParentPageId());
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        if (parameter.getParentPageId() == null) {
            parameter.setParentPageId(getPageId());
        }
        shownForms.add(parameter);
    }

    @Override
    public void showMessage(String message) {
        messages.add(new Message("message", message, 0));
    }

    @Override
    public void showTipNotification(String message) {
        showTipNotification(message, 0);
    }

    @Override
    public void showTipNotification(String message, int duration) {
        messages.add(new Message("tip", message, duration));
    }

    @Override
    public void showSuccessNotification(String message) {
        showSuccessNotification(message, 0);
    }

    @Override
    public void showSuccessNotification(String message, int duration) {
        messages.add(new Message("success", message, duration));
    }

    @Override
    public void showErrorNotification(String message) {
        messages.add(new Message("error", message, 0));
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options) {
        showConfirm(message, null, options, ConfirmTypes.Default, null, null);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, ConfirmTypes.Default, listener, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
                            ConfirmCallBackListener listener) {
        showConfirm(message, detail, options, confirmType, listener, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
                            ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps) {
        confirms.add(new Confirm(message, detail, options, confirmType, listener, btnNameMaps));
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enable.put(key, value);
        }
    }

    @Override
    public void updateView() {
        updatedViews.add("");
    }

    @Override
    public void updateView(String key) {
        updatedViews.add(key);
    }

    @Override
    public void updateView(String key, int rowIndex) {
        updatedViews.add(key + "[" + rowIndex + "]");
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        InvokedOperation op = new InvokedOperation(operateKey, option);
        invokedOperations.add(op);
        OperationResult result = operationResults.get(operateKey);
        if (result == null) {
            ViewHost.OperationRunner runner = operationRunner != null ? operationRunner : ViewHost.getOperationRunner();
            if (runner != null) {
                result = runner.run(this, operateKey, option);
            }
        }
        if (result == null) {
            result = new OperationResult();
            result.setSuccess(true);
        }
        op.result = result;
        return result;
    }

    @Override
    public void returnDataToParent(Object returnData) {
        this.returnData = returnData;
    }

    /**
     * Fires beforeClosed at the plug-ins; unless one cancels, the view is closed, leaves the session and
     * its opener hears the close callback with the returned data.
     */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        pluginProxy.fireBeforeClosed(e);
        if (e.isCancel()) {
            return;
        }
        closed = true;
        IFormView parent = getParentView();
        SessionManager.getCurrent().removeView(getPageId());
        CloseCallBack callBack = formShowParameter.getCloseCallBack();
        if (callBack != null && parent != null) {
            deliverClosedCallBack(parent, callBack, returnData);
        }
    }

    @Override
    public void sendFormAction(IFormView view) {
        sentFormActions.add(view);
    }

    @Override
    public void download(String url) {
        downloads.add(url);
    }

    @Override
    public void openUrl(String url) {
        openedUrls.add(url);
    }

    @Override
    public void previewAttachment(Map<String, Object> attachment) {
        previews.add(attachment);
    }

    // ---- host side ----

    public List<IFormPlugin> getPlugIns() {
        return pluginProxy.getPlugIns();
    }

    public ClientViewProxy getClientViewProxy() {
        return clientViewProxy;
    }

    /** Host: use this control for the key. */
    public void putControl(String key, Control control) {
        control.setKey(key);
        control.setView(this);
        controls.put(key, control);
    }

    /** Host: make setValue fire propertyChanged at the plug-ins (off by default; ViewHost.changeValue always fires). */
    public void setFireOnSetValue(boolean fireOnSetValue) {
        this.fireOnSetValue = fireOnSetValue;
    }

    public boolean isFireOnSetValue() {
        return fireOnSetValue;
    }

    /** Fires propertyChanged for a value already set (row: entry row index, 0 for a head field). */
    public void firePropertyChanged(String name, int rowIndex, Object oldValue) {
        String entryKey = model.getEntryKeyOf(name);
        DynamicObject rowData = entryKey == null ? model.getDataEntity() : model.getEntryRowEntity(entryKey, rowIndex);
        Object newValue = entryKey == null ? model.getValue(name) : model.getValue(name, rowIndex);
        IDataEntityProperty property = model.getProperty(name);
        ChangeData change = new ChangeData(entryKey == null ? 0 : rowIndex, rowData, oldValue, newValue);
        pluginProxy.firePropertyChanged(new PropertyChangedArgs(property, new ChangeData[]{change}));
    }

    /** Host: the result invokeOperation returns for this key. */
    public void setOperationResult(String operateKey, OperationResult result) {
        operationResults.put(operateKey, result);
    }

    /** Host: what runs this view's operations (else the one set on ViewHost). */
    public void setOperationRunner(ViewHost.OperationRunner operationRunner) {
        this.operationRunner = operationRunner;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    /** The last form shown with this form id, or null. */
    public FormShowParameter getShownForm(String formId) {
        for (int i = shownForms.size() - 1; i >= 0; i--) {
            if (formId == null || formId.equals(shownForms.get(i).getFormId())) {
                return shownForms.get(i);
            }
        }
        return null;
    }

    public List<Message> getMessages() {
        return messages;
    }

    /** The texts of the messages of a kind: "tip", "success", "error" or "message". */
    public List<String> getMessages(String kind) {
        List<String> texts = new ArrayList<>();
        for (Message m : messages) {
            if (m.getKind().equals(kind)) {
                texts.add(m.getText());
            }
        }
        return texts;
    }

    public List<Confirm> getConfirms() {
        return confirms;
    }

    /** Host: answers the last confirm not yet answered; its listener hears confirmCallBack. */
    public void answerConfirm(MessageBoxResult result) {
        for (int i = confirms.size() - 1; i >= 0; i--) {
            Confirm c = confirms.get(i);
            if (!c.answered) {
                answerConfirm(c, result);
                return;
            }
        }
        throw new IllegalStateException("no confirm to answer on page " + getPageId());
    }

    public void answerConfirm(Confirm confirm, MessageBoxResult result) {
        confirm.answered = true;
        ConfirmCallBackListener listener = confirm.getListener();
        if (listener != null && listener.getHandler() instanceof IConfirmCallBack) {
            ((IConfirmCallBack) listener.getHandler()).confirmCallBack(
                    new MessageBoxClosedEvent(this, listener.getCallBackId(), result));
        }
    }

    /** What setVisible last set for the key, or null. */
    public Boolean getVisible(String key) {
        return visible.get(key);
    }

    /** What setEnable last set for the key, or null. */
    public Boolean getEnable(String key) {
        return enable.get(key);
    }

    /** updateView calls: "" for the whole view, the key, or key[row]. */
    public List<String> getUpdatedViews() {
        return updatedViews;
    }

    public List<InvokedOperation> getInvokedOperations() {
        return invokedOperations;
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }

    public List<IFormView> getSentFormActions() {
        return sentFormActions;
    }

    public List<String> getDownloads() {
        return downloads;
    }

    public List<String> getOpenedUrls() {
        return openedUrls;
    }

    public List<Map<String, Object>> getPreviews() {
        return previews;
    }

    // ---- inside ----

    /** The control type for a key: the entity metadata's "controls" map, else a guess from the key. */
    protected String controlType(String key) {
        MainEntityType type = model.getDataEntityType();
        if (type != null) {
            Map<String, String> named = type.getControls();
            if (named != null && named.get(key) != null) {
                return named.get(key);
            }
            try {
                if (type.getEntryType(key) != null) {
                    return "EntryGrid";
                }
            } catch (RuntimeException e) {
                // not an entry
            }
            IDataEntityProperty p = type.getAllFields().get(key);
            if (p != null) {
                String propClass = p.getClass().getSimpleName();
                return propClass.startsWith("MulBasedata") ? "AttachmentEdit" : "TextEdit";
            }
        }
        if (key != null && key.startsWith("attachmentpanel")) {
            return "AttachmentPanel";
        }
        return "Control";
    }

    protected static Control newControl(String type) {
        switch (type == null ? "" : type) {
            case "BillList":
                return new BillList();
            case "Tab":
                return new Tab();
            case "Wizard":
                return new Wizard();
            case "Container":
            case "FlexPanelAp":
            case "TabPage":
                return new Container();
            case "CardEntry":
                return new CardEntry();
            case "EntryGrid":
                return new EntryGrid();
            case "OperationColumn":
                return new OperationColumn();
            case "AttachmentPanel":
                return new AttachmentPanel();
            case "AttachmentEdit":
                return new AttachmentEdit();
            case "TextEdit":
                return new TextEdit();
            case "FieldEdit":
            case "CheckBox":
                return new FieldEdit();
            default:
                return new Control();
        }
    }

    /** Delivers a close callback to its target: the plug-in object, else the opener's plug-in of that class, else a new one. */
    public static void deliverClosedCallBack(IFormView opener, CloseCallBack callBack, Object returnData) {
        Object target = callBack.getPlugin();
        if (target == null && callBack.getClassName() != null) {
            FormViewPluginProxy proxy = opener.getService(FormViewPluginProxy.class);
            if (proxy != null) {
                for (IFormPlugin p : proxy.getPlugIns()) {
                    if (p.getClass().getName().equals(callBack.getClassName())) {
                        target = p;
                        break;
                    }
                }
            }
            if (target == null) {
                try {
                    target = Class.forName(callBack.getClassName()).getDeclaredConstructor().newInstance();
                    if (target instanceof IFormPlugin) {
                        ((IFormPlugin) target).setView(opener);
                    }
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("close callback class " + callBack.getClassName(), e);
                }
            }
        }
        if (target instanceof ICloseCallBack) {
            ((ICloseCallBack) target).closedCallBack(new ClosedCallBackEvent(opener, callBack.getActionId(), returnData));
        }
    }

    /** A recorded message: kind ("tip", "success", "error", "message"), text and duration. */
    public static final class Message {
        private final String kind;
        private final String text;
        private final int duration;

        Message(String kind, String text, int duration) {
            this.kind = kind;
            this.text = text;
            this.duration = duration;
        }

        public String getKind() {
            return kind;
        }

        public String getText() {
            return text;
        }

        public int getDuration() {
            return duration;
        }

        @Override
        public String toString() {
            return kind + ": " + text;
        }
    }

    /** A recorded confirm. */
    public static final class Confirm {
        private final String message;
        private final String detail;
        private final MessageBoxOptions options;
        private final ConfirmTypes confirmType;
        private final ConfirmCallBackListener listener;
        private final Map<Integer, String> btnNameMaps;
        private boolean answered;

        Confirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
                ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps) {
            this.message = message;
            this.detail = detail;
            this.options = options;
            this.confirmType = confirmType;
            this.listener = listener;
            this.btnNameMaps = btnNameMaps == null ? Collections.<Integer, String>emptyMap() : btnNameMaps;
        }

        public String getMessage() {
            return message;
        }

        public String getDetail() {
            return detail;
        }

        public MessageBoxOptions getOptions() {
            return options;
        }

        public ConfirmTypes getConfirmType() {
            return confirmType;
        }

        public ConfirmCallBackListener getListener() {
            return listener;
        }

        public Map<Integer, String> getBtnNameMaps() {
            return btnNameMaps;
        }

        public boolean isAnswered() {
            return answered;
        }
    }

    /** A recorded invokeOperation: key, option and the result returned. */
    public static final class InvokedOperation {
        private final String operateKey;
        private final OperateOption option;
        private OperationResult result;

        InvokedOperation(String operateKey, OperateOption option) {
            this.operateKey = operateKey;
            this.option = option;
        }

        public String getOperateKey() {
            return operateKey;
        }

        public OperateOption getOption() {
            return option;
        }

        public OperationResult getResult() {
            return result;
        }
    }
}
