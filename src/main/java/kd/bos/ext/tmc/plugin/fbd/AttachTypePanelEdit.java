/*
 * Shows the attachments of a parent bill grouped by attachment type, as a child form whose parent
 * page id arrives in the custom parameter "parentPageId". On creation it loads a saved
 * fbd_attachtype_panel record linked to the parent bill's id and entity name; without one it
 * builds rows from the type cache made by AttachTypeFactory, first trying to seed files from the
 * parent's attachment panel. The page-cached AttachTypePanelCache holds each type's file id list:
 * delete, retype and upload change that list, write the cache back with putPageCache and rebuild
 * "entryentity" from it. A package-data listener shows or locks row buttons from row data and the
 * parent's billstatus. Save and refresh compare the cached types with the currently matching type
 * configuration and may rebuild rows, skip validation or cancel the operation.
 */
package kd.bos.ext.tmc.plugin.fbd;

import com.alibaba.fastjson.JSON;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.tmc.model.fbd.AttachTypeItem;
import kd.bos.ext.tmc.model.fbd.AttachTypePanelCache;
import kd.bos.ext.tmc.prop.fbd.AttachTypePanelProp;
import kd.bos.ext.tmc.utils.commitToBe.enums.BillStatusEnum;
import kd.bos.ext.tmc.utils.commitToBe.helper.EmptyUtil;
import kd.bos.ext.tmc.utils.helper.fbd.AttachTypeFactory;
import kd.bos.ext.tmc.utils.helper.fbd.AttachTypeHelper;
import kd.bos.fileservice.BatchDownloadRequest;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.AttachmentEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.attachment.AttachmentRemoveSource;
import kd.bos.mvc.attachment.AttachmentFieldModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.url.UrlService;

/**
 * 附件分类面板（编辑）
 */
public class AttachTypePanelEdit extends AbstractFormPlugin {
    private static final Log LOGGER = LogFactory.getLog(AttachTypePanelEdit.class);

    /**
     * 数据库中没有附件分类面板数据时，尝试从父页面的附件面板初始化附件列表
     */
    private boolean initFromAttachmentPanel = false;

    @Override
    public void initialize() {
        super.initialize();
        // The listener is registered once per plugin instance, so every later packaging of
        // "entryentity" cells passes through the visibility rules in addEntryGridListener.
        addEntryGridListener();
    }

    /**
     * 创建附件分类面板，默认从数据库加载
     */
    public void createNewData(BizDataEventArgs e) {
        // Only swaps in the data entity when a saved panel exists; otherwise the framework's new
        // entity stays and initFromAttachmentPanel is set so afterCreateNewData tries the parent's
        // attachment panel first.
        initDataFromDb(e);
    }

