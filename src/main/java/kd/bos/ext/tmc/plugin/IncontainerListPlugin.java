/*
 * Runs a bill list that works in one of two modes, chosen by the custom parameter flexType. In
 * "currentdata" mode, a row click or a select-all writes the selected primary keys into the parent
 * form's selectdataid_tag field and sends a form action to the parent. In "susdata" mode,
 * afterCreateNewData builds one card per rule and description from the suspect ids in the parent's
 * page cache. afterBindData then shows the cards and selects the first one once, and clicking a
 * card filters the list to that card's ids. selectDataIdNotEmpty reads the same parent field that
 * returnListSelectData writes, which ties the two modes together.
 */
package kd.bos.ext.tmc.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.ext.tmc.utils.commitToBe.helper.EmptyUtil;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowSelectAllEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description 容器列表
 */
public class IncontainerListPlugin extends AbstractListPlugin implements RowClickEventListener {

    /**
     * Page-cache key on the parent view; its value is a JSON array of suspect bill ids, and an
     * empty value means no cards are built.
     */
    private static final String SUSPECTDATA = "suspectData";//疑似单据id字符串
    /**
     * The aliases suspectbillentity and suspectbillid are the names later read with getString and
     * getLong, while suspectset.number and destdescribe are read by their full paths.
     */
    private static final String SELECTFIELDS = "billid,suspectentry.suspectbillentity suspectbillentity,suspectentry.suspectbillid suspectbillid,suspectset.number,destdescribe";//查询字段
    /**
     * Custom parameter; when it is "true" outside "susdata" mode, the list's selection checkboxes
     * are turned off.
     */
    private static final String ISFROMBILL = "isfrombill";//是否来源待审核

