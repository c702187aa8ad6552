/*
 * Checks a bill against enabled fbd_pandamenu records during an operation, and can block the
 * operation or write match data onto the bill. onPreparePropertys adds the fields named in each
 * menu's scheme conditions to the loaded field keys, so the validator registered in
 * onAddValidators can read them. For each bill, the validator loads the menus visible to the
 * bill's main organization and keeps only the scheme entries for this bill type. match then turns
 * each scheme that passes the operation and condition filters into a PandaCheckResult, scored by
 * match way and menu field. The results are sorted; only the first is written back and, when it
 * carries control, reported as an error.
 */
package kd.bos.ext.tmc.bizrule.fbd.pandalist;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.ext.tmc.utils.commitToBe.helper.EmptyUtil;
import kd.bos.ext.tmc.utils.helper.ConditionFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;

import org.apache.commons.lang3.StringUtils;

public class PandaListCtrlAction extends AbstractOpBizRuleAction {
    private static final Log logger = LogFactory.getLog(PandaListCtrlAction.class);
    /**
     * Entity key of the list records; every query and cache load here reads this entity.
     */
    private static final String PANDA_MENU = "fbd_pandamenu";
    /**
     * Separator of dotted field paths, where a reference field is followed by one of its own
     * properties.
     */
    private static final String DOT = ".";

    /**
     * Bonus added for containment matches, so they score 3 to 5, while exact matches score 0 to 2
     * from getMenuScore alone.
     */
    private static final int MATCH_FIELD_NUM = 3;

    /**
     * Reads only enabled menus that have a scheme entry for this bill type. Each serialized
     * condition is parsed and its filter-row field names are appended to the field keys, so the
     * bill is loaded with every field the conditions test. A null filter-row list adds nothing.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fields = e.getFieldKeys();
        QFilter filter = new QFilter("enable", "=", "1");
        filter.and("schemeentry.bizbill", "=", billEntityType.getName());
        DynamicObjectCollection pandaList = QueryServiceHelper.query(PANDA_MENU, "id,name,schemeentry.billconditionval_tag",
                filter.toArray());
        for (DynamicObject panda : pandaList) {
            String filterStr = panda.getString("schemeentry.billconditionval_tag");
            if (EmptyUtil.isNoEmpty(filterStr)) {
                CRCondition targetCondition = SerializationUtils.fromJsonString(filterStr, CRCondition.class);
                Set<String> conditionFields = Optional.ofNullable(targetCondition.getFilterCondition().getFilterRow())
                        .orElseGet(Collections::emptyList)
                        .stream()
                        .map(SimpleFilterRow::getFieldName)
                        .collect(Collectors.toSet());
                fields.addAll(conditionFields);
            }
        }
    }

    /**
     * The whole pass over the bills runs inside a transaction opened with TX.requiresNew, which
     * also encloses the saves made by doWriteBack.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator(){
            @Override
            public void validate() {
                String operateKey = getOperateKey();
                try (TXHandle tx = TX.requiresNew("fbd_fbd_pandamenu")) {
                    for (ExtendedDataEntity dataEntity : dataEntities) {
                        // Results are collected per bill, so each bill is judged only on its own
                        // matches.
                        List<PandaCheckResult> results = new ArrayList<>(16);
                        DynamicObject bill = dataEntity.getDataEntity();
                        logger.info("单据【{}】开始匹配", bill.get("billno"));
                        // cache starts as the submitted bill. A stored copy is read only when the
                        // bill has a non-empty primary key, and a cache miss falls back to the
                        // submitted bill, so cache is never null here.
                        DynamicObject cache = bill;
                        if (Objects.nonNull(bill.getPkValue()) && EmptyUtil.isNoEmpty(bill.getPkValue())) {
                            cache = BusinessDataServiceHelper.loadSingleFromCache(bill.getPkValue(),
                                    billEntityType);
                            cache = Objects.isNull(cache) ? bill : cache;
                        }
                        // Menus are narrowed by the main organization of the stored copy;
                        // getBillMainOrgId gives 0 when none can be read.
                        Collection<DynamicObject> pandaList = loadPandaMenuByEntity(billEntityType.getName(), getBillMainOrgId(cache));
                        if (!CollectionUtils.isEmpty(pandaList)) {

                            List<Object> pandaIds = pandaList.stream().map(t -> t.get("id"))
                                    .collect(Collectors.toList());
                            // schemaMap is keyed by menu number, not id, which is why the lookup
                            // below passes the menu's number.
                            Map<String, List<DynamicObject>> schemaMap = loadPandaSchemaByEntity(billEntityType.getName(), pandaIds);

                            for (DynamicObject panda : pandaList) {
                                match(operateKey, bill, cache, panda, schemaMap.get(panda.getString("number")), results);
                            }
                            // The ordering comes from PandaCheckResult itself. Only the first
                            // result is written back and checked for control; the rest are
                            // dropped.
                            if (CollectionUtils.isNotEmpty(results)) {
                                Collections.sort(results);
                                PandaCheckResult result = results.get(0);
                                logger.info("单据【{}】匹配名单【{}】执行方案【{}】", bill.get("billno"), result.getPandaNumber(), result.getSchemaName());
                                doWriteBack(bill, result);
                                // getControl can be null, for example on a black-list result that
                                // did not match, so null counts as not controlled.
                                if (result.getControl() != null && result.getControl()) {
                                    this.addErrorMessage(dataEntity, ResManager.loadKDString("该操作已经被黑白名单管控，黑白名单编码：%s。", "PandaListCtrlAction_1", "bos-ext-tmc", result.getPandaNumber()));
                                }
                            }
                        }
                    }
                }

            }
        });
    }

    /**
     * Returns the primary key of the bill's main-organization reference. It returns 0 when the
     * entity type declares no main org, the bill lacks that property, or the reference is empty.
     * The key is cast to Long, so a key of another type throws ClassCastException.
     */
    private Long getBillMainOrgId(DynamicObject bill) {
        String mainOrg = billEntityType.getMainOrg();
        if (StringUtils.isBlank(mainOrg) || Objects.isNull(bill.getDataEntityType()) || Objects.isNull(bill.getDataEntityType().getProperties())) {
            return 0L;
        } else {
            if (bill.getDataEntityType().getProperties().containsKey(mainOrg) && Objects.nonNull(bill.getDynamicObject(mainOrg))) {
                return (Long)bill.getDynamicObject(mainOrg).getPkValue();
            }

            return 0L;
        }
    }

