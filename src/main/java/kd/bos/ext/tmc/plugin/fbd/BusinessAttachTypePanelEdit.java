/*
 * Embeds an attachment-type grouping form in the "attachtypeflexcontainer" container in place of
 * the standard attachment panel, but only when attachment types are configured for the bill's
 * entity. A new bill is first given a primary key and shown an init form once per page. A
 * page-cache flag prevents repeats, and closing that form opens the regular grouping form. Before
 * an operation, the operation keys from the matched attachment-type setting are cached, and Save,
 * Submit and those operations are flagged. After such an operation succeeds, the grouping form is
 * reopened and the child form's attachments replace those on the standard panel.
 */
package kd.bos.ext.tmc.plugin.fbd;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.google.common.io.Closeables;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.tmc.utils.commitToBe.helper.EmptyUtil;
import kd.bos.ext.tmc.utils.helper.fbd.AttachTypeHelper;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 业务附件插件
 */
public class BusinessAttachTypePanelEdit extends AbstractFormPlugin {

    /**
     * Key of the standard attachment panel; it is hidden, passed to child forms and used as the
     * map key when attachments are saved.
     */
    private final static String DEFAULT_ATTACHMENT_PANEL_KEY = "attachmentpanel";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Resets the once-per-page flag, which afterBindData and initAttachInfo compare against
        // the exact string "true".
        getPageCache().put("initAttachInfoDone", "false");

    }

    @Override
    public void afterBindData(EventObject e) {

        // Types are looked up by entity name; an empty list leaves the form untouched and the
        // standard panel visible.
        List<DynamicObject> attachmentTypeList = AttachTypeHelper.getAttachmentTypeList(getModel().
                getDataEntityType().getName());
        if (!attachmentTypeList.isEmpty()) {
            getView().setVisible(Boolean.FALSE, getAttachmentPanelKey());
            // Any status other than ADDNEW opens the regular form directly; for a new bill the
            // cache flag keeps a repeated data bind from reopening the init form.
            if (!OperationStatus.ADDNEW.equals(getView().getFormShowParameter().getStatus())) {
                showAttachTypePanelForm("fbd_attachtype_panel");
            } else {
                String initAttachInfoDone = getPageCache().get("initAttachInfoDone");
                if (!"true".equals(initAttachInfoDone)) {
                    initAttachInfo();
                }

            }

        }
    }

    /**
     * Makes sure the bill has a primary key before it is ever saved, then opens the init form and
     * records that this was done.
     */
    private void initAttachInfo() {

        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        Object id = dataEntity.getPkValue();
        if (EmptyUtil.isEmpty(id)) {
            // The id comes from DB.genLongId using the entity's table alias and is written into
            // the model's "id" field.
            id = DB.genLongId(dataEntity.getDataEntityType().getAlias());
            dataEntity.set("id", id);
        }

        this.showAttachTypePanelForm("fbd_attachtype_init_panel");

        getPageCache().put("initAttachInfoDone", "true");

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // An operation already cancelled by an earlier handler gets no options and leaves the
        // cached key set unchanged.
        if (args.isCancel()) {
            return;
        }

        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        Object source = args.getSource();
        IPageCache pageCache = this.getView().getPageCache();

        Set<String> opKeySet = new HashSet<>(10);
        String attachPageId = pageCache.get("childPageId");

        DynamicObject bill = this.getModel().getDataEntity(true);
        // The matched setting is reloaded by id from fbd_attachmenttype so its entryentity rows
        // can be read.
        DynamicObject setting = AttachTypeHelper.getInstance()
                .getMatchAttachment(bill);
        setting = EmptyUtil.isNoEmpty(setting)
                ? BusinessDataServiceHelper.loadSingle(setting.getLong("id"), "fbd_attachmenttype")
                : null;
        if (setting != null) {
            DynamicObjectCollection entries = setting.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entries) {
                String operateNode = entry.getString("atoperatenode");
                if (EmptyUtil.isNoEmpty(operateNode)) {
                    // Each row's atoperatenode holds comma-separated operation keys. For example,
                    // "audit,unaudit" adds both, and the pieces are stored exactly as split,
                    // without trimming.
                    opKeySet.addAll(Arrays.stream(operateNode.split(",")).collect(Collectors.toSet()));
                }
            }
        }
        // The set is cached as JSON, even when empty, so afterDoOperation can test the same keys
        // without reloading the setting.
        pageCache.put("opKeySet", SerializationUtils.toJsonString(opKeySet));

        if ((source instanceof Save || source instanceof Submit || opKeySet.contains(operateKey))) {
            // FROM_EDIT and the child page id travel as operation option variables, so code that
            // runs the operation can read them.
            op.getOption().setVariableValue("FROM_EDIT", "true");
            if (EmptyUtil.isNoEmpty(attachPageId)) {
                op.getOption().setVariableValue("childPageId", attachPageId);
            }


        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        Object source = args.getSource();
        IPageCache pageCache = this.getView().getPageCache();
        Set<String> opKeySet;
        // A blank cache value leaves the set empty, so only Save and Submit qualify.
        String opKeyJson = pageCache.get("opKeySet");
        if (EmptyUtil.isBlank(opKeyJson)) {
            opKeySet = new HashSet<>(16);
        } else {
            opKeySet = SerializationUtils.fromJsonString(opKeyJson, Set.class);
        }
        String attachPageId = pageCache.get("childPageId");
        // Nothing is done unless a child page id is cached.
        if (EmptyUtil.isNoEmpty(attachPageId) && (source instanceof Save
                || source instanceof Submit || opKeySet.contains(operateKey))) {

            OperationResult operationResult = args.getOperationResult();
            // A null or failed result skips the copy; the child's entryentity is refreshed instead
            // and its action sent, so the child view stays in step.
            if (operationResult != null && operationResult.isSuccess()) {
                showAttachTypePanelForm("fbd_attachtype_panel");
                //将子页面的附件上传到panel显示
                uploadAttachToPanel();
            } else {
                IFormView childView = this.getView().getView(attachPageId);
                childView.updateView("entryentity");
                this.getView().sendFormAction(childView);
            }

        }

    }

    /**
     * 将子页面的附件上传到panel显示
     */
    private void uploadAttachToPanel() {
        IPageCache pageCache = this.getView().getPageCache();
        String attachPageId = pageCache.get("childPageId");

        // The child view is fetched by the cached page id and must still be open here.
        IDataModel childModel = this.getView().getView(attachPageId).getModel();
        Object childDataId = childModel.getValue("id");
        // Returning here keeps the panel's existing attachments, because deletion only happens
        // after this check.
        if (EmptyUtil.isEmpty(childDataId)) {
            return;
        }
        String entityId = this.getView().getEntityId();
        Object pkId = this.getModel().getValue("id");
        // Old panel attachments are removed before the child record is loaded, so a missing record
        // or empty entry list leaves the panel empty.
        deleteAttachment(entityId, pkId);

        // Only the id and attachment fields are loaded, since nothing else is read.
        DynamicObject attachPanel = BusinessDataServiceHelper.loadSingle(childDataId,
                "fbd_attachtype_panel", "id,entryentity,entryentity.attach");
        if (EmptyUtil.isEmpty(attachPanel)) {
            return;
        }

        DynamicObjectCollection entries = attachPanel.getDynamicObjectCollection("entryentity");
        if (EmptyUtil.isEmpty(entries)) {
            return;
        }
        Map<String, Object> attachments = new HashMap<>(8);

        List<Map<String, Object>> attachDataList = new ArrayList<>(10);
        // Rows without an attachment are skipped; each remaining file is copied into the temp file
        // cache with a timeout of 7200.
        entries.stream().filter(e -> EmptyUtil.isNoEmpty(e.getDynamicObject("attach")))
                .map(e -> e.getDynamicObject("attach"))
                .forEach(attachObj -> {
                    Map<String, Object> attachMap = new HashMap<>(16);
                    attachMap.put("description", attachObj.getString("description"));
                    attachMap.put("type", attachObj.getString("type"));
                    FileService fileService = FileServiceFactory.getAttachmentFileService();
                    InputStream inputStream = fileService.getInputStream(attachObj.getString("url"));
                    String saveUrl;
                    try {
                        saveUrl = CacheFactory.getCommonCacheFactory().getTempFileCache()
                                .saveAsFullUrl(attachObj.getString("name"), new BufferedInputStream(inputStream), 7200);
                    } finally {
                        // The source stream is closed in finally, so it is released even if saving
                        // to the temp cache throws.
                        Closeables.closeQuietly(inputStream);
                    }
                    attachMap.put("url", saveUrl);
                    // Each copy gets a fresh uid from AttachTypeHelper, which is the value
                    // deleteAttachment later uses to remove it.
                    attachMap.put("uid", AttachTypeHelper.getInstance().getUid());

                    attachMap.put("name", attachObj.getString("name"));
                    attachMap.put("size", attachObj.get("size"));

                    attachMap.put("fattachmentpanel", getAttachmentPanelKey());
                    attachMap.put("entityNum", entityId);
                    attachMap.put("billPkId", String.valueOf(pkId));
                    attachMap.put("lastModified", new Date().getTime());
                    attachMap.put("status", "success");
                    attachMap.put("client", null);

                    attachDataList.add(attachMap);

                });

        // All copies go under the panel key in one map, are saved as temporary attachments of this
        // bill's pk, and the panel is then refreshed.
        attachments.put(getAttachmentPanelKey(), attachDataList);

        String appId = this.getModel().getDataEntityType().getAppId();
        AttachmentServiceHelper.saveTempAttachments(entityId, pkId, appId, attachments);
        this.getView().updateView(getAttachmentPanelKey());
    }

    /**
     * Removes every attachment listed on the panel for the given entity and pk by its uid; entries
     * without a uid are left in place.
     */
    public void deleteAttachment(String entity, Object pkId) {

        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(entity, pkId, getAttachmentPanelKey());

        if (EmptyUtil.isEmpty(attachments)) {
            return;
        }

        for (Map<String, Object> attMap : attachments) {
            Object uid = attMap.get("uid");
            if (null == uid) {
                continue;
            }
            AttachmentServiceHelper.remove(entity, pkId, uid);
        }

    }


    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        switch (actionId) {
            // The action id is the form id set by showAttachTypePanelForm, so only closing the
            // init form leads to the regular grouping form being opened.
            case "fbd_attachtype_init_panel":
                //1.移除缓存中用于记录初始弹窗窗口的key
                IPageCache pageCache = this.getView().getPageCache();
                pageCache.remove("initPanelChildPageId");
                //2.再次显示附件分组界面.
                this.showAttachTypePanelForm("fbd_attachtype_panel");
                break;
            default:
                break;
        }
    }

    /**
     * Opens the form in edit status inside the container and passes it the panel key and this
     * page's id; its close callback uses the form id as action id.
     */
    private void showAttachTypePanelForm(String formId) {

        IFormView view = this.getView();
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey("attachtypeflexcontainer");
        formShowParameter.setStatus(OperationStatus.EDIT);
        formShowParameter.setFormId(formId);

        formShowParameter.setCustomParam("businessAttachPanelKey", getAttachmentPanelKey());
        formShowParameter.setCustomParam("parentPageId", view.getPageId());

        formShowParameter.setCloseCallBack(new CloseCallBack(this, formId));
        view.showForm(formShowParameter);

    }

    /**
     * Every use of the panel key in this class goes through this public method, so a subclass
     * overriding it changes all of them together.
     */
    public String getAttachmentPanelKey() {
        return DEFAULT_ATTACHMENT_PANEL_KEY;
    }

}
