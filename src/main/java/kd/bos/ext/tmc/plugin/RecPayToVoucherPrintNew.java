/*
 * For the print data source named EleReceipt, looks up the electronic receipts linked to the
 * printed voucher through the tmc/bei viewreceipt service. It fetches their image URLs in batches
 * and adds one image row per URL. The number of images is kept in receiptPrintPage, and
 * beforeOutputWidget later subtracts the pages these images take from the value of the pageText
 * widget. This works only because loadCustomData sets the count before the page-number widget is
 * written.
 */
package kd.bos.ext.tmc.plugin;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppCustomParam;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.ext.tmc.utils.commitToBe.helper.EmptyUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.data.field.ImageField;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.execute.ExecuteLife;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.BeforeOutputWidgetEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 凭证打印电子回单插件
 *
 */
public class RecPayToVoucherPrintNew extends AbstractPrintPlugin {
    private static final Log logger = LogFactory.getLog(RecPayToVoucherPrintNew.class);
    private static final String VOUCHER = "gl_voucher";
    /**
     * receiptPrintPage holds the receipt-image count loaded for the voucher being printed (0 when
     * it has none or they cannot be loaded); beforeOutputWidget uses it to correct page numbers.
     */
    private int receiptPrintPage = 0;
    private int receiptBatchSize = 50;


    @Override
    public void loadCustomData(CustomDataLoadEvent evt) {
        super.loadCustomData(evt);
        CustomDataSource dataSource = evt.getDataSource();
        DataRowSet mainDataRow = dataSource.getMainDataRow(); // 得到主数据源的第一行
        // The voucher id is read from the main row before the data-source check, and the cast
        // requires the id field to hold a Long.
        Long voucherPk = (Long) mainDataRow.getField("id").getValue(); // 凭证Id
        if (!"EleReceipt".equals(dataSource.getDsName())) { // EleReceipt 电子回单
            return;
        }
        // Reset on each EleReceipt load, so a voucher with no receipts does not carry over the
        // previous voucher's count.
        this.receiptPrintPage = 0;

        // 当前凭证对应的源单类型需要有值
        DynamicObject voucher = BusinessDataServiceHelper.loadSingle(VOUCHER,
                "id, sourcebilltype, sourcebill",
                new QFilter[]{new QFilter("id", "=", voucherPk)});
        if (voucher == null || voucher.getDynamicObject("sourcebilltype") == null
                || EmptyUtil.isEmpty(voucher.getDynamicObject("sourcebilltype").getString("number"))) {
            logger.error("凭证" + voucherPk + "源单类型为空。");
            return;
        }

        List<DataRowSet> customDataRows = evt.getCustomDataRows(); // 得到需要填充的数据源的list
        List<String> queryField = dataSource.getQueryField();// 电子回单
        if (queryField.isEmpty()) {
            return;
        }

        // Only the first query field of the data source receives the image; any other fields are
        // left unset.
        String pngField = queryField.get(0);
        String errMessage = ResManager.loadKDString("当前凭证关联的单据没有对应电子回单。", "RecPayToVoucherPrintNew_0", "bos-ext-tmc", new Object[0]);
        List<String> resultUrlList;
        try {
            // 通过凭证查询关联的电子回单
            Map<Long, Set<Long>> receiptMap = (Map<Long, Set<Long>>) DispatchServiceHelper.invokeBizService("tmc", "bei", "viewreceipt", "getReceiptIdByIds", new Object[]{VOUCHER, new HashSet(Collections.singletonList(voucherPk))});

            // An empty map, or an empty id set for this voucher, ends the load with a warning and
            // adds no rows.
            if (receiptMap.isEmpty() || receiptMap.get(voucherPk).isEmpty()) {
                logger.warn(errMessage);
                return;
            }
            List<Long> receiptIds = new ArrayList(receiptMap.get(voucherPk));
            logger.info("receiptIds.size " + receiptIds.size());
            // Batches of receiptBatchSize ids: 120 receipts give calls of 50, 50 and 20.
            List<List<Long>> receiptBatches = Lists.partition(receiptIds, this.receiptBatchSize);
            resultUrlList = new ArrayList(receiptIds.size());
            for (List<Long> receipts : receiptBatches) {
                // Calls the print execution's heartbeat before each batch request.
                ExecuteLife.getOrCreate().doHeartBeat();
                // 通过回单id分批查询回单图片
                List<String> result = (List<String>) DispatchServiceHelper.invokeBizService("tmc", "bei", "viewreceipt", "voucherPrintViewReceipts", new Object[]{Collections.singletonMap(voucherPk, new HashSet(receipts)), false});
                resultUrlList.addAll(result);
            }

        } catch (KDBizException e) {
            logger.warn(e.getMessage());
            return;

        } catch (RuntimeException re) {
            logger.warn("RuntimeException: " + re.getMessage());
            // As a fallback for an IllegalArgumentException cause or a KDException, the images are
            // requested with only the voucher id set as the argument. Any other runtime exception
            // is rethrown wrapped.
            if ((re.getCause() instanceof IllegalArgumentException) || re instanceof KDException) {
                try {
                    // 改为仅按凭证id查询回单图片
                    resultUrlList = (List<String>) DispatchServiceHelper.invokeBizService("tmc", "bei", "viewreceipt", "voucherPrintViewReceipts", new Object[]{new HashSet(Collections.singletonList(voucherPk))});
                } catch (KDBizException e) {
                    logger.warn(e.getMessage());
                    return;
                }
            } else {
                throw new RuntimeException(re);
            }
        }

        logger.info("resultUrlList.size " + resultUrlList.size());
        if (resultUrlList.isEmpty()) {
            logger.warn(errMessage);
            return;
        }
        // Only set when at least one URL came back, so beforeOutputWidget corrects pages only for
        // vouchers that really have receipt images.
        this.receiptPrintPage = resultUrlList.size();
        for (String currentPath : resultUrlList) {
            DataRowSet rowSet = new DataRowSet();
            rowSet.put(pngField, new ImageField(currentPath));
            customDataRows.add(rowSet);
        }
    }