    /**
     * Loads enabled menus with a scheme entry for the bill type. When the platform returns a
     * base-data filter for the organization, that filter narrows the result as well. Only header
     * and menu-entry fields are selected; scheme entries come from loadPandaSchemaByEntity.
     */
    private Collection<DynamicObject> loadPandaMenuByEntity(String entityType, Long orgId) {
        logger.info("加载单据类型【{}】，创建组织【{}】", entityType, orgId);
        QFilter filter = new QFilter("enable", "=", "1");
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(PANDA_MENU, orgId);
        if (Objects.nonNull(baseDataFilter)) {
            filter.and(baseDataFilter);
        }

        filter.and("schemeentry.bizbill", "=", entityType);
        String selectProp = "id,number,menuprop,biztype,createorg,menuentry,menuentry.menuno,menuname,menucusname";
        Map<Object, DynamicObject> pandaMenus = BusinessDataServiceHelper.loadFromCache(PANDA_MENU, selectProp, filter.toArray());
        if (Objects.isNull(pandaMenus)) {
            return Collections.emptyList();
        } else {
            return pandaMenus.values();
        }
    }

    /**
     * Reloads the same menus with their scheme entries and maps each menu number to the entries
     * whose bizbill number equals entityType. A menu with no such entry maps to an empty list.
     * Collectors.toMap throws IllegalStateException when two loaded menus share a number.
     */
    private Map<String, List<DynamicObject>> loadPandaSchemaByEntity(String entityType, List<Object> pandaIds) {
        QFilter filter = new QFilter("id", "in", pandaIds);
        String selectProp = "number,schemeentry,schemename,bizbill,billcheck,billmatchidfield,billmatchfield,matchway," +
                "menumatchfield,billconditionval_tag,scheme,billnotifyfield,matchtip";
        Map<Object, DynamicObject> pandaMenus = BusinessDataServiceHelper.loadFromCache(PANDA_MENU, selectProp, filter.toArray());
        if (Objects.isNull(pandaMenus)) {
            return Collections.emptyMap();
        } else {
            return pandaMenus.values()
                    .stream()
                    .collect(Collectors.toMap(t -> t.getString("number"),
                            t -> t.getDynamicObjectCollection("schemeentry")
                                    .stream()
                                    .filter(w -> entityType.equals(w.getString("bizbill.number")))
                                    .collect(Collectors.toList())));
        }
    }