    /**
     * Runs after createNewData, so initFromAttachmentPanel is already decided here; whether the
     * entity came from the database chooses between refreshing loaded rows and building new ones.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 初始化附件分类分录
        initFormPageData();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 隐藏分类面板，显示分类列表
        getView().setVisible(Boolean.FALSE, "attach_type_panel");
        getView().setVisible(Boolean.TRUE, "attach_type_list");
        // 父页面缓存当前子页面id
        getParentViewNoPlugin().getPageCache().put("childPageId", this.getView().getPageId());

        // Editing is tied to the parent bill's billstatus: only the SAVE value of BillStatusEnum
        // enables the grid and the refresh operation and shows the refresh button; any other
        // status, including an unset one, disables and hides them.
        IDataModel parentModel = getParentViewNoPlugin().getModel();
        String status = (String) parentModel.getValue("billstatus");
        getView().setEnable(StringUtils.equals(status, BillStatusEnum.SAVE.getValue()),
                "entryentity", "refreshattachtype");
        getView().setVisible(StringUtils.equals(status, BillStatusEnum.SAVE.getValue()), "btn_refreshattachtype");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        final AbstractOperate operate = (AbstractOperate) args.getSource();
        final String opKey = operate.getOperateKey();
        final IDataModel model = this.getModel();

        switch (opKey) {
            case "save":
                // The skipValidate option is set for every save: "1" inside an approval flow,
                // where the type-change check is skipped entirely, and "0" otherwise, which
                // validateAttachTypeChange may later raise to "1".
                boolean fromAuditFlow = this.isFromAuditFlow();
                operate.getOption().setVariableValue("skipValidate", fromAuditFlow ? "1" : "0");
                if (fromAuditFlow) {
                    return;
                }
                // 非审批流保存时校验附件分类是否变化
                validateAttachTypeChange(args);
                break;
            case "refreshattachtype":
                validateAttachTypeChange(args);
                break;
            case "deleteattach":
                // 二次确认
                this.getView().showConfirm(ResManager.loadKDString("文件删除后将无法恢复，确定删除该文件？",
                        "AttachTypePanelEdit_1", "bos-ext-tmc", new Object[0]),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("deleteattach", this));
                // 缓存待删除附件的信息，供确认回调使用
                int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
                DynamicObject entryRowEntity = model.getEntryRowEntity("entryentity", rowIndex);
                DynamicObject attachBase = entryRowEntity.getDynamicObject("attach");
                IPageCache pageCache = this.getPageCache();
                pageCache.put("attachtypeid", String.valueOf(entryRowEntity.getLong("attachtypeid")));
                pageCache.put("opFileId", String.valueOf(attachBase.getPkValue()));
                pageCache.put("uid", String.valueOf(attachBase.getString("uid")));
                pageCache.put("rowIndex", rowIndex + "");
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        // The current row index is read for every operation but used only by the attachupload
        // case.
        int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        switch (opKey) {
            case "rename":
            case "retype":
                // Rename and retype share one dialog builder; the operation key doubles as the
                // close-callback id, which is how closedCallBack tells the two results apart.
                showAttachForm(opKey);
                break;
            case "preview":
                previewFile();
                break;
            case "download":
                downloadFile();
                break;
            case "downloadall":
                downloadAllAttachments();
                break;
            case "attachupload":
                // 打开当前行的附件上传界面
                AttachmentEdit attachmentEdit = (AttachmentEdit) getControl("attachment");
                // Opens the upload view bound to the selected row; the files chosen there come
                // back as a change of the "attachment" property, handled in propertyChanged.
                attachmentEdit.openEntryUploadView(rowIndex, false);
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        MessageBoxResult res = evt.getResult();

        IFormView view = this.getView();

        switch (callBackId) {
            case "deleteattach":
                // Only a Yes answer deletes; any other result leaves the cached values, which the
                // next delete request overwrites.
                if (MessageBoxResult.Yes.equals(res)) {
                    IPageCache pageCache = getPageCache();
                    Long typeId = Long.parseLong(pageCache.get("attachtypeid"));
                    Long opFileId = Long.parseLong(pageCache.get("opFileId"));
                    pageCache.remove("attachtypeid");
                    pageCache.remove("opFileId");
                    pageCache.remove("uid");
                    AttachmentEdit attachmentEdit = (AttachmentEdit) this.getControl("attachment");
                    // rowIndex is still read from the page cache here because it is removed only
                    // after the row has been deleted below.
                    int rowIndex = Integer.parseInt(pageCache.get("rowIndex"));
                    // 删除当前行 附件
                    DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
                    // The entry row's pk is read before deleteEntryRow so the removal can name the
                    // exact row; the file is removed from this entity's attachment table by file
                    // pk and row pk.
                    AttachmentFieldServiceHelper.batchRemoveAtt(this.getModel().getDataEntity().getDataEntityType().getName(),
                            attachmentEdit.getTableName(), new Object[]{opFileId}, new Object[]{entryEntity.get(rowIndex).getPkValue()},
                            AttachmentRemoveSource.ENTRY, false);
                    // 从缓存的附件分类中移除该文件
                    AttachTypePanelCache cache = AttachTypeFactory.getAttachmentTypePanelCache(view);
                    // The file id is taken out of the first cached type whose id equals the type
                    // id cached at delete time; later types are not scanned.
                    for (AttachTypeItem item : cache.getItemList()) {
                        if (Objects.equals(item.getAttItemId(), typeId)) {
                            item.getFileIdList().remove(opFileId);
                            break;
                        }
                    }
                    // 删除当前行并移除多余行
                    getModel().deleteEntryRow("entryentity", rowIndex);
                    pageCache.remove("rowIndex");
                    // The blank-type item is dropped once its file list is empty, so the blank row
                    // disappears after its last file is deleted; other types keep their row even
                    // with no files.
                    cache.getItemList().removeIf(next -> next.getAttItemId() == AttachTypeFactory.BLANK_TYPE_ID
                            && EmptyUtil.isEmpty(next.getFileIdList()));
                    AttachTypeFactory.putPageCache(view, cache);
                    // "special" rebuild: each type with files gets a header row holding the whole
                    // list in "attachment" plus one attach value per file; a type without files
                    // gets a single header row.
                    processAttachTypeEntryFromCache(cache, "special");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        final String actionId = evt.getActionId();
        final IFormView view = this.getView();
        final IDataModel model = this.getModel();
        Object returnDataObject = evt.getReturnData();

        AttachmentEdit attachmentEdit = (AttachmentEdit) getControl("attachment");
        AttachmentFieldModel attachmentModel = attachmentEdit.getAttachmentModel();

        switch (actionId) {
            case "rename":
                if (null != returnDataObject) {
                    // 重命名后只需更新当前行的附件名称文本
                    Map<String, Object> customParams = (Map<String, Object>) returnDataObject;
                    // The dialog returns the edited base name and the suffix separately;
                    // concatenating them keeps the extension, e.g. "report" + ".pdf" gives
                    // "report.pdf".
                    String fileName = (String) customParams.get("inputtext");
                    String suffix = (String) customParams.get("fileSuffix");
                    int rowIndex = (int) customParams.get("rowIndex");
                    // 调用方法重命名文件名
                    attachmentModel.rename((String) customParams.get("uid"), fileName + suffix);
                    DynamicObject currentRowEntity = model.getEntryRowEntity("entryentity", rowIndex);
                    DynamicObject attachBase = currentRowEntity.getDynamicObject("attach");
                    // The attach base is read again after the rename so the shown text uses the
                    // new name, formatted as name plus size in bytes, e.g. "report.pdf(2048b)";
                    // only this row is refreshed.
                    currentRowEntity.set("attachnametext", attachBase.getString("name") + "(" + attachBase.get("size") + "b)");
                    view.updateView("entryentity", rowIndex);
                }
                break;
            case "retype":
                if (null != returnDataObject) {
                    // 重分类后把文件从原分类移到新分类，再按缓存重建分录
                    Map<String, Object> customParams = (Map<String, Object>) returnDataObject;
                    // The ids are parsed from toString so they work whether the dialog returned
                    // them as numbers or strings.
                    Long newTypeId = Long.parseLong(customParams.get("newTypeId").toString());
                    Long oldTypeId = Long.parseLong(customParams.get("oldTypeId").toString());
                    Long fileId = Long.parseLong(customParams.get("opFileId").toString());
                    AttachTypePanelCache cache = AttachTypeFactory.getAttachmentTypePanelCache(view);
                    // A file retyped to its own type is removed and added back to the same item.
                    for (AttachTypeItem item : cache.getItemList()) {
                        if (Objects.equals(item.getAttItemId(), oldTypeId)) {
                            item.getFileIdList().remove(fileId);
                        }
                        if (Objects.equals(item.getAttItemId(), newTypeId)) {
                            item.getFileIdList().add(fileId);
                        }
                    }
                    // As with delete, an emptied blank-type item is removed so its row is not
                    // rebuilt; the cache is stored again before the rows are recreated from it.
                    cache.getItemList().removeIf(next -> next.getAttItemId() == AttachTypeFactory.BLANK_TYPE_ID
                            && EmptyUtil.isEmpty(next.getFileIdList()));
                    // 从缓存初始化数据到界面
                    AttachTypeFactory.putPageCache(view, cache);
                    processAttachTypeEntryFromCache(cache, "special");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Only the first change of the set is handled; its row index marks the row whose
        // attachments or remark changed.
        ChangeData changeData = e.getChangeSet()[0];
        Object newVal = changeData.getNewValue();

        IDataModel model = this.getModel();
        IFormView view = this.getView();
        DynamicObject dataEntity = model.getDataEntity(true);
        int rowIndex = changeData.getRowIndex();
        switch (key) {
            case "attachment":
                // 附件变化后，按附件数量重建当前分类的行
                MulBasedataDynamicObjectCollection mulBasedataDynamicObjectCollection = (MulBasedataDynamicObjectCollection) newVal;
                DynamicObjectCollection entries = dataEntity.getDynamicObjectCollection("entryentity");
                DynamicObjectType entryObjectType = entries.getDynamicObjectType();
                AttachTypePanelCache cache = AttachTypeFactory.getAttachmentTypePanelCache(view);
                List<Object> fileIdList = new ArrayList<>(10);
                DynamicObject currentEntry = entries.get(rowIndex);
                // The current row object and its type are captured before the removeIf below,
                // which can remove rows shifting the indexes.
                long currentAttachTypeId = currentEntry.getLong("attachtypeid");
                // 移除与当前行同分类且分类名称为空的附属行
                entries.removeIf(row -> currentAttachTypeId == row.getLong("attachtypeid")
                        && EmptyUtil.isEmpty(row.getString("attachtypename")));
                // 空白分类行放回第一行
                if (currentAttachTypeId == AttachTypeFactory.BLANK_TYPE_ID) {
                    // A blank-type row also has an empty type name, so the removeIf removed it
                    // too; it is put back at index 0, where the upload column rule expects the
                    // blank row.
                    entries.add(0, currentEntry);
                }
                // The first file goes into the current row and each later file into a new row
                // inserted right after it; e.g. a header at row 2 with three files fills rows 2, 3
                // and 4, rows 3 and 4 being new.
                int targetRowIndex = rowIndex;
                if (EmptyUtil.isNoEmpty(mulBasedataDynamicObjectCollection)) {
                    for (DynamicObject attach : mulBasedataDynamicObjectCollection) {
                        DynamicObject attachBase = attach.getDynamicObject("fbasedataid");
                        if (targetRowIndex != rowIndex) {
                            // 新增同分类行
                            DynamicObject newEntry = new DynamicObject(entryObjectType);
                            entries.add(targetRowIndex, newEntry);
                            // New follower rows get only the type id, not the type name; the empty
                            // name is what marks them as followers for the upload and must-upload
                            // column rules.
                            model.setValue("attachtypeid", currentAttachTypeId, targetRowIndex);
                        }
                        // 关联附件
                        model.setValue("attach", attachBase.getPkValue(), targetRowIndex);
                        model.setValue("isupload", true, targetRowIndex);
                        model.setValue("entryattachtypesetting", cache.getSetting() != null, targetRowIndex);
                        // 保持提醒一致
                        model.setValue("mustupload", model.getValue("mustupload", rowIndex), targetRowIndex);
                        model.setValue("mustuploadatconfig", model.getValue("mustuploadatconfig", rowIndex), targetRowIndex);
                        // 下一行
                        targetRowIndex++;
                        fileIdList.add(attachBase.getPkValue());
                    }
                } else {
                    // An empty or null attachment list clears the file, its text and remark on the
                    // current row and leaves it as a plain header row.
                    model.setValue("attach", null, rowIndex);
                    model.setValue("isupload", false, rowIndex);
                    model.setValue("attachnametext", null, rowIndex);
                    model.setValue("mark", null, rowIndex);
                }
                // 设置名称和备注
                for (DynamicObject entry : entries) {
                    DynamicObject attachBase = entry.getDynamicObject("attach");
                    if (EmptyUtil.isNoEmpty(attachBase)) {
                        entry.set("attachnametext", attachBase.getString("name") + "(" + attachBase.get("size") + "b)");
                        entry.set("mark", attachBase.getString("description"));
                    }
                    entry.set("entrykey", "1");
                }
                List<AttachTypeItem> itemList = cache.getItemList();
                // The collected ids replace the cached list of the changed row's type, so the
                // cache keeps the same file order as the rows.
                itemList.forEach(item -> {
                    if (item.getAttItemId() == currentEntry.getLong("attachtypeid")) {
                        item.setFileIdList(fileIdList);
                    }
                });
                AttachTypeFactory.putPageCache(view, cache);
                view.updateView("entryentity");
                break;
            case "mark":
                AttachmentEdit attachmentEdit = (AttachmentEdit) getControl("attachment");
                AttachmentFieldModel attachmentModel = attachmentEdit.getAttachmentModel();

                DynamicObject entryRowEntity = model.getEntryRowEntity("entryentity", rowIndex);
                DynamicObject attachBase = entryRowEntity.getDynamicObject("attach");

                // Writes the edited remark to the attachment's description via its uid; the new
                // value is cast straight to String.
                attachmentModel.mark(attachBase.getString("uid"), new LocaleString((String) newVal));

                view.updateView("entryentity", rowIndex);

                break;
            default:
                break;
        }
    }

    private void initDataFromDb(BizDataEventArgs e) {
        IDataModel model = this.getParentViewNoPlugin().getModel();
        List<QFilter> filters = new ArrayList<>(10);
        // Both filters must match: the parent bill's id and its entity name identify the saved
        // panel record for that bill.
        filters.add(new QFilter("releasebillid", "=", model.getValue("id")));
        filters.add(new QFilter("releasebilltype", "=", model.getDataEntity().getDataEntityType().getName()));
        DynamicObject attachTypePanel = BusinessDataServiceHelper.loadSingle("fbd_attachtype_panel",
                filters.toArray(new QFilter[0]));
        if (EmptyUtil.isNoEmpty(attachTypePanel)) {
            e.setDataEntity(attachTypePanel);
            this.initFromAttachmentPanel = false;
        } else {
            this.initFromAttachmentPanel = true;
        }
    }

    private void addEntryGridListener() {
        final EntryGrid entryGrid = this.getControl("entryentity");
        // 按行数据控制操作列和备注列的可见与锁定
        entryGrid.addPackageDataListener(pkEvent -> {
            final DynamicObject data = pkEvent.getRowData();
            Object source = pkEvent.getSource();
            if (source instanceof OperationColumn) {
                final String key = ((OperationColumn) source).getKey();
                final List<OperationColItem> operationColItems = (List<OperationColItem>) pkEvent.getFormatValue();
                switch (key) {
                    // The attachment icon is hidden and locked on rows without an uploaded file.
                    case "showattachiconcolumn":// 显示附件icon列
                        for (OperationColItem operationColItem : operationColItems) {
                            if (!data.getBoolean("isupload")) {
                                operationColItem.setVisible(false);
                                operationColItem.setLocked(true);
                            }
                        }
                        break;
                    case "operationcolumnap":// 附件相关操作按钮列
                        for (OperationColItem operationColItem : operationColItems) {
                            String opKey = operationColItem.getOperationKey();
                            // Only operations listed in ENTRY_OP_COLUMN_KEY are filtered; each
                            // following rule can hide the item independently, so any one failing
                            // rule is enough.
                            if (AttachTypePanelProp.ENTRY_OP_COLUMN_KEY.contains(opKey)) {
                                IDataModel parentModel = getParentViewNoPlugin().getModel();
                                String status = (String) parentModel.getValue("billstatus");
                                // 不是暂存状态，除了规定可见的外，其余都强制隐藏
                                if (!AttachTypePanelProp.ENTRY_OP_COLUMN_NOT_SAVE_SHOW_KEY.contains(opKey)
                                        && !StringUtils.equals(status, BillStatusEnum.SAVE.getValue())) {
                                    operationColItem.setVisible(false);
                                    operationColItem.setLocked(true);
                                }
                                // 未上传附件的行隐藏
                                if (!data.getBoolean("isupload")) {
                                    operationColItem.setVisible(false);
                                    operationColItem.setLocked(true);
                                }
                                // 预览文件类型
                                if ("preview".equals(opKey)) {
                                    final DynamicObject attachBase = data.getDynamicObject("attach");
                                    // The file type is trimmed and lower-cased before the lookup,
                                    // e.g. " PDF " becomes "pdf"; a null or blank type becomes "",
                                    // and preview is also hidden when the row has no attach.
                                    if (EmptyUtil.isEmpty(attachBase) || !AttachTypePanelProp.SUPPORT_PREVIEW_TYPE
                                            .contains(Optional.ofNullable(attachBase.getString("type")).map(String::trim)
                                                    .filter(s -> !s.isEmpty()).map(String::toLowerCase).orElse(""))) {
                                        operationColItem.setVisible(false);
                                        operationColItem.setLocked(true);
                                    }
                                }
                                // 无分类配置时隐藏重分类
                                if ("retype".equals(opKey)) {
                                    // Retype is hidden when the row was built without a type
                                    // configuration; this rule sets visibility only.
                                    final boolean attachTypeSetting = data.getBoolean("entryattachtypesetting");
                                    if (!attachTypeSetting) {
                                        operationColItem.setVisible(false);
                                    }
                                }
                            }
                        }
                        break;
                    case "uploadoperationcolumn":// 上传文件操作列
                        for (OperationColItem operationColItem : operationColItems) {
                            String opKey = operationColItem.getOperationKey();
                            if ("attachupload".equalsIgnoreCase(opKey)) {
                                IDataModel parentModel = this.getParentViewNoPlugin().getModel();
                                String status = (String) parentModel.getValue("billstatus");
                                // 非暂存状态不能上传
                                if (!StringUtils.equals(status, BillStatusEnum.SAVE.getValue())) {
                                    operationColItem.setLocked(true);
                                }
                                // 只有分类首行和第一行有上传文件按钮
                                if (EmptyUtil.isEmpty(data.getString("attachtypename")) && pkEvent.getRowIndex() != 0) {
                                    operationColItem.setVisible(false);
                                    operationColItem.setLocked(true);
                                }
                            }
                        }
                        break;
                    case "mustuploadopcolumn":
                        for (OperationColItem operationColItem : operationColItems) {
                            boolean mustUpload = data.getBoolean("mustupload");
                            // 非必传或分类名称为空的行不显示
                            if (!(mustUpload && !EmptyUtil.isEmpty(data.getString("attachtypename")))) {
                                operationColItem.setVisible(false);
                                operationColItem.setLocked(true);
                            }
                        }
                        break;
                    default:
                        break;
                }
            } else if (source instanceof TextEdit) {
                final String key = ((TextEdit) source).getKey();
                switch (key) {
                    case "mark":
                        // The remark cell is disabled on rows without a file, since
                        // propertyChanged writes the remark onto the row's attachment.
                        if (!data.getBoolean("isupload")) {
                            ((TextEdit) source).setEnable("", Boolean.FALSE, pkEvent.getRowIndex());
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    private void initFormPageData() {
        final IDataModel model = this.getModel();
        DynamicObject data = model.getDataEntity(true);
        // 是否从数据库中获取的
        if (data.getDataEntityState().getFromDatabase()) {
            if (this.isFromAuditFlow()) {
                // 审批流中只刷新已有分录
                this.initAttachmentTypeUploadListForAuditFlow();
            } else {
                // 根据附件分类定义配置初始化附件分类列表
                this.initAttachmentTypeUploadListForDetails();
            }
        }
        // 新建的附件分类面板
        else {
            final IDataModel parentModel = this.getParentViewNoPlugin().getModel();
            // A new panel is linked to the parent bill through its id and entity name, the same
            // pair initDataFromDb searches by.
            model.setValue("releasebillid", parentModel.getValue("id"));
            model.setValue("releasebilltype", parentModel.getDataEntityType().getName());
            boolean initFromPanelResult = false;
            if (initFromAttachmentPanel) {
                // 尝试从附件面板初始化
                initFromPanelResult = initAttachmentTypeUploadListFromPanel();
            }
            // 尝试从附件面板初始化失败，才走常规分类初始化方法
            if (!initFromPanelResult) {
                // Falls back to building rows from the type configuration when no saved record
                // existed or the parent panel gave no files.
                this.initAttachmentTypeUploadList("common");
            }
        }
    }

    private IFormView getParentViewNoPlugin() {
        // The parent view is fetched without its plugins by the page id passed in the show
        // parameters; every parent lookup in this class goes through here.
        return this.getView().getViewNoPlugin(this.getFormShowCustomParam("parentPageId"));
    }

    private String getFormShowCustomParam(String key) {
        return (String) this.getView().getFormShowParameter().getCustomParam(key);
    }

    private boolean initAttachmentTypeUploadListFromPanel() {
        // 从附件面板获取附件列表
        String attachmentPanelKey = (String) this.getView().getFormShowParameter().getCustomParam("businessAttachPanelKey");
        IFormView parentView = this.getParentViewNoPlugin();
        IDataModel parentModel = parentView.getModel();
        // Stored attachments of the parent bill are read first; when none come back and a panel
        // key was given, the panel control's own attachment data is used instead.
        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(parentView.getEntityId(),
                parentModel.getValue("id"), attachmentPanelKey);
        if (EmptyUtil.isEmpty(attachments) && EmptyUtil.isNoEmpty(attachmentPanelKey)) {
            AttachmentPanel control = (AttachmentPanel) parentView.getControl(attachmentPanelKey);
            if (EmptyUtil.isNoEmpty(control)) {
                attachments = control.getAttachmentData();
            }
        }
        if (EmptyUtil.isEmpty(attachments)) {
            // Returning false sends the caller to the ordinary type initialization.
            return false;
        }
        // 先保存附件数据，之后才能按附件ID关联到分录
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        DynamicObject data = model.getDataEntity(true);
        Object pkId = data.getPkValue();
        // A new panel has no pk yet; one is generated before the attachments are saved because
        // each attachment records the bill pk.
        if (EmptyUtil.isEmpty(pkId)) {
            pkId = DB.genLongId(data.getDataEntityType().getAlias());
            data.set("id", pkId);
        }
        String entityId = data.getDataEntityType().getName();
        for (Map<String, Object> attachment : attachments) {
            // Each copied attachment gets a fresh uid and is bound to this panel's entity and pk
            // rather than to the parent bill.
            attachment.put("uid", AttachTypeHelper.getInstance().getUid());
            attachment.put("entityNum", entityId);
            attachment.put("billPkId", String.valueOf(model.getValue("id")));
            // 去掉链接中的参数，只保留文件路径
            String preViewUrl = (String) attachment.getOrDefault("previewurl", "");
            String url = (String) attachment.getOrDefault("url", "");
            if (preViewUrl.indexOf("&") > 0) {
                preViewUrl = preViewUrl.substring(0, preViewUrl.indexOf("&"));
            }

            if (preViewUrl.indexOf("path=") > 0) {
                preViewUrl = preViewUrl.substring(preViewUrl.indexOf("path=") + 5);
            }

            if (url.indexOf("&") > 0) {
                url = url.substring(0, url.indexOf("&"));
            }

            if (url.indexOf("path=") > 0) {
                url = url.substring(url.indexOf("path=") + 5);
            }
            attachment.put("previewurl", preViewUrl);
            attachment.put("url", url);
            // The upload time falls back to the current time in milliseconds when the attachment
            // has no createdate.
            attachment.put("uploadTime", attachment.get("createdate") == null ? new Date().getTime()
                    : attachment.get("createdate"));
        }
        AttachmentEdit attachmentEdit = (AttachmentEdit) this.getView().getControl("attachment");
        // The copies are saved into this panel's attachment field; an empty result means nothing
        // can be linked to rows, so the caller falls back.
        List<DynamicObject> savedAttachments = attachmentEdit.getAttachmentModel().saveAttachments(attachmentEdit.getModel(), view.getPageId(), entityId, attachments);
        if (EmptyUtil.isEmpty(savedAttachments)) {
            return false;
        }
        AttachTypePanelCache cache = AttachTypeFactory.initAttachmentCache(view, "panel");
        List<AttachTypeItem> itemList = cache.getItemList();
        // Every saved file id is assigned to the blank-type item only, leaving typing to the user
        // via retype.
        List<Object> fileIds = savedAttachments.stream().map(attach -> attach.getLong("id")).collect(Collectors.toList());
        boolean haveSetting = cache.getSetting() != null;
        model.deleteEntryData("entryentity");
        for (AttachTypeItem typeItem : itemList) {
            if (typeItem.getAttItemId() == AttachTypeFactory.BLANK_TYPE_ID) {
                typeItem.setFileIdList(fileIds);
            }
        }
        AttachTypeFactory.putPageCache(view, cache);
        // Rows are rebuilt in "panel" mode, which adds one row per file like "common".
        processAttachTypeEntryFromCache(cache, "panel");
        model.setValue("attachtypesetting", haveSetting);
        return true;
    }

    /**
     * 根据附件分类定义配置初始化附件列表
     */
    private void initAttachmentTypeUploadListForDetails() {
        final IFormView view = this.getView();
        final IDataModel model = this.getModel();
        DynamicObject data = model.getDataEntity(true);
        // 初始化附件分类缓存
        final AttachTypePanelCache cache = AttachTypeFactory.initAttachmentCache(view, "common");
        DynamicObjectCollection entries = data.getDynamicObjectCollection("entryentity");
        boolean haveSetting = cache.getSetting() != null;
        this.initEntryPropFromAttachType(data, cache);
        List<AttachTypeItem> itemList = cache.getItemList();
        // 没有符合条件的分类跳过处理
        if (EmptyUtil.isEmpty(itemList)) {
            view.updateView("entryentity");
            return;
        }
        if (EmptyUtil.isEmpty(entries)) {
            // With no rows yet, one header row per type is added in cache order.
            for (AttachTypeItem typeItem : itemList) {
                boolean mustUploadAtCondition = itemMustUpload(typeItem);
                boolean mustUpload = typeItem.getMustUpload() != null && typeItem.getMustUpload();
                final DynamicObject newEntry = entries.addNew();
                newEntry.set("attachtypeid", typeItem.getAttItemId());
                newEntry.set("attachtypename", typeItem.getAttachName());
                newEntry.set("attachtypeinfo", typeItem.getAttachInfo());
                newEntry.set("operatenode", typeItem.getAtOperateNode());
                newEntry.set("mustuploadatconfig", mustUploadAtCondition);
                newEntry.set("mustupload", mustUpload);
                newEntry.set("entryattachtypesetting", haveSetting);
            }
        }
        // 包含部分条目
        else {
            // 获取当前单据分录中的类型id集合
            final Set<Long> typeIdSet = entries.stream()
                    .map(e -> e.getLong("attachtypeid"))
                    .collect(Collectors.toSet());
            for (AttachTypeItem typeItem : itemList) {
                boolean mustUploadAtCondition = itemMustUpload(typeItem);
                boolean mustUpload = typeItem.getMustUpload() != null && typeItem.getMustUpload();
                // 分录中已有该分类，更新分录数据并保留分录id
                if (typeIdSet.contains(typeItem.getAttItemId())) {
                    entries.forEach(e -> {
                        // 只更新分类首行（分类名称不为空的行）
                        if (e.getLong("attachtypeid") == typeItem.getAttItemId()
                                && EmptyUtil.isNoEmpty(e.getString("attachtypename"))) {
                            e.set("attachtypename", typeItem.getAttachName());
                            e.set("attachtypeinfo", typeItem.getAttachInfo());
                            e.set("operatenode", typeItem.getAtOperateNode());
                            e.set("mustuploadatconfig", mustUploadAtCondition);
                            e.set("mustupload", mustUpload);
                        }
                    });
                }
                // 不包含，则新增分录数据
                else {
                    // Types missing from the rows are appended at the end as new header rows.
                    final DynamicObject newEntry = entries.addNew();
                    newEntry.set("attachtypeid", typeItem.getAttItemId());
                    newEntry.set("attachtypename", typeItem.getAttachName());
                    newEntry.set("attachtypeinfo", typeItem.getAttachInfo());
                    newEntry.set("operatenode", typeItem.getAtOperateNode());
                    newEntry.set("mustuploadatconfig", mustUploadAtCondition);
                    newEntry.set("mustupload", mustUpload);
                    newEntry.set("entryattachtypesetting", haveSetting);
                }
            }
            // 移除分类已不存在且没有附件的分录
            entries.removeIf(e -> {
                return itemList.stream().noneMatch(item -> item.getAttItemId().equals(e.getLong("attachtypeid")))
                        && EmptyUtil.isEmpty(e.getDynamicObject("attach"));
            });
        }
        entries.forEach(e -> e.set("entrykey", "1"));
        view.updateView("entryentity");
    }