    @Override
    public void beforeOutputWidget(BeforeOutputWidgetEvent evt) {
        super.beforeOutputWidget(evt);
        Map<String, Integer> totalPageMap = this.getTotalPageMap();
        String widgetKey = evt.getWidgetKey();
        // 页码文本框，totalPageMap可能为空
        if ("pageText".equals(widgetKey) && !totalPageMap.isEmpty() && this.receiptPrintPage > 0) {
            Field idField = this.getMainDataVisitor().getField("id");
            // The page map is keyed by the voucher id as a string; a missing key leaves the value
            // unchanged.
            Integer page = totalPageMap.get(String.valueOf(idField.getValue()));
            logger.info("pageTextInfo receiptPrintPage: " + this.receiptPrintPage + " totalPageMap.size(): " + totalPageMap.size() + " page: " + page);
            if (page != null && page > 1) { // 当存在多页时，更新页码
                // 获取每页回单数量
                AppCustomParam appCustomParam = new AppCustomParam(AppMetadataCache.getAppInfo("bei").getId(), Collections.singleton("receiptPerPage"));
                Map<String, String> paramMap = SystemParamServiceHelper.loadAppCustomParameterFromCache(appCustomParam);
                // If the bei app parameter receiptPerPage is missing, it defaults to "1". A
                // non-numeric value makes parseInt throw.
                String receiptPerPage = paramMap.getOrDefault("receiptPerPage", "1");

                // 更新页码：扣除回单所占页数
                evt.setOutputValue(new TextField(String.valueOf(page - (int) Math.ceil((double) this.receiptPrintPage / Integer.parseInt(receiptPerPage)))));
            }
        }
    }
}
