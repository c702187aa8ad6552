/*
 * Builds the confirmation screen for suspected duplicates of a set of selected bills.
 * afterCreateNewData reads the billentity, billid and supectbillids parameters and embeds a list
 * of the selected bills in a side panel. It then loads the matching fcs_suspectbill rows, groups
 * the suspected bill ids by selected bill and then by entity, and stores that grouping in the page
 * cache before rendering. showSuspectDataForm reads the cached grouping, merges it over the chosen
 * ids and opens one list tab per entity, first closing the tabs it recorded on its previous call.
 * In a nested instance, propertyChanged re-runs that rendering when selectdataid_tag changes and
 * pushes the value up to the parent view.
 */
package kd.bos.ext.tmc.plugin;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.tmc.utils.commitToBe.helper.EmptyUtil;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class SuspectConfirmPlugin extends AbstractListPlugin {
    private static final String SUSPECT_TABAP             = "suspect_tabap";
    private static final String CURRENTDATA_FLEXPANELAP   = "currentdata_flexpanelap";
    private static final String FCS_INCONTAINER_LIST      = "fcs_incontainer_list";
    /**
     * The aliases let each row be read by the short names suspectbillentity and suspectbillid in
     * the grouping code below.
     */
    private static final String SELECTFIELDS              = "id,billid,suspectentry.suspectbillentity suspectbillentity,suspectentry.suspectbillid suspectbillid,suspectset.number,destdescribe";
    private static final String SUSPECTRESULTDATA         = "suspectResultData";
    private static final String SUSPECTDATA               = "suspectData";
    private static final String ISFROMBILL                = "isfrombill";

    @Override
    public void afterCreateNewData(EventObject e) {
        String billentity = (String) this.getView().getFormShowParameter().getCustomParam("billentity");
        JSONArray billIds = (JSONArray) this.getView().getFormShowParameter().getCustomParam("billid");
        String isFromBill = (String) this.getView().getFormShowParameter().getCustomParam(ISFROMBILL);
        // Both billentity and billid are required; if either is missing the form stays empty and
        // nothing is cached.
        if(!EmptyUtil.isNoEmpty(billentity) || billIds == null){
            return ;
        }

        //1 查询当前参考数据
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId(billentity);
        listShowParameter.setFormId(FCS_INCONTAINER_LIST);
        listShowParameter.setMultiSelect(true);
        listShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        listShowParameter.getOpenStyle().setTargetKey(CURRENTDATA_FLEXPANELAP);
        listShowParameter.getListFilterParameter().setFilter(new QFilter("id","in",billIds));
        listShowParameter.addCustPlugin("kd.bos.ext.tmc.plugin.IncontainerListPlugin");
        listShowParameter.getCustomParams().put("flexType","currentdata");
        listShowParameter.getCustomParams().put(ISFROMBILL, isFromBill);
        // Prefixing the generated page id with the entity and "_currentdata_" keeps this embedded
        // list apart from the per-entity tabs, which showSuspectDataForm prefixes with
        // "_susdata_".
        listShowParameter.setPageId(billentity + "_currentdata_" + listShowParameter.getPageId());
        this.getView().showForm(listShowParameter);

        // Expected as comma-separated fcs_suspectbill ids, e.g. "101,102" becomes the Long list
        // [101, 102] for the id filter below.
        String supectBillIds = (String) this.getView().getFormShowParameter().getCustomParam("supectbillids");

        //2 查询疑似重复数据
        DynamicObjectCollection suspectBills = QueryServiceHelper.query("fcs_suspectbill",
                SELECTFIELDS,
                new QFilter[]{new QFilter("id","in", Arrays.stream(supectBillIds.split(",")).map(Long::valueOf).collect(Collectors.toList()))});

        //对疑似重复数据整理成内存对象
        Set<Long> billIdSet = billIds.stream().mapToLong(s -> Long.parseLong(s.toString())).boxed().collect(Collectors.toSet());

        // Only the instance opened from a bill seeds selectdataid_tag with all selected ids; this
        // setValue reaches propertyChanged, which returns early for this instance.
        if("true".equals(isFromBill)){
            this.getModel().setValue("selectdataid_tag", billIdSet.stream().map(Object::toString).collect(Collectors.joining(",")));
        }

        //查询选中单据的疑似重复数据并加上他本身的
        Map<Long, Set<Long>> billIdFoundSuspectBillIdMap = suspectBills.stream().collect(Collectors.groupingBy(s -> s.getLong("billid"),Collectors.mapping(s-> s.getLong("suspectbillid"), Collectors.toSet())));
        // Each group is extended with its own key, e.g. rows 1→5 and 1→6 give {1:{5,6,1}}, so a
        // group can later be matched by membership of any of its ids.
        for(Map.Entry<Long,Set<Long>> entry:billIdFoundSuspectBillIdMap.entrySet())
            billIdFoundSuspectBillIdMap.get(entry.getKey()).add(entry.getKey());

        // Every selected id must appear as a billid of some loaded row; if even one selected bill
        // has no suspect rows, nothing is cached and no tabs are shown.
        if(!billIdFoundSuspectBillIdMap.keySet().containsAll(billIdSet)){
            //已经选中的数据存在无疑似重复数据，直接返回
            return;
        }
        //拼单据id字段与其单据类型标识的映射
        Map<Long,String> billIdFoundEntityNumber = new HashMap<>(suspectBills.size());
        // Ids seen as billid get the current entity and ids seen as suspectbillid get the row's
        // suspectbillentity; when an id appears in both roles, the later put wins.
        for(DynamicObject row :suspectBills) {
            billIdFoundEntityNumber.put(row.getLong("billid"), billentity);
            billIdFoundEntityNumber.put(row.getLong("suspectbillid"), row.getString("suspectbillentity"));
        }

        // Only rows of selected bills are kept, keyed by billid and then by suspect entity, e.g.
        // rows (1,A,5) and (1,B,6) give {1:{A:{5},B:{6}}}; this map is what gets cached and merged
        // for the tabs.
        Map<Long,Map<String,Set<Long>>> resultMap = suspectBills.stream().filter(s->billIdSet.contains(s.getLong("billid"))).
                collect(Collectors.groupingBy(s -> s.getLong("billid"), Collectors.groupingBy(s -> s.getString("suspectbillentity"),
                        Collectors.mapping(s -> s.getLong("suspectbillid"), Collectors.toSet()))));
        //疑似重复的全部ID的数据，包括选中的数据
        Map<Long, Set<Long>> allSuspectIdsOfBill = new HashMap<>(billIdFoundSuspectBillIdMap);
        // allSuspectIdsOfBill shares its sets with billIdFoundSuspectBillIdMap, so every addAll
        // also grows those sets and can change later contains checks.
        // allSuspectIdsOfBill.get(billId) is never null here because of the containsAll guard above.
        for(Long billId :billIdSet){
            for(Map.Entry<Long, Set<Long>> entry:billIdFoundSuspectBillIdMap.entrySet()){
                // Every group that contains the selected id is merged into that id's set. Example:
                // rows 1→5 and 9→1 give groups {1:{5,1}} and {9:{1,9}}; both contain 1, so the set
                // for 1 becomes {1,5,9}, and 9 is then filed under the current entity because it
                // was seen as a billid.
                if(entry.getValue().contains(billId))
                    allSuspectIdsOfBill.get(billId).addAll(entry.getValue());
            }
            //选中数据billId的单据实体类型及ID集
            Map<String, Set<Long>> suspectDatas = resultMap.get(billId);
            //选中数据疑似重复的全部单据ID集
            Set<Long> suspectIds = allSuspectIdsOfBill.get(billId);
            for(Long id :suspectIds){
                // The selected bill is in its own set and is skipped so it is not listed as its
                // own duplicate.
                if(billId.equals(id))
                    continue;
                //按疑似重复的单据分类，查询该疑似重复数据单据的类型标识
                String entityNumber = billIdFoundEntityNumber.get(id);
                // suspectDatas is the map held inside resultMap, so entities and ids added here
                // through merged groups are part of what gets serialized below.
                if(!suspectDatas.containsKey(entityNumber))
                    suspectDatas.put(entityNumber,new HashSet<>(16));
                suspectDatas.get(entityNumber).add(id);
            }
        }

        //保存疑似重复单据id
        Set<Object> suspectBillIds = suspectBills.stream().map(s -> s.getLong("id")).collect(Collectors.toSet());
        //保存疑似重复查询的单据id
        this.getView().getPageCache().put(SUSPECTDATA, SerializationUtils.toJsonString(suspectBillIds));
        //按选中单据分类保存疑似重复数据，用于分组按tab页展示数据
        this.getView().getPageCache().put(SUSPECTRESULTDATA, SerializationUtils.serializeToBase64(resultMap));

        // Runs after the cache writes above, because showSuspectDataForm reads SUSPECTRESULTDATA
        // and returns when it is empty.
        showSuspectDataForm(billIdSet);
    }

    @Override
    public void afterBindData(EventObject e){
        String isFromBill = (String) this.getView().getFormShowParameter().getCustomParam(ISFROMBILL);
        //从单据触发的，显示参考数据功能，否则不显示参考数据功能
        this.getView().setVisible("true".equals(isFromBill), "splitflexpanelap");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e){
        String propName = e.getProperty().getName();
        if("selectdataid_tag".equals(propName)){
            //如果是从父界面弹出的就不管了，只有嵌套执行的才需要这步操作
            String isFromBill = (String) this.getView().getFormShowParameter().getCustomParam(ISFROMBILL);
            // The instance opened from a bill seeds the tag itself and renders at the end of
            // afterCreateNewData, so only nested instances react to the change here.
            if("true".equals(isFromBill))
                return;

            Set<Long> selectDataIds;
            String selectDataIdStr = (String) this.getModel().getValue("selectdataid_tag");
            // An empty tag falls back to every id in the billid parameter, so clearing the
            // selection shows the tabs for all bills again.
            if(EmptyUtil.isNoEmpty(selectDataIdStr)){
                selectDataIds = Arrays.stream(selectDataIdStr.split(",")).map(Long::parseLong).collect(Collectors.toSet());
            }else{
                JSONArray billIds = (JSONArray) this.getView().getFormShowParameter().getCustomParam("billid");
                selectDataIds = billIds.stream().mapToLong(s -> Long.parseLong(s.toString())).boxed().collect(Collectors.toSet());
            }
            showSuspectDataForm(selectDataIds);
            IFormView parentView = this.getView().getParentView();
            // The raw tag value is copied to the parent, and sendFormAction sends the parent's
            // changes to its client.
            parentView.getModel().setValue("selectdataid_tag", selectDataIdStr);
            this.getView().sendFormAction(parentView);
        }
    }

    /**
     * Builds the union of the cached per-entity suspect ids of the given bills and replaces the
     * suspect tabs with one list tab per entity.
     */
    private void showSuspectDataForm(Set<Long> selectDataIds){
        String suspectResultDataStr = this.getView().getPageCache().get(SUSPECTRESULTDATA);
        if(EmptyUtil.isEmpty(suspectResultDataStr)){
            return;
        }
        Map<Long, Map<String, Set<Long>>> suspectResultData = (Map<Long,Map<String, Set<Long>>>) SerializationUtils.deSerializeFromBase64(suspectResultDataStr);

        Map<String, Set<Long>> suspectIdsOfEntity = new HashMap<>(16);
        // Maps are merged with toMap, and its merge function copies set1, so the cached sets are
        // not mutated; e.g. {A:{5}} and {A:{6},B:{7}} give {A:{5,6},B:{7}}. While the running map
        // is still empty, the next id's map is taken as it is.
        for(Long id :selectDataIds){
            if(suspectIdsOfEntity.isEmpty())
                suspectIdsOfEntity = suspectResultData.get(id);
            else
                suspectIdsOfEntity = Stream.of(suspectIdsOfEntity,suspectResultData.get(id)).flatMap(map->map.entrySet().stream())
                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (set1, set2) -> {
                            Set<Long> mergeSet = new HashSet<>(set1);
                            mergeSet.addAll(set2);
                            return mergeSet;
                        }));
        }

        //清理上一次选中数据时打开的页面
        String openPageIds = this.getView().getPageCache().get("openPageIds");
        // Pages opened by the previous call are closed on the server and listed in a single
        // closeWindow client action, so their tabs are removed from the tab control as well.
        if(EmptyUtil.isNoEmpty(openPageIds)){
            List<Map<String, String>> tabListClose = new ArrayList<>(10);
            List<String> pageIDs = SerializationUtils.fromJsonStringToList(openPageIds,String.class);
            for(String tabKey:pageIDs){
                IFormView formView = SessionManager.getCurrent().getViewNoPlugin(tabKey);
                if(formView != null) {
                    //通过添加 前端 closeWindow 动作，关闭掉前端缓存的tab页签
                    formView.close();
                    tabListClose.add(Collections.singletonMap("pageId",tabKey));
                }
            }
            IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
            clientViewProxy.addAction("closeWindow", tabListClose);
        }

        //3 展示疑似重复数据
        String firstPageId = "";
        List<String> pageIDs = new ArrayList<>(10);
        for(Map.Entry<String, Set<Long>> entry:suspectIdsOfEntity.entrySet()){
            String entityNumber = entry.getKey();

            //相同类型的，按id过滤
            List<Long> suspectIds = QueryServiceHelper.query(entityNumber,"id",new QFilter[]{new QFilter("id","in",entry.getValue())})
                    .stream().map(s -> s.getLong("id")).collect(Collectors.toList());
            // The id query above drops ids whose bills no longer exist in entityNumber, so the
            // list filter and the count in the caption both use only existing bills.
            LocaleString displayName = MetadataServiceHelper.getDataEntityType(entityNumber).getDisplayName();
            // The caption puts the count first, e.g. 3 bills of an entity named X show as "（3条）X".
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.setBillFormId(entityNumber);
            listShowParameter.setFormId(FCS_INCONTAINER_LIST);
            listShowParameter.getOpenStyle().setShowType(ShowType.NewTabPage);
            listShowParameter.getOpenStyle().setTargetKey(SUSPECT_TABAP);
            listShowParameter.getListFilterParameter().setFilter(new QFilter("id","in",suspectIds));
            listShowParameter.getCustomParams().put("suspectIds",suspectIds);
            listShowParameter.getCustomParams().put("entityNumber",entityNumber);
            listShowParameter.getCustomParams().put("flexType","susdata");
            listShowParameter.setCaption(ResManager.loadKDString("（%1$s条）%2$s","SuspectBillListPlugin_4",
                    "bos-ext-tmc",suspectIds.size(),displayName));
            listShowParameter.addCustPlugin("kd.bos.ext.tmc.plugin.IncontainerListPlugin");
            listShowParameter.setPageId(entityNumber + "_susdata_" + listShowParameter.getPageId());
            pageIDs.add(listShowParameter.getPageId());
            this.getView().showForm(listShowParameter);
            // Only the first tab opened is activated; if there are no entities, firstPageId stays
            // empty.
            firstPageId = firstPageId.isEmpty()?listShowParameter.getPageId():firstPageId;
        }
        // The pageIDs saved after this are the pages that the next call closes.
        Tab tabap = this.getControl(SUSPECT_TABAP);
        tabap.activeTab(firstPageId);
        //记录本次打开的页面，供下次清理
        this.getView().getPageCache().put("openPageIds",SerializationUtils.toJsonString(pageIDs));
    }
}