    /**
     * Evaluates each scheme of one menu against the bill and appends one result per scheme that
     * survives both filters; filtered schemes add nothing. isWhiteList and orgMatch are computed
     * once per menu and shared by all of its results.
     */
    private void match(String operateKey, DynamicObject bill, DynamicObject cache, DynamicObject pandaList,
                       List<DynamicObject> schemeList, List<PandaCheckResult> results) {

        // Any menuprop other than W is treated as a black list.
        Boolean isWhiteList = pandaList.getString("menuprop").equals("W");
        DynamicObjectCollection menuList = pandaList.getDynamicObjectCollection("menuentry");
        Integer orgMatch = getOrgMatch(cache, pandaList);
        String billno = bill.getString("billno");
        String pandaNo = pandaList.getString("number");
        // billcheck holds operation keys wrapped in commas, such as ",save,submit,". Wrapping
        // operateKey as ",submit," keeps "submit" from matching inside a key like "unsubmit".
        String opCheck = "," + operateKey + ",";
        for (DynamicObject schema : schemeList) {
            String schemaName = schema.getString("schemename");
            String billcheck = schema.getString("billcheck");
            // 操作过滤
            if (!billcheck.contains(opCheck)) {
                logger.info("单据【{}】匹配名单【{}】方案【{}】操作过滤", billno, pandaNo, schemaName);
                continue;
            }
            // The condition check can read fields from both the submitted bill and the stored
            // copy.
            if(!this.isFilterBill(schema.getString("billconditionval_tag"), bill, cache)) {
                logger.info("单据【{}】匹配名单【{}】方案【{}】条件过滤", billno, pandaNo, schemaName);
                continue;
            }
            PandaCheckResult result = new PandaCheckResult(isWhiteList, orgMatch);
            String fieldKey = schema.getString("billmatchfield");
            // The value is read from the submitted bill when its top-level property exists there,
            // otherwise from the stored copy. Multi-select references come back joined by
            // semicolons.
            String billField = getBillDynamicSafeString(getBillDynamicObject(bill, cache, fieldKey), fieldKey);
            processCheckResult(result, billField, schema, menuList);
            result.setPandaNumber(pandaList.getString("number"));
            result.setSchemaName(schemaName);
            result.setBillMatchIdField(schema.getString("billmatchidfield"));
            result.setBillNotifyField(schema.getString("billnotifyfield"));
            result.setMatchTip(schema.getString("matchtip"));
            logger.info("单据【{}】匹配名单【{}】方案【{}】匹配【{}】", billno, pandaNo, schemaName, result.getMatch());
            results.add(result);
        }
    }

    // 字段的顶层属性在单据上时取单据，否则取缓存中的单据
    private DynamicObject getBillDynamicObject(DynamicObject bill, DynamicObject cache, String key) {
        // Only the first path segment decides the source; for "org.number" the bill is used when
        // it has an "org" property. A key starting with a dot keeps its full text, because idx
        // must be above 0 to cut it.
        int idx = key.indexOf(DOT);
        key = idx > 0 ? key.substring(0, idx) : key;
        return bill.getDataEntityType().getProperties().containsKey(key) ? bill : cache;
    }