    /**
     * 审批流中只按分类配置刷新已有分录的属性
     */
    private void initAttachmentTypeUploadListForAuditFlow() {
        final IFormView view = this.getView();
        final IDataModel model = this.getModel();
        DynamicObject data = model.getDataEntity(true);
        // 初始化附件分类缓存
        final AttachTypePanelCache cache = AttachTypeFactory.initAttachmentCache(view, "common");
        this.initEntryPropFromAttachType(data, cache);
        view.updateView("entryentity");
    }

    private void initEntryPropFromAttachType(DynamicObject data, AttachTypePanelCache cache) {
        DynamicObjectCollection entries = data.getDynamicObjectCollection("entryentity");
        boolean haveSetting = cache.getSetting() != null;
        List<AttachTypeItem> itemList = cache.getItemList();
        // 更新附件文本和备注等
        if (EmptyUtil.isNoEmpty(entries)) {
            // Each row is matched to the first cached type with the same id; operatenode and
            // mustuploadatconfig are set on every row of the type, while name, info and mustupload
            // only on header rows.
            entries.forEach(entry -> {
                DynamicObject attachBase = entry.getDynamicObject("attach");
                // 有附件时设置附件名称文本和备注
                if (EmptyUtil.isNoEmpty(attachBase)) {
                    entry.set("attachnametext", attachBase.getString("name") + "(" + attachBase.get("size") + "b)");
                    entry.set("mark", attachBase.getString("description"));
                }
                entry.set("entryattachtypesetting", haveSetting);
                entry.set("entrykey", "1");
                // 匹配分类更新内容和是否必传参数
                if (EmptyUtil.isNoEmpty(itemList)) {
                    for (AttachTypeItem typeItem : itemList) {
                        if (typeItem.getAttItemId().equals(entry.getLong("attachtypeid"))) {
                            boolean mustUploadAtCondition = itemMustUpload(typeItem);
                            entry.set("mustuploadatconfig", mustUploadAtCondition);
                            entry.set("operatenode", typeItem.getAtOperateNode());
                            if (EmptyUtil.isNoEmpty(entry.getString("attachtypename"))) {
                                boolean mustUpload = typeItem.getMustUpload() != null && typeItem.getMustUpload();
                                entry.set("mustupload", mustUpload);
                                entry.set("attachtypename", typeItem.getAttachName());
                                entry.set("attachtypeinfo", typeItem.getAttachInfo());
                            }
                            break;
                        }
                    }
                }
            });
        }
    }

