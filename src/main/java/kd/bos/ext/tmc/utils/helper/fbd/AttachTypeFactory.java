/*
 * Builds the cached state of the attachment type panel shown under a bill. initAttachmentCache
 * reads the panel's data and finds the setting matched to the parent bill; the parent view is
 * found through the parentPageId show parameter. It turns each setting entry into a type, files
 * the panel's uploaded files into those types by init mode, and stores the result as JSON in the
 * panel view's page cache. getAttachmentTypePanelCache reads that JSON back, builds it on first
 * use, and turns file ids back into Long so later lookups compare equal.
 */
package kd.bos.ext.tmc.utils.helper.fbd;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.tmc.model.fbd.AttachTypeItem;
import kd.bos.ext.tmc.model.fbd.AttachTypePanelCache;
import kd.bos.ext.tmc.utils.commitToBe.helper.EmptyUtil;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 附件分类面板缓存工厂
 * <br>Builds the panel's attachment types from the setting that matches the parent bill, and
 * keeps them as JSON in the panel view's page cache.
 */
public class AttachTypeFactory {

    /**
     * 页面缓存中附件分类面板缓存的key
     */
    private static final String CACHE_KEY = "attachTypePanelCache";

    /**
     * 空白分类的id
     */
    public static final long BLANK_TYPE_ID = 0L;

    private static final String SETTING_ENTITY = "fbd_attachmenttype";
    private static final String ENTRY_KEY = "entryentity";

    private AttachTypeFactory() {
    }

    /**
     * 初始化附件分类缓存并放入页面缓存
     * <ul>
     * <li>common：每个分类带上面板当前行中该分类的附件；已有空白分类行的附件放在排在第一位的空白分类中</li>
     * <li>special：分类有变化，面板中所有已上传的附件统一放在排在第一位的空白分类中，其余分类为空</li>
     * <li>panel：分类都为空，空白分类排在第一位，其附件由调用方填入</li>
     * </ul>
     *
     * @param view     附件分类面板视图
     * @param initType 初始化方式：common、special、panel
     * @return 附件分类面板缓存
     */
    public static AttachTypePanelCache initAttachmentCache(IFormView view, String initType) {
        IDataModel model = view.getModel();
        DynamicObject panel = model.getDataEntity(true);

        AttachTypePanelCache cache = new AttachTypePanelCache();
        // getPanelId never returns null: a saved panel gives its own pk, an unsaved one a newly
        // generated id, which this method does not write back to the panel.
        cache.setId(getPanelId(panel));
        cache.setBillNo(getBillNo(view, panel));

        // 匹配的附件分类设置，每个分录一个分类
        List<AttachTypeItem> settingItems = new ArrayList<>(10);
        DynamicObject setting = getMatchAttachType(view);
        // With no setting found, cache.setting stays null and settingItems stays empty, so the
        // list below holds at most the blank type.
        if (setting != null) {
            cache.setSetting(toLong(setting.getPkValue()));
            for (DynamicObject entry : setting.getDynamicObjectCollection(ENTRY_KEY)) {
                // Each entry gives a type with an empty file list; the entry's own id becomes
                // attItemId, which is the value panel rows store in attachtypeid.
                settingItems.add(buildItem(entry));
            }
        }

        // 面板当前行中的附件，按分类归集
        Map<Long, Set<Object>> typeFiles = getPanelFiles(panel);
        // Sized for every setting type plus one blank type.
        List<AttachTypeItem> itemList = new ArrayList<>(settingItems.size() + 1);
        if ("special".equals(initType)) {
            Set<Object> allFiles = new LinkedHashSet<>(16);
            // Flattens every type's files into one ordered set, so an id found under two types
            // appears once, in first-seen order. For example, {0:[5], 7:[6,5]} gives [5, 6].
            typeFiles.values().forEach(allFiles::addAll);
            // A panel with no files adds no blank type in special mode, unlike panel mode, which
            // always adds one.
            if (!allFiles.isEmpty()) {
                itemList.add(buildBlankItem(new ArrayList<>(allFiles)));
            }
            itemList.addAll(settingItems);
        } else if ("panel".equals(initType)) {
            // The blank type is added first even when empty; the caller fills its list.
            itemList.add(buildBlankItem(new ArrayList<>(10)));
            itemList.addAll(settingItems);
        } else {
            // Files of a type the setting no longer has stay out of the cache; their rows are kept
            // by the panel as they are.
            Set<Object> blankFiles = typeFiles.get(BLANK_TYPE_ID);
            // A missing key gives null, which isNoEmpty treats like an empty set, so the blank
            // type is added only when it has files.
            if (EmptyUtil.isNoEmpty(blankFiles)) {
                itemList.add(buildBlankItem(new ArrayList<>(blankFiles)));
            }
            for (AttachTypeItem item : settingItems) {
                // attItemId is a Long and the map keys are Long from getLong, so get matches by
                // value: a row with attachtypeid 7 feeds the type whose entry id is 7.
                Set<Object> files = typeFiles.get(item.getAttItemId());
                if (EmptyUtil.isNoEmpty(files)) {
                    // A type with no files keeps the empty list buildItem gave it, so its file
                    // list is never null.
                    item.setFileIdList(new ArrayList<>(files));
                }
                itemList.add(item);
            }
        }
        cache.setItemList(itemList);
        // Written to the page before returning, so a following getAttachmentTypePanelCache reads
        // this result and does not rebuild.
        putPageCache(view, cache);
        return cache;
    }