    /**
     * A white list matches when the bill value is found, and it controls when the scheme is R and
     * nothing matched. A black list controls when the scheme is Y and something matched. For a
     * black list with no match, matchType becomes -1, and match and control keep whatever the
     * constructor set.
     */
    private void processCheckResult(PandaCheckResult result, String billField, DynamicObject schema, List<DynamicObject> menuList) {
        String controlScheme = schema.getString("scheme");
        if (result.getWhiteList()) {
            setWhiteMatchScore(billField, schema, menuList, result);
            Boolean match = result.getMatch();
            boolean isControl = "R".equals(controlScheme) && !match;
            result.setControl(isControl);
        } else {
            int matchScore = getBlackMatchScore(billField, schema, menuList);
            result.setMatchType(matchScore);
            if (matchScore >= 0) {
                result.setMatch(Boolean.TRUE);
                result.setControl("Y".equals(controlScheme));
            }
        }

    }

    //计算分数的总数
    private void setWhiteMatchScore(String billField, DynamicObject schema, List<DynamicObject> menuList, PandaCheckResult result){
        String matchWay = schema.getString("matchway");
        String menuField = schema.getString("menumatchfield");
        // The exact way E adds 0 and any other way adds MATCH_FIELD_NUM. For example, way M on
        // menuname scores 3 + 1 = 4 when matched; a miss resets matchType to -1.
        int wayScore = ("E".equals(matchWay) ? 0 : MATCH_FIELD_NUM);
        int menuScore = getMenuScore(menuField);
        boolean isMatch;
        if(StringUtils.isBlank(billField)){
            isMatch = false;
        }else{
            // Each menu entry contributes its value of the scheme's field, and blank values are
            // dropped. menucusname values are split on ASCII or full-width semicolons, so "A；B"
            // yields A and B.
            List<String> menuValList = menuList.stream()
                    .map(t -> t.getString(menuField))
                    .filter(StringUtils::isNotBlank)
                    .flatMap(t -> {
                        if ("menucusname".equals(menuField)) {
                            return Arrays.stream(StringUtils.split(t.replaceAll("；", ";"), ";"));
                        }
                        return Stream.of(t);
                    })
                    .collect(Collectors.toList());
            // The exact way needs the bill value to equal one menu value. Any other way needs the
            // bill value to contain one, so "North Branch" matches a menu value "North".
            isMatch = "E".equals(matchWay)
                    ? menuValList.contains(billField) : menuValList.stream().anyMatch(billField::contains);
        }
        result.setMatchType(wayScore + menuScore);
        result.setMatch(isMatch);
        if(!isMatch){
            result.setMatchType(-1);
        }
    }

    // 返回匹配分数，未匹配返回-1
    private int getBlackMatchScore(String billField, DynamicObject schema, List<DynamicObject> menuList) {
        if (StringUtils.isBlank(billField)) {
            return -1;
        }
        String matchWay = schema.getString("matchway");
        String menuField = schema.getString("menumatchfield");
        int menuScore = getMenuScore(menuField);
        List<String> menuValList = menuList.stream()
                .map(t -> t.getString(menuField))
                .filter(StringUtils::isNotBlank)
                .flatMap(t -> {
                    if ("menucusname".equals(menuField)) {
                        return Arrays.stream(StringUtils.split(t.replaceAll("；", ";"), ";"));
                    }
                    return Stream.of(t);
                })
                .collect(Collectors.toList());

            // Unlike the white-list scorer, this one recognises only E and M; any other way falls
            // through to -1.
            if ("E".equals(matchWay)) {
                if (menuValList.contains(billField)) {
                    return menuScore;
                }
            } else if ("M".equals(matchWay)) {
                // Returns on the first menu value the bill value contains, so M scores run from 3
                // to 5.
                for (String menuVal : menuValList) {
                    if (billField.contains(menuVal)) {
                        return MATCH_FIELD_NUM + menuScore;
                    }
                }
            }
        return -1;
    }

    /**
     * Ranks the menu field: menuno 0, menuname 1, and anything else, such as menucusname, 2. A
     * null field name makes the switch throw NullPointerException.
     */
    private int getMenuScore(String menuVal) {
        int menuScore;
        switch (menuVal) {
            case "menuno":
                menuScore = 0;
                break;
            case "menuname":
                menuScore = 1;
                break;
            default:
                menuScore = 2;
        }
        return menuScore;
    }