    private boolean itemMustUpload(AttachTypeItem typeItem) {
        // A null flag counts as not required.
        if (typeItem.getMustUpload() == null) {
            return false;
        }
        if (typeItem.getMustUpload()) {
            // The condition is checked against the parent bill's current data, so
            // mustuploadatconfig can differ from the plain mustupload flag; e.g. mustUpload true
            // with an unmet condition gives false.
            if (AttachTypeHelper.isFilterBillNew(typeItem.getAtCondition(), this.getParentViewNoPlugin()
                    .getModel().getDataEntity(true))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 初始化附件分类的分录，initType为初始化方式
     */
    private void initAttachmentTypeUploadList(String initType) {
        final IFormView view = this.getView();
        final IDataModel model = this.getModel();
        AttachTypePanelCache cache = AttachTypeFactory.initAttachmentCache(view, initType);
        // id and billno are filled from the cache only when empty, so a saved panel keeps its own
        // values.
        if (EmptyUtil.isEmpty(model.getValue("id"))) {
            model.setValue("id", cache.getId());
        }
        if (EmptyUtil.isEmpty(model.getValue("billno"))) {
            model.setValue("billno", cache.getBillNo());
        }
        // attachtypesetting records whether a type configuration was found;
        // validateAttachTypeChange reads it back to detect a later change.
        model.setValue("attachtypesetting", EmptyUtil.isNoEmpty(cache.getSetting()));
        processAttachTypeEntryFromCache(cache, initType);
    }

    private void processAttachTypeEntryFromCache(AttachTypePanelCache cache, String initType) {
        final IFormView view = this.getView();
        final IDataModel model = this.getModel();
        DynamicObject data = model.getDataEntity(true);
        DynamicObjectCollection entries = data.getDynamicObjectCollection("entryentity");
        List<AttachTypeItem> itemList = cache.getItemList();
        // 没有符合条件的分类跳过处理
        if (EmptyUtil.isEmpty(itemList)) {
            return;
        }
        // 清空分录后按缓存重建
        DynamicObjectType entryObjectType = this.getModel().getEntryEntity("entryentity").getDynamicObjectType();
        model.deleteEntryData("entryentity");
        int rowIndex = 0;
        for (AttachTypeItem typeItem : itemList) {
            List<Object> fileIdList = typeItem.getFileIdList();
            boolean mustUploadAtCondition = itemMustUpload(typeItem);
            boolean mustUpload = typeItem.getMustUpload() != null && typeItem.getMustUpload();
            String operateNode = typeItem.getAtOperateNode();
            // 该分类下没有文件
            if (EmptyUtil.isEmpty(fileIdList)) {
                DynamicObject entry = new DynamicObject(entryObjectType);
                entry.set("attachtypeid", typeItem.getAttItemId());
                entry.set("attachtypename", typeItem.getAttachName());
                entry.set("attachtypeinfo", typeItem.getAttachInfo());
                entry.set("mustuploadatconfig", mustUploadAtCondition);
                entry.set("mustupload", mustUpload);
                entry.set("operatenode", operateNode);
                entries.add(rowIndex++, entry);
            } else {
                int firstRowIndex = rowIndex;
                for (Object id : fileIdList) {
                    if (StringUtils.equals(initType, "common") || StringUtils.equals(initType, "panel")) {
                        DynamicObject sameAttachTypeEntry = new DynamicObject(entryObjectType);
                        sameAttachTypeEntry.set("attachtypeid", typeItem.getAttItemId());
                        sameAttachTypeEntry.set("isupload", true);
                        entries.add(rowIndex, sameAttachTypeEntry);
                        if (firstRowIndex == rowIndex) {
                            model.setValue("attachtypename", typeItem.getAttachName(), rowIndex);
                            model.setValue("attachtypeinfo", typeItem.getAttachInfo(), rowIndex);
                            model.setValue("attachment", fileIdList.toArray(), rowIndex);
                        }
                    } else if (StringUtils.equals(initType, "special") && firstRowIndex == rowIndex) {
                        DynamicObject sameAttachTypeEntry = new DynamicObject(entryObjectType);
                        sameAttachTypeEntry.set("attachtypeid", typeItem.getAttItemId());
                        sameAttachTypeEntry.set("isupload", true);
                        entries.add(rowIndex, sameAttachTypeEntry);
                        model.setValue("attachtypename", typeItem.getAttachName(), rowIndex);
                        model.setValue("attachtypeinfo", typeItem.getAttachInfo(), rowIndex);
                        model.setValue("attachment", fileIdList.toArray(), rowIndex);
                    }
                    model.setValue("attach", id, rowIndex);
                    model.setValue("operatenode", operateNode, rowIndex);
                    model.setValue("mustuploadatconfig", mustUploadAtCondition, rowIndex);
                    model.setValue("mustupload", mustUpload, rowIndex);
                    model.setValue("entryattachtypesetting", cache.getSetting() != null, rowIndex);
                    // 设置名称和备注
                    final DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", rowIndex);
                    final DynamicObject attachBase = entryRowEntity.getDynamicObject("attach");
                    this.getModel().setValue("attachnametext", attachBase.getString("name") + "(" + attachBase.get("size") + "b)", rowIndex);
                    this.getModel().setValue("mark", attachBase.getString("description"), rowIndex);
                    rowIndex++;
                }
            }
        }
        entries.forEach(e -> e.set("entrykey", "1"));
        view.updateView("entryentity");
    }

    private void validateAttachTypeChange(BeforeDoOperationEventArgs args) {
        final AbstractOperate operate = (AbstractOperate) args.getSource();
        final String opKey = operate.getOperateKey();
        final IDataModel model = this.getModel();
        OperateOption option = operate.getOption();
        DynamicObject dataEntity = model.getDataEntity(true);
        AttachTypePanelCache cache = AttachTypeFactory.getAttachmentTypePanelCache(this.getView());
        List<AttachTypeItem> itemList = cache.getItemList();
        DynamicObject settingDb = AttachTypeFactory.getMatchAttachType(this.getView());
        boolean haveAttachTypeSetting = dataEntity.getBoolean("attachtypesetting");
        boolean haveAttachTypeSettingDb = EmptyUtil.isNoEmpty(settingDb);
        // saveOperate comes from the operateType option, not from the operation key.
        boolean saveOperate = StringUtils.equals(option.getVariableValue("operateType", ""), "save");
        // 原有配置和当前配置都没有时不处理
        if (haveAttachTypeSetting || haveAttachTypeSettingDb) {
            // A blank-type row is any row whose attachtypeid EmptyUtil treats as empty; it is
            // evaluated once here, before any rebuild below.
            final boolean existBlankType = dataEntity.getDynamicObjectCollection("entryentity")
                    .stream()
                    .filter(e -> EmptyUtil.isEmpty(e.getLong("attachtypeid")))
                    .distinct()
                    .findAny()
                    .isPresent();
            final String cancelMsg = ResManager.loadKDString("附件分类信息有刷新，已上传附件已统一放在第一个空白分类行，请通过“重分类”操作来调整已上传附件对应的分类。",
                    "AttachTypePanelEdit_0", "bos-ext-tmc", new Object[0]);
            // Reads as (no saved setting and blank rows exist) or no current setting; then rows
            // are rebuilt in "special" mode and non-save operations are cancelled, refresh with a
            // confirm box, others with an error notification, while save goes on to the
            // comparison.
            if (!haveAttachTypeSetting && existBlankType || !haveAttachTypeSettingDb) {
                initAttachmentTypeUploadList("special");
                if (!saveOperate) {
                    if (opKey.equals("refreshattachtype")) this.getView().showConfirm(cancelMsg, MessageBoxOptions.OK);
                    else this.getView().showErrorNotification(cancelMsg);
                    args.setCancel(true);
                    args.setCancelMessage(cancelMsg);
                    return;
                }
            }
            // 对比缓存中的分类和数据库中的分类配置
            // 判断分类的增减，以及条件、操作节点、名称、是否必传的修改
            Set<Long> allTypeIdSet = new HashSet<>(10);
            Map<Long, AttachTypeItem> idAndTypeItemMap = itemList.stream()
                    .collect(Collectors.toMap(AttachTypeItem::getAttItemId, dy -> dy, (m1, m2) -> m1));
            Map<Long, DynamicObject> idAndAttachTypeMap = haveAttachTypeSettingDb ? settingDb.getDynamicObjectCollection("entryentity").stream()
                    .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy, (m1, m2) -> m1))
                    : new HashMap<>(10);
            allTypeIdSet.addAll(idAndTypeItemMap.keySet());
            allTypeIdSet.addAll(idAndAttachTypeMap.keySet());
            boolean typeCountChange = false;
            boolean otherChange = false;
            // The blank type is skipped; a type present on only one side counts as a count change
            // and ends the scan, so later attribute changes are not looked at.
            for (Long typeId : allTypeIdSet) {
                if (typeId == AttachTypeFactory.BLANK_TYPE_ID) {
                    continue;
                }
                AttachTypeItem attachTypeItem = idAndTypeItemMap.get(typeId);
                DynamicObject attachTypeDy = idAndAttachTypeMap.get(typeId);
                // 分类数量多了或者少了
                if (attachTypeItem == null || EmptyUtil.isEmpty(attachTypeDy)) {
                    typeCountChange = true;
                    break;
                }
                // 其余属性变化，如条件、操作节点、分类名称、是否必传
                if (!StringUtils.equals(attachTypeItem.getAtCondition(), attachTypeDy.getString("atsavecondition_tag"))
                        || !StringUtils.equals(attachTypeItem.getAtOperateNode(), attachTypeDy.getString("atoperatenode"))
                        || !StringUtils.equals(attachTypeItem.getAttachName(), attachTypeDy.getString("attachname"))
                        || !((EmptyUtil.isNoEmpty(attachTypeItem.getMustUpload()) && attachTypeItem.getMustUpload())
                        == attachTypeDy.getBoolean("ismustupload"))) {
                    otherChange = true;
                }
            }
            // 如果分类数变化了，重新设置分录
            if (typeCountChange) {
                // A count change rebuilds all rows in "special" mode; save then continues with
                // skipValidate set to "1", other operations are cancelled with the message.
                initAttachmentTypeUploadList("special");
                if (!saveOperate) {
                    if (opKey.equals("refreshattachtype")) this.getView().showConfirm(cancelMsg, MessageBoxOptions.OK);
                    else this.getView().showErrorNotification(cancelMsg);
                    args.setCancelMessage(cancelMsg);
                    args.setCancel(true);
                    return;
                }
                operate.getOption().setVariableValue("skipValidate", "1");
            }
            // 如果属性有单独变化重新设置相关的值
            else if (otherChange) {
                // Attribute-only changes refresh rows in place; save skips validation only if a
                // blank-type id is among the compared ids.
                this.initAttachmentTypeUploadListForDetails();
                if (saveOperate && allTypeIdSet.contains(AttachTypeFactory.BLANK_TYPE_ID)) {
                    operate.getOption().setVariableValue("skipValidate", "1");
                }
            }
            // 非保存、非刷新操作且存在空白分类行时提醒
            if (!saveOperate && existBlankType && !opKey.equals("refreshattachtype")) {
                this.getView().showErrorNotification(cancelMsg);
                args.setCancelMessage(cancelMsg);
                args.setCancel(true);
                return;
            }
            // Reached only when the operation was not cancelled; stores whether a configuration
            // currently exists for the next comparison.
            model.setValue("attachtypesetting", haveAttachTypeSettingDb);
        }
    }

    /**
     * 弹出重命名或重分类对话框
     *
     * @param opKey 操作标识，同时作为关闭回调标识
     */
    private void showAttachForm(String opKey) {
        final IFormView view = this.getView();
        final IDataModel model = this.getModel();

        // The dialog works on the currently selected row, and its index travels in the custom
        // parameters so closedCallBack can update that row.
        final int rowIndex = model.getEntryCurrentRowIndex("entryentity");
        final DynamicObject currentRowEntity = model.getEntryRowEntity("entryentity", rowIndex);
        final DynamicObject attachBase = currentRowEntity.getDynamicObject("attach");

        final FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("fbd_attach_text_dialog");
        // 设置弹窗
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        final Map<String, Object> customParams = new HashMap<>(8);
        customParams.put("rowIndex", rowIndex);

        if (StringUtils.equals("rename", opKey)) {
            String fileName = attachBase.getString("name");
            // The name is split at the last dot, e.g. "a.b.pdf" gives "a.b" and ".pdf"; a name
            // without a dot keeps a "" suffix.
            String name = fileName.contains(".") ? fileName.substring(0, fileName.lastIndexOf(".")) : fileName;
            String suffix = fileName.contains(".") ? fileName.substring(fileName.lastIndexOf(".")) : "";
            customParams.put("inputtext", name);
            customParams.put("fileSuffix", suffix);
            customParams.put("uid", attachBase.getString("uid"));
            parameter.setCaption(ResManager.loadKDString("重命名", "AttachTypePanelEdit_2", "bos-ext-tmc", new Object[0]));
        } else if (StringUtils.equals("retype", opKey)) {
            // Retype uses a different dialog form that shows a combo of the cached types.
            parameter.setFormId("fbd_attach_combo_dialog");
            // 获取下拉选项
            final AttachTypePanelCache attachmentTypePanelCache = AttachTypeFactory.getAttachmentTypePanelCache(view);
            List<AttachTypeItem> itemList = attachmentTypePanelCache.getItemList();
            List<ComboItem> comboItems = new ArrayList<>(10);
            // Types whose id EmptyUtil treats as empty are left out of the choices; values are
            // passed as strings and parsed back as newTypeId.
            itemList.stream()
                    .filter(item -> EmptyUtil.isNoEmpty(item.getAttItemId()))
                    .forEach(item -> {
                        final ComboItem comboItem = new ComboItem();
                        comboItem.setCaption(new LocaleString(item.getAttachName()));
                        comboItem.setValue(item.getAttItemId().toString());
                        comboItems.add(comboItem);
                    });
            // closedCallBack expects the returned map to carry opFileId, oldTypeId and newTypeId,
            // so the file and old type are handed to the dialog here.
            customParams.put("opFileId", attachBase.getPkValue());
            customParams.put("oldTypeId", currentRowEntity.getLong("attachtypeid"));
            customParams.put("typeItemList", JSON.toJSONString(comboItems));
            parameter.setCaption(ResManager.loadKDString("重分类", "AttachTypePanelEdit_3", "bos-ext-tmc", new Object[0]));
        }
        parameter.setCustomParams(customParams);
        // 设置关闭回调，按钮Key作为回调标识
        parameter.setCloseCallBack(new CloseCallBack(this, opKey));

        // 显示弹出框
        view.showForm(parameter);
    }

    /**
     * 预览文件
     */
    private void previewFile() {
        final IDataModel model = this.getModel();
        final int rowIndex = model.getEntryCurrentRowIndex("entryentity");
        final DynamicObject entryRowEntity = model.getEntryRowEntity("entryentity", rowIndex);
        final DynamicObject attachBase = entryRowEntity.getDynamicObject("attach");
        // Rows without a file do nothing, matching the hidden preview and download buttons on such
        // rows.
        if (EmptyUtil.isEmpty(attachBase)) {
            return;
        }
        this.getView().previewAttachment(AttachTypeHelper.getInstance().getFileInfo(attachBase));
    }

    /**
     * 下载当前行文件
     */
    private void downloadFile() {
        final IDataModel model = this.getModel();
        final int rowIndex = model.getEntryCurrentRowIndex("entryentity");
        final DynamicObject entryRowEntity = model.getEntryRowEntity("entryentity", rowIndex);
        final DynamicObject attachBase = entryRowEntity.getDynamicObject("attach");
        if (EmptyUtil.isEmpty(attachBase)) {
            return;
        }
        // 获取下载地址后打开
        String downloadUrl = UrlService.getAttachmentDownloadUrl(attachBase.getString("url"));
        this.getView().openUrl(downloadUrl);
    }

    /**
     * 下载全部
     */
    private void downloadAllAttachments() {
        final IDataModel model = this.getModel();
        final IFormView view = this.getView();

        final DynamicObjectCollection entries = model.getEntryEntity("entryentity");
        final Set<Long> attachIdSet = new HashSet<>(10);
        // 获取所有附件Id
        entries.forEach(entry -> {
            // File ids are gathered from each row's multi-value "attachment" field; header rows
            // hold the whole list of their type, and the set removes repeats.
            DynamicObjectCollection attaches = entry.getDynamicObjectCollection("attachment");
            if (EmptyUtil.isNoEmpty(attaches)) {
                attachIdSet.addAll(attaches.stream().map(att -> att.getLong("fbasedataid_id")).collect(Collectors.toSet()));
            }
        });
        if (EmptyUtil.isEmpty(attachIdSet)) {
            return;
        }

        // 查询附件文件名和地址等信息
        DynamicObjectCollection attachmentList = QueryServiceHelper.query("bd_attachment", "name,url",
                new QFilter("id", "in", attachIdSet.toArray()).toArray());
        // Files whose records are not found are simply absent from the archive; no records at all
        // means no download.
        if (EmptyUtil.isEmpty(attachmentList)) {
            return;
        }
        List<BatchDownloadRequest.File> attachments = new ArrayList<>(10);

        String url = "";
        // 批量下载
        attachmentList.forEach(attachment -> {
            BatchDownloadRequest.File requestFile = new BatchDownloadRequest.File(attachment.getString("name"),
                    attachment.getString("url"));
            attachments.add(requestFile);
        });
        // All files go into one directory named "attachment" inside a batch request keyed
        // "downloadall".
        BatchDownloadRequest.Dir downloadDir = new BatchDownloadRequest.Dir("attachment");
        BatchDownloadRequest.File[] files = attachments.toArray(new BatchDownloadRequest.File[attachments.size()]);
        downloadDir.setFiles(files);
        BatchDownloadRequest bdr = new BatchDownloadRequest("downloadall");
        bdr.setDirs(new BatchDownloadRequest.Dir[]{downloadDir});

        FileService fs = FileServiceFactory.getAttachmentFileService();
        OutputStream out = null;
        FileInputStream input = null;
        File file = null;
        try {
            // The files are zipped into a temp file, which is then put in the temp file cache for
            // a download url; the temp file is deleted afterwards.
            file = File.createTempFile("attachment", ".zip");
            out = new FileOutputStream(file);

            input = new FileInputStream(file);
            String userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) " +
                    "Chrome/96.0.4664.93 Safari/537.36";
            // The file service writes the archive into the temp file; the input stream opened on
            // the same file is then handed to the temp file cache, which returns the url.
            fs.batchDownload(bdr, out, userAgent);
            // 将压缩包保存为临时文件并获取下载地址
            TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            url = cache.saveAsUrl(file.getName(), input, 120);
        } catch (Exception e) {
            LOGGER.error("AttachTypePanelEdit downloadAllAttachments error.", e);
        } finally {
            // Both streams are closed quietly and the temp file deleted whether or not saving
            // succeeded.
            close(out);
            close(input);
            if (file != null) {
                file.delete();
            }
        }
        if (EmptyUtil.isNoEmpty(url)) {
            view.download(url);
        }
    }

    /**
     * 关闭流，忽略异常
     */
    private void close(Closeable closeable) {
        if (closeable != null) {
            try {
                // Close errors are swallowed so cleanup in finally blocks cannot throw.
                closeable.close();
            } catch (Exception e) {}
        }
    }

    private boolean isFromAuditFlow() {
        FormShowParameter parentFormShowParameter = this.getParentViewNoPlugin().getFormShowParameter();
        Map<String, Object> customParams = parentFormShowParameter.getCustomParams();
        // The approval flow is detected from the parent's SCENE custom parameter, compared
        // case-insensitively with "AUDITFLOW"; a missing parameter counts as not in the flow.
        return StringUtils.equalsIgnoreCase((String) customParams.getOrDefault("SCENE", ""), "AUDITFLOW");
    }
}
