/*
 * Finds which attachment-type setting applies to a bill and builds attachment info maps. Settings
 * are enabled fbd_attachmenttype rows for the bill's entity. Each setting may carry a JSON
 * condition, which isFilterBillNew checks against the bill through ConditionFactory. getUid makes
 * a time-plus-number id string, and getFileInfo turns a stored attachment record into a map
 * holding preview and download URLs derived from the same stored url.
 */
package kd.bos.ext.tmc.utils.helper.fbd;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.ext.tmc.utils.helper.ConditionFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;

import org.apache.commons.lang3.StringUtils;

public class AttachTypeHelper {
    private final static Log LOGGER = LogFactory.getLog(AttachTypeHelper.class);
    /**
     * Lazily created singleton. The instance holds no state of its own, so getInstance only
     * controls how it is created.
     */
    private static AttachTypeHelper INSTANCE;

    private AttachTypeHelper(){

    }

    /**
     * Synchronizing the whole method keeps concurrent first calls from creating two instances.
     */
    public static synchronized AttachTypeHelper getInstance(){
        if(null == INSTANCE){
            INSTANCE = new AttachTypeHelper();
        }
        return INSTANCE;
    }


    /**
     * Returns every enabled setting for the entity without checking conditions. Callers that need
     * matching must apply isFilterBillNew themselves.
     */
    public static List<DynamicObject> getAttachmentTypeList(String entityName){
        List<DynamicObject> settingList = QueryServiceHelper.query("fbd_attachmenttype",
                "id,savecondition_tag",
                new QFilter[]{
                        new QFilter("enable", "=", "1"),
                        new QFilter("billentity", "=", entityName)
                });
        return settingList;
    }

    /**
     * 返回与单据条件匹配的附件类型设置，仅当恰好匹配一条时返回，否则返回 null
     */
    public DynamicObject getMatchAttachment(DynamicObject bill) {
        // The entity name of the bill's runtime type selects the settings. Each setting's
        // condition is then tested against this bill.
        String billType = bill.getDataEntityType().getName();
        List<DynamicObject> settingList = QueryServiceHelper.query("fbd_attachmenttype",
                "id,savecondition_tag",
                new QFilter[]{
                        new QFilter("enable", "=", "1"),
                        new QFilter("billentity", "=", billType)
                })
                .stream().filter(t-> isFilterBillNew(t.getString("savecondition_tag"), bill))
                .collect(Collectors.toList());

        // An ambiguous result, with two or more matches, is treated the same as no match.
        if(settingList.size() == 1){
            return settingList.get(0);
        }
        return null;
    }

    /**
     * 判断单据是否满足条件，条件为空时视为满足
     */
    public static boolean isFilterBillNew(String filterStr, DynamicObject bill) {
        if (StringUtils.isBlank(filterStr)) {
            return true;
        }

        // Deserializes the stored condition, prepares the factory for the bill's entity, flattens
        // the bill into plain objects over only the fields the condition refers to, and tests
        // those objects against the condition.
        CRCondition targetCondition =  SerializationUtils.fromJsonString(filterStr, CRCondition.class);
        ConditionFactory conditionFactory = new ConditionFactory();
        conditionFactory.init(targetCondition, bill.getDataEntityType().getName());
        List<DynamicObject> bills = conditionFactory.convertToPlainObjects(bill, conditionFactory.getAllFields(targetCondition));
        return conditionFactory.isMatchConditionBills(bills);
    }

    /**
     * Builds a string such as rc-upload-<epoch millis>-<n>.
     */
    public String getUid(){
        StringBuilder uid = new StringBuilder("rc-upload-");
        uid.append(new Date().getTime());
        uid.append("-");
        SecureRandom random =null;
        int index = 1000;
        try {
            random = SecureRandom.getInstance("SHA1PRNG");
            // nextInt(10000) gives 0 to 9999, so index runs from 1 to 99991; a draw of 7 gives 1.0
            // + 70.0 = 71. If the algorithm is unavailable, index stays 1000.
            index =  (int) (1.0 +random.nextInt(10000) * 10.0);
        } catch (NoSuchAlgorithmException e) {
        }
        uid.append(index);
        return uid.toString();
    }

    /**
     * Both URLs come from the one stored url. status is always reported as success, and size is
     * read as a long.
     */
    public Map<String, Object> getFileInfo(DynamicObject attach){
        Map<String,Object> fileInfo = new HashMap<>(10);
        fileInfo.put("name", attach.getString("name"));
        String url = attach.getString("url");
        fileInfo.put("previewurl",UrlService.getAttachmentPreviewUrl(url));
        fileInfo.put("size",attach.getLong("size"));
        fileInfo.put("status","success");
        fileInfo.put("type",attach.getString("type"));
        fileInfo.put("uid",attach.getString("uid"));
        fileInfo.put("url",UrlService.getAttachmentDownloadUrl(url));
        return fileInfo;
    }

}