    /**
     * Returns 0 when the menu's creating organization has the same number as the bill's main
     * organization, otherwise 1. It also returns 1 when the type has no main org or the value
     * could not be read. Callers pass the stored copy here.
     */
    private Integer getOrgMatch(DynamicObject bill, DynamicObject pandaList) {
        String createOrg = pandaList.getDynamicObject("createorg").getString("number");
        String mainOrg = billEntityType.getMainOrg();
        if (StringUtils.isNotBlank(mainOrg)) {
            Object orgVal = getBillDynamicValSafe(bill, mainOrg);
            if (Objects.nonNull(orgVal)) {
                DynamicObject org = (DynamicObject) orgVal;
                String billOrg = org.getString("number");
                return createOrg.equals(billOrg) ? 0 : 1;
            }
        }
        return 1;
    }

    /**
     * A key the object cannot supply is logged and gives null, so the validator does not fail on
     * it.
     */
    private Object getBillDynamicValSafe(DynamicObject object, String key) {
        try {
            return object.get(key);
        } catch (Exception e) {
            logger.info("单据【{}】获取值【{}】失败", object.get("billno"), key);
            return null;
        }
    }

    // 多选基础资料字段的值以分号拼接返回
    private String getBillDynamicSafeString(DynamicObject object, String key) {
        try {
            // For a dotted key whose first segment is a multi-select reference, each row's
            // fbasedataid object is read recursively with the rest of the path. For example,
            // "tags.name" with rows named A and B gives "A;B". Rows without an fbasedataid object
            // are skipped.
            if(key.contains(DOT)){
                int idx = key.indexOf(DOT);
                String field = key.substring(0, idx);
                Object fieldValue = object.get(field);
                if(fieldValue instanceof MulBasedataDynamicObjectCollection){
                    MulBasedataDynamicObjectCollection mulBase = (MulBasedataDynamicObjectCollection)fieldValue;
                    List<String> multiList = new ArrayList<>(mulBase.size());
                    for (int i = 0; i < mulBase.size(); i++) {
                        DynamicObject basedataObj = (DynamicObject) mulBase.get(i).get("fbasedataid");
                        if(basedataObj instanceof DynamicObject){
                            multiList.add(getBillDynamicSafeString(
                                    basedataObj, key.substring(idx + 1)));
                        }
                    }
                    return StringUtils.join(multiList, ";");
                }
            }
            // Any other key, dotted or not, goes straight to getString. An exception is logged and
            // gives null, which both scorers treat as no match.
            return object.getString(key);
        } catch (Exception e) {
            logger.info("单据【{}】获取值【{}】失败", object.get("billno"), key);
            return null;
        }
    }

    /**
     * A blank condition passes every bill. Otherwise the condition is set up by ConditionFactory
     * for this bill type and tested against a flat copy that holds only the condition's fields.
     */
    private boolean isFilterBill(String filterStr, DynamicObject bill, DynamicObject cache) {
        if (StringUtils.isBlank(filterStr)) {
            return true;
        }
        CRCondition targetCondition = SerializationUtils.fromJsonString(filterStr, CRCondition.class);
        ConditionFactory conditionFactory = new ConditionFactory();
        conditionFactory.init(targetCondition, billEntityType.getName());
        DynamicObject obj = convertToPlainObject(bill, cache, getAllFields(targetCondition));
        return conditionFactory.isMatchCondition(obj);
    }

    /**
     * 条件中的字段
     */
    private List<String> getAllFields(CRCondition targetCondition) {
        Set<String> fields = Optional.ofNullable(targetCondition.getFilterCondition().getFilterRow())
                .orElseGet(Collections::emptyList)
                .stream()
                .map(SimpleFilterRow::getFieldName)
                .collect(Collectors.toSet());
        // "id" is always added, so the flat object carries the bill key even when the condition
        // names no fields or has a null row list.
        fields.add("id");
        return new ArrayList<>(fields);
    }