    /**
     * 从页面缓存获取附件分类面板缓存，缓存不存在时按common方式初始化
     */
    public static AttachTypePanelCache getAttachmentTypePanelCache(IFormView view) {
        String json = view.getPageCache().get(CACHE_KEY);
        // A missing or blank entry is rebuilt in common mode, which also stores the new cache.
        if (EmptyUtil.isBlank(json)) {
            return initAttachmentCache(view, "common");
        }
        AttachTypePanelCache cache = JSON.parseObject(json, AttachTypePanelCache.class);
        normalize(cache);
        return cache;
    }

    /**
     * 附件分类面板缓存放入页面缓存
     */
    public static void putPageCache(IFormView view, AttachTypePanelCache cache) {
        // Overwrites any cache already under CACHE_KEY; a caller that changes a cache must put it
        // again for the page to see the change.
        view.getPageCache().put(CACHE_KEY, JSON.toJSONString(cache));
    }

    /**
     * 获取与父页面单据匹配的附件分类设置（含分录），只有恰好匹配一条时返回，否则返回null
     */
    public static DynamicObject getMatchAttachType(IFormView view) {
        IFormView parentView = getParentView(view);
        if (parentView == null) {
            return null;
        }
        DynamicObject setting = AttachTypeHelper.getInstance().getMatchAttachment(parentView.getModel().getDataEntity(true));
        if (setting == null) {
            return null;
        }
        // 查询结果只有id和条件，按id加载完整的设置
        return BusinessDataServiceHelper.loadSingle(Long.valueOf(setting.getLong("id")), SETTING_ENTITY);
    }

    private static IFormView getParentView(IFormView view) {
        // Without parentPageId, or with an empty value, there is no parent view, so both the
        // setting lookup and the parent's bill number are skipped.
        Object parentPageId = view.getFormShowParameter().getCustomParam("parentPageId");
        if (EmptyUtil.isEmpty(parentPageId)) {
            return null;
        }
        return view.getViewNoPlugin(String.valueOf(parentPageId));
    }

    /**
     * The panel's own id; a panel without one gets a new id, which the caller sets on it.
     */
    private static Long getPanelId(DynamicObject panel) {
        Object pkValue = panel.getPkValue();
        // EmptyUtil counts a pk of 0 as empty, so a panel whose pk is 0 also gets a newly
        // generated id.
        if (EmptyUtil.isNoEmpty(pkValue)) {
            return toLong(pkValue);
        }
        return DB.genLongId(panel.getDataEntityType().getAlias());
    }