    @Override
    public void registerListener(EventObject e) {
        // 获取单据列表
        BillList billList = this.getView().getControl("billlistap");
        if (billList != null) {
            // The anonymous class reaches the plugin's view through IncontainerListPlugin.this,
            // and a select-all hands back data in the same way as a single row click.
            billList.addListRowSelectAllListeners(new Consumer<ListRowSelectAllEvent>() {
                @Override
                public void accept(ListRowSelectAllEvent listRowSelectAllEvent) {
                    //获取参数
                    String flexType = (String) IncontainerListPlugin.this.getView().getFormShowParameter().getCustomParam("flexType");
                    if ("currentdata".equals(flexType)) {
                        //返回数据
                        returnListSelectData();
                    }
                }
            });
        }

        //卡片添加监听器
        CardEntry cardEntry = this.getControl("cardentry");
        // Registers this plugin so that card clicks arrive in entryRowClick.
        cardEntry.addRowClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        BillList billList = this.getView().getControl("billlistap");
        //获取参数
        String flexType = (String) this.getView().getFormShowParameter().getCustomParam("flexType");
        // Cards are built only in "susdata" mode, and the parent view must have filled its page
        // cache before this form is created.
        if (billList != null && "susdata".equals(flexType)) {
            // 重复数据id字符串
            IFormView parentView = this.getView().getParentView();
            String suspectDataStr = parentView.getPageCache().get(SUSPECTDATA);
            //若数据id字符串为空，则直接退出（查询单据数据、查询重复数据规则、重复数据列表背景映射、数据填充到界面）
            if (EmptyUtil.isEmpty(suspectDataStr)) {
                return;
            }
            // The JSON is read into a raw Set and passed unchanged as the value of the "in" filter
            // on the suspect-bill id.
            Set<Object> suspectBillIds = SerializationUtils.fromJsonString(suspectDataStr, Set.class);

            //实体
            String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam("entityNumber");

            //获取卡片对象
            DynamicObjectCollection cardentry = getModel().getEntryEntity("cardentry");

            //清空卡片数据
            cardentry.clear();

            // 查询单据数据
            if (EmptyUtil.isNoEmpty(entityNumber)) {
                //查询疑似单据数据
                DynamicObjectCollection suspectData = QueryServiceHelper.query("fcs_suspectbill", SELECTFIELDS, new QFilter[]{new QFilter("id", "in", suspectBillIds)});

                //筛选该实体的数据id
                Set<DynamicObject> data = suspectData.stream().filter(s -> entityNumber.equals(s.getString("suspectbillentity"))).collect(Collectors.toSet());

                //根据数据集number、所见即所得原则分组分组
                Map<String, Map<String, Set<Long>>> cardMap = data.stream().filter(s -> {
                    // Rows with no rule number or no description are dropped here, so they never
                    // get a card. Example: rows (R1,"a",suspect 5,bill 9) and (R1,"a",suspect
                    // 6,bill 9) group to {R1:{a:{5,6}}}.
                    return EmptyUtil.isNoEmpty(s.getString("suspectset.number")) && EmptyUtil.isNoEmpty(s.getString("destdescribe"));
                }).collect(
                        Collectors.groupingBy(s -> s.getString("suspectset.number"), Collectors.groupingBy(s -> s.getString("destdescribe"),
                                Collectors.mapping(s -> s.getLong("suspectbillid"), Collectors.toSet()))));

                // Adds each row's own billid to its group, so the example above becomes
                // {R1:{a:{5,6,9}}}. A card therefore covers a bill together with its suspects.
                for (DynamicObject row : data) {
                    //跳过未参与分组的数据
                    Map<String, Set<Long>> describeMap = cardMap.get(row.getString("suspectset.number"));
                    // These are the rows that were filtered out before grouping; they have no
                    // group to join.
                    if (describeMap == null || describeMap.get(row.getString("destdescribe")) == null) {
                        continue;
                    }
                    describeMap.get(row.getString("destdescribe")).add(row.getLong("billid"));
                }
                //数据id
                List<Long> suspectIds = (List<Long>) this.getView().getFormShowParameter().getCustomParam("suspectIds");
                //数据集number
                for (Map.Entry<String, Map<String, Set<Long>>> ruleEntry : cardMap.entrySet()) {
                    //数据填充到界面
                    String suspectNumber = ruleEntry.getKey();
                    //所见即所得原则
                    for (Map.Entry<String, Set<Long>> describeEntry : ruleEntry.getValue().entrySet()) {

                        // The copy keeps the suspectIds parameter unchanged and keeps its order.
                        // Example: suspectIds [9,5,7] against the group {5,6,9} leaves [9,5].
                        List<Long> cardSuspectIds = new ArrayList<>(suspectIds);
                        cardSuspectIds.retainAll(describeEntry.getValue());
                        // Only groups that share at least one id with suspectIds become cards, so
                        // every card's id string is non-empty.
                        if (EmptyUtil.isNoEmpty(cardSuspectIds)) {
                            //卡片
                            DynamicObject card = cardentry.addNew();
                            //title
                            card.set("title", ResManager.loadKDString("疑似重复关键字段（防重规则：%s）", "IncontainerListPlugin_0", "bos-ext-tmc", suspectNumber));
                            card.set("detail", describeEntry.getKey());
                            // Stored as a comma-joined string such as "9,5"; entryRowClick splits
                            // it and parses it back into Longs.
                            card.set("suspectbillids", cardSuspectIds.stream().map(Object::toString).collect(Collectors.joining(",")));

                        }
                    }
                }
            }
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        BillList billList = this.getView().getControl("billlistap");
        //获取参数
        String flexType = (String) this.getView().getFormShowParameter().getCustomParam("flexType");
        if (billList != null) {
            // In "susdata" mode the list is read-only, and the cards steer the list through its
            // filter.
            if ("susdata".equals(flexType)) {
                //禁止列表勾选
                closeSelectCheckBox(billList);
                //若父页面已经选择具体数据，则显示卡片，并默认选中第一张卡片
                this.getView().setVisible(selectDataIdNotEmpty(), "cardflex");
                //获取卡片对象
                DynamicObjectCollection cardentry = getModel().getEntryEntity("cardentry");
                // The "isClick" page-cache flag makes the first card get selected only once. Later
                // binds leave it set and so skip this block.
                if (selectDataIdNotEmpty() && EmptyUtil.isEmpty(this.getView().getPageCache().get("isClick")) && cardentry.size() > 0) {
                    CardEntry cardEntryControl = this.getControl("cardentry");
                    cardEntryControl.selectCard(0);
                    this.getView().getPageCache().put("isClick", "true");
                }
            } else {
                // Every mode other than "susdata" hides the card area. Checkboxes stay on unless
                // the form was opened with isfrombill set to "true".
                String isFromBill = (String) this.getView().getFormShowParameter().getCustomParam(ISFROMBILL);
                if ("true".equals(isFromBill)) {
                    closeSelectCheckBox(billList);
                }
                //隐藏卡片区域
                this.getView().setVisible(false, "cardflex");
            }
        }
    }

    /**
     * 禁止列表勾选
     */
    private void closeSelectCheckBox(BillList billList) {
        // Sends the client an updateControlMetadata action whose payload is [grid view key,
        // {selcheckbox:false}], which switches off the grid's row-selection checkboxes.
        ClientViewProxy clientViewProxy = (ClientViewProxy) this.getView().getService(IClientViewProxy.class);
        List<Object> listGridMetaData = new ArrayList<>(10);
        //控件的 metadata key
        listGridMetaData.add(billList.getListGridViewKey());
        //控件属性的键值对应关系
        Map<String, Object> listGridClientConfig = new HashMap<>(4);
        listGridClientConfig.put("selcheckbox", false);
        listGridMetaData.add(listGridClientConfig);
        clientViewProxy.addAction("updateControlMetadata", listGridMetaData);
    }

    /**
     * 列表单击事件
     */
    @Override
    public void listRowClick(ListRowClickEvent evt) {
        //获取参数
        String flexType = (String) this.getView().getFormShowParameter().getCustomParam("flexType");
        if ("currentdata".equals(flexType)) {
            //返回数据
            returnListSelectData();
        }
    }

    /**
     * 卡片点击事件
     * 思路：
     * 1.卡片索引
     * 2.拼接条件用于筛选单据
     * 3.设置单据列表过滤条件
     * 4.刷新单据列表
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        // The card's id string is never empty, because afterCreateNewData only adds cards with at
        // least one id, so split and parseLong always get numbers.
        Object source = evt.getSource();
        //卡片
        if (source instanceof CardEntry) {
            String entryKey = ((CardEntry) source).getEntryKey();
            if ("cardentry".equals(entryKey)) {
                //卡片行
                int row = evt.getRow();
                //获取卡片对象
                DynamicObjectCollection cardentry = getModel().getEntryEntity("cardentry");
                //卡片
                DynamicObject card = cardentry.get(row);
                //将该卡片疑似数据id转换为set集合
                Set<Long> suspectCardBillIds = Arrays.stream(card.getString("suspectbillids").split(",")).map(Long::parseLong).collect(Collectors.toSet());

                // 获取单据列表
                BillList billList = this.getView().getControl("billlistap");
                // Replaces the list filter with only this card's ids, then refreshes, so each
                // click shows exactly one card's bills.
                if (billList != null) {
                    //疑似单据id过滤
                    billList.setFilter(new QFilter("id", "in", suspectCardBillIds));
                    //刷新数据
                    billList.refreshData();
                }
            }
        }
    }

    /**
     * 选择数据，用户全选或者单据列表单击返回
     */
    private void returnListSelectData() {
        //单据列表
        BillList billList = this.getView().getControl("billlistap");
        //列表选中数据
        ListSelectedRowCollection listSelectedRowCollection = billList.getSelectedRows();
        // When nothing is selected this array is empty and the joined string is "". Writing ""
        // makes selectDataIdNotEmpty return false afterwards.
        Object[] primaryKeyValues = listSelectedRowCollection.getPrimaryKeyValues();
        String selectDataIdStr = Arrays.stream(primaryKeyValues).map(Object::toString).collect(Collectors.joining(","));

        //返回来源select_tag界面标识选中的数据id，用于定位该单据定位
        IFormView parentView = this.getView().getParentView();
        //父model
        IDataModel parentModel = parentView.getModel();
        // Same parent field that selectDataIdNotEmpty reads; sendFormAction then pushes the
        // change to the parent view.
        parentModel.setValue("selectdataid_tag", selectDataIdStr);
        //选中返回触发动作
        getView().sendFormAction(parentView);
    }

    /**
     * 定位时判断是否点击单据
     * @return 父页面已选择数据时为true
     */
    private boolean selectDataIdNotEmpty(){
        //返回来源select_tag界面标识选中的数据id，用于定位该单据定位
        IFormView parentView = this.getView().getParentView();
        //父model
        IDataModel parentModel = parentView.getModel();
        String selectdataid = (String) parentModel.getValue("selectdataid_tag");
        // Decides whether the card area is visible and whether the first card is selected
        // automatically in afterBindData.
        return EmptyUtil.isNoEmpty(selectdataid);
    }
}