    /**
     * Builds a throwaway object whose property names are the full field paths, so "org.number"
     * becomes one simple property. The condition can then read dotted fields without walking
     * nested references.
     */
    private DynamicObject convertToPlainObject(DynamicObject bill, DynamicObject cache, List<String> fields) {
        DynamicObjectType dt = new DynamicObjectType("PlainObject");
        DynamicObject obj = new DynamicObject(dt, true);
        obj.beginInit();
        // 在构建属性之前，要判断字段的取值方式
        for(String field : fields){
            DynamicObject object = this.getBillDynamicObject(bill, cache, field);
            Class<?> propertyType = getPropertyType(field, object);
            // Fields whose path runs into an empty reference are left out, so the condition sees
            // them as absent.
            if (propertyType == null) {
                continue;
            }
            DynamicSimpleProperty property = new DynamicSimpleProperty(field, propertyType, null);
            dt.registerSimpleProperty(property);
            Object val;
            // Localized text is stored as the plain string returned by getString rather than as
            // the locale object.
            if (ILocaleString.class.equals(property.getPropertyType())) {
                val = object.getString(field);
            } else {
                val = object.get(field);
            }
            property.setValueFast(obj, val);
        }
        obj.endInit();
        return obj;
    }

    /**
     * Walks the dotted path one segment at a time. A missing property throws here; an empty
     * reference on the path gives null, and the field is left out of the flat object.
     */
    private Class<?> getPropertyType(String field, DynamicObject bill) {
        if (bill == null) {
            return null;
        }
        int idx = field.indexOf(DOT);
        if(idx < 0){
            return  bill.getDataEntityType().getProperties().get(field).getPropertyType();
        } else {
            return getPropertyType(field.substring(idx + 1),
                    bill.getDynamicObject(field.substring(0, idx)));
        }

    }

    /**
     * The in-memory bill is updated first, so the running operation carries the result. If its key
     * already exists in the database, a freshly loaded copy gets the same values and is saved. For
     * a bill not yet stored, or on any failure while checking, loading or saving, the method only
     * logs.
     */
    private void doWriteBack(DynamicObject bill, PandaCheckResult result) {
        String entityType = billEntityType.getName();
        setWriteBackProp(bill, result);
        if (Objects.nonNull(bill.getPkValue()) && EmptyUtil.isNoEmpty(bill.getPkValue())) {
            Object pkVal = bill.getPkValue();
            try {
                boolean exists = QueryServiceHelper.exists(entityType, pkVal);
                if (exists) {
                    DynamicObject object = BusinessDataServiceHelper.loadSingle(pkVal, entityType);
                    if (Objects.nonNull(object)) {
                        setWriteBackProp(object, result);
                        SaveServiceHelper.save(new DynamicObject[]{object});
                    }
                }
            } catch (Exception e) {
                logger.info("单据【{}】还没有持久化成功，失败原因【{}】", pkVal, e.getMessage());
                return;
            }
        }
    }

    /**
     * Writes only when a match-id field is named, or when both a notify field and a tip are named.
     * The match flag goes into the match-id field as a boolean, with null counting as false. The
     * notify field gets the tip on a match and is cleared to null otherwise. Fields the object
     * lacks are skipped.
     */
    private void setWriteBackProp(DynamicObject bill, PandaCheckResult result) {
        if (StringUtils.isNotBlank(result.getBillMatchIdField()) ||
                StringUtils.isNoneBlank(result.getBillNotifyField(), result.getMatchTip())) {
            boolean isMatch = result.getMatch() == null ? Boolean.FALSE : result.getMatch();
            if (StringUtils.isNotBlank(result.getBillMatchIdField()) &&
                    bill.containsProperty(result.getBillMatchIdField())) {
                bill.set(result.getBillMatchIdField(), isMatch);
            }
            if (StringUtils.isNoneBlank(result.getBillNotifyField(), result.getMatchTip()) &&
                    bill.containsProperty(result.getBillNotifyField())) {
                String matchTip = isMatch ? result.getMatchTip() : null;
                bill.set(result.getBillNotifyField(), matchTip);
            }
        }
    }
}