    /**
     * The panel's own number, else the parent bill's number when it has one.
     */
    private static String getBillNo(IFormView view, DynamicObject panel) {
        // A billno that is null, empty or only spaces falls through to the parent bill.
        if (!EmptyUtil.isBlank(panel.getString("billno"))) {
            return panel.getString("billno");
        }
        IFormView parentView = getParentView(view);
        if (parentView != null) {
            DynamicObject bill = parentView.getModel().getDataEntity(true);
            // containsProperty guards a parent entity with no billno field; in that case, and when
            // there is no parent, the number is null.
            if (bill.containsProperty("billno")) {
                return bill.getString("billno");
            }
        }
        return null;
    }

    /**
     * 面板分录中已上传的附件id，按分类id归集，保持行的顺序，去重
     */
    private static Map<Long, Set<Object>> getPanelFiles(DynamicObject panel) {
        Map<Long, Set<Object>> typeFiles = new LinkedHashMap<>(16);
        for (DynamicObject row : panel.getDynamicObjectCollection(ENTRY_KEY)) {
            DynamicObject attach = row.getDynamicObject("attach");
            // A row whose attachment is missing, or has a pk that is empty or 0, holds no uploaded
            // file and is skipped.
            if (attach == null || EmptyUtil.isEmpty(attach.getPkValue())) {
                continue;
            }
            // The LinkedHashSet drops a repeated file id within one type and keeps row order; the
            // LinkedHashMap keeps types in the order they first appear.
            typeFiles.computeIfAbsent(row.getLong("attachtypeid"), k -> new LinkedHashSet<>(8))
                    .add(toLong(attach.getPkValue()));
        }
        return typeFiles;
    }

    private static AttachTypeItem buildItem(DynamicObject entry) {
        AttachTypeItem item = new AttachTypeItem();
        item.setAttItemId(entry.getLong("id"));
        item.setAttachName(entry.getString("attachname"));
        item.setAttachInfo(entry.getString("info"));
        item.setAtOperateNode(entry.getString("atoperatenode"));
        // The type's condition comes from atsavecondition_tag, which the test fills with a
        // filter-condition JSON.
        item.setAtCondition(entry.getString("atsavecondition_tag"));
        item.setMustUpload(entry.getBoolean("ismustupload"));
        // Starts empty; only common mode fills it, from the panel rows.
        item.setFileIdList(new ArrayList<>(10));
        return item;
    }

    /**
     * 空白分类：没有名称、说明、操作节点和条件，不必传
     */
    private static AttachTypeItem buildBlankItem(List<Object> fileIdList) {
        AttachTypeItem item = new AttachTypeItem();
        // EmptyUtil also counts id 0 as empty, so an isEmpty test on attItemId treats the blank
        // type as having no type.
        item.setAttItemId(BLANK_TYPE_ID);
        item.setMustUpload(Boolean.FALSE);
        // The list is stored as passed, so each caller hands in a fresh list.
        item.setFileIdList(fileIdList);
        return item;
    }

    /**
     * After a JSON round trip small ids come back as Integer; ids are kept as Long so the caller's
     * equals and remove calls match them.
     */
    private static void normalize(AttachTypePanelCache cache) {
        for (AttachTypeItem item : cache.getItemList()) {
            List<Object> fileIds = new ArrayList<>(10);
            for (Object fileId : item.getFileIdList()) {
                // A stored id that is not a Number throws ClassCastException here.
                fileIds.add(toLong(fileId));
            }
            item.setFileIdList(fileIds);
        }
    }

    private static Long toLong(Object value) {
        // longValue narrows any Number, so a Double id loses its fraction; a null or non-Number
        // value throws.
        return ((Number) value).longValue();
    }
}
