/*
 * Checks that each SDK utility reaches the service object registered with DispatchServiceHelper
 * under an app and a service name, and maps the answer back. The nested stubs Bei, Fbp, Cdm and
 * Cff build their results straight from their arguments. A swapped, dropped or retyped argument
 * therefore shows up in the asserted values. Each test registers only the stubs it needs, and
 * setUp resets the registry and the logger before each test.
 */
package kd.bos.ext.tmc.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.ext.tmc.model.mservice.BalaceModelBeanListParam;
import kd.bos.ext.tmc.model.mservice.BalanceModelBean;
import kd.bos.ext.tmc.model.mservice.CompareResult;
import kd.bos.ext.tmc.model.mservice.CompareServiceParam;
import kd.bos.ext.tmc.model.mservice.ReturnNoteBean;
import kd.bos.ext.tmc.mservice.cff.CffAnalyseReportQueryServiceUtil;
import kd.bos.ext.tmc.mservice.cff.param.AnalyseLinkResultParamDTO;
import kd.bos.ext.tmc.mservice.cff.param.AnalyseReportLinkQueryParamDTO;
import kd.bos.ext.tmc.mservice.cff.param.AnalyseReportParamDTO;
import kd.bos.ext.tmc.mservice.cff.param.AnalyseReportQueryParamDTO;
import kd.bos.ext.tmc.mservice.cff.param.AnalyseTplReportCalcModelParamDTO;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

/** Each SDK call reaches the service the host registered; the services answer from what they get. */
class SdkServiceUtilTest {
    /**
     * 3,000,000,001 is above Integer.MAX_VALUE, so any pass through an int on the way to or from a
     * service would change the value and fail the equality checks.
     */
    private static final long BILL = 3_000_000_001L;

    @BeforeEach
    void setUp() {
        // Resetting both keeps each test to its own registrations, and lets the Cff test expect
        // exactly one logged error.
        DispatchServiceHelper.reset();
        LogFactory.reset();
    }

    /**
     * Registered under both bei service names; each method builds its answer from the ids and type
     * it receives, so the test can tell what arrived.
     */
    public static class Bei {
        public Map<Long, Set<Long>> getElecReceiptIdByIds(String type, Set<Long> ids) {
            Map<Long, Set<Long>> map = new HashMap<>();
            for (Long id : ids) {
                // Each id maps to a one-element set holding id + 1, e.g. BILL to {3000000002}.
                map.put(id, Collections.singleton(id + 1));
            }
            // Only type cas_paybill gets the map; any other type gets null.
            return type.equals("cas_paybill") ? map : null;
        }

        public List<JSONObject> getBizBillTicketList(String type, Set<Long> ids) {
            List<JSONObject> list = new ArrayList<>();
            for (Long id : ids) {
                JSONObject json = new JSONObject();
                // The type string becomes the key and the id the value, so reading the object
                // under the passed type returns the passed id.
                json.put(type, id);
                list.add(json);
            }
            return list;
        }
    }

    public static class Fbp {
        public List<BalanceModelBean> getBalaceModelBeanList(long billId, long accountId, long currencyId) {
            BalanceModelBean bean = new BalanceModelBean();
            // Each of the three ids goes to its own field, the bill id into the company id, so the
            // order in which the utility passes them is visible in the bean.
            bean.setCompanyId(billId);
            bean.setAccountId(accountId);
            bean.setCurrency(currencyId);
            return Collections.singletonList(bean);
        }

        public List<CompareResult> compare(List<Object> src, List<Object> tar, String srcType, String tarType, String orgProp) {
            // Targets go in first and sources second; the test reads the targets back through
            // getTarIdSet and expects BILL + 1, the target id it sent.
            CompareResult result = new CompareResult(new HashSet<>(tar), new HashSet<>(src));
            // Joins the three strings so that swapping the source and target types changes the
            // rule id, e.g. cas_paybill>cas_recbill:org.
            result.setRuleId(srcType + ">" + tarType + ":" + orgProp);
            return Collections.singletonList(result);
        }
    }

    public static class Cdm {
        public Boolean isReturnNote(ReturnNoteBean bean) {
            // True only for tick status return; the literal is the receiver, so a null status
            // gives false rather than an exception.
            return "return".equals(bean.getTickStatus());
        }
    }

    public static class Cff {
        public String loadRowAndColByParam(String json) {
            JSONObject param = JSON.parseObject(json);
            // An absent systemId yields an empty string, which the test expects the utility to
            // turn into null. Otherwise predictNum becomes colOffset, read as 0 when missing
            // through getIntValue, and rowOffset is fixed at 2.
            return param.getLong("systemId") == null ? "" : "{\"colOffset\":" + param.getIntValue("predictNum") + ",\"rowOffset\":2}";
        }

        public String loadReportByParam(String json) {
            // Echoes analyseSchemeNumber as systemCode, so AS-01 sent comes back as AS-01.
            return "{\"systemCode\":\"" + JSON.parseObject(json).getString("analyseSchemeNumber") + "\"}";
        }

        public String loadLinkDataIdByParam(String json) {
            // A missing predictionRecordId throws, so the test can check that the utility rethrows
            // the same exception and message and logs one error.
            if (JSON.parseObject(json).getLong("predictionRecordId") == null) {
                throw new IllegalStateException("no record");
            }
            return "{\"predictRecordId\":" + JSON.parseObject(json).getLong("predictionRecordId") + "}";
        }
    }

    @Test
    void beiAndFbpCallsPassTheirArgumentsInOrder() {
        DispatchServiceHelper.register("bei", "viewreceipt", new Bei());
        DispatchServiceHelper.register("bei", "ElecBillArchive", new Bei());
        DispatchServiceHelper.register("fbp", "balanceModelService", new Fbp());
        DispatchServiceHelper.register("fbp", "compareApiServiceImpl", new Fbp());
        Set<Long> ids = new HashSet<>(Arrays.asList(BILL));
        assertEquals(Collections.singleton(BILL + 1), BeiSdkServiceUtil.getReceiptIdByIds("cas_paybill", ids).get(BILL));
        assertEquals(BILL, BeiSdkServiceUtil.getElecReceiptDataById("cas_recbill", ids).get(0).getLongValue("cas_recbill"));

        BalaceModelBeanListParam param = new BalaceModelBeanListParam();
        // Bill, account and currency get the distinct values BILL, BILL + 7 and BILL + 9, so any
        // swap between them changes the list compared below.
        param.setBillid(BILL);
        param.setAccountId(BILL + 7);
        param.setCurrencyId(BILL + 9);
        BalanceModelBean bean = FbpSdkServiceUtil.getBalaceModelBeanList(param).get(0);
        assertEquals(Arrays.asList(BILL, BILL + 7, BILL + 9), Arrays.asList(bean.getCompanyId(), bean.getAccountId(), bean.getCurrency()));

        CompareServiceParam compare = new CompareServiceParam();
        compare.setSrcIdList(Collections.singletonList(BILL));
        compare.setTarIdList(Collections.singletonList(BILL + 1));
        compare.setSrcEntityType("cas_paybill");
        compare.setTarEntityType("cas_recbill");
        compare.setOrgProp("org");
        CompareResult result = FbpSdkServiceUtil.compare(compare).get(0);
        assertEquals("cas_paybill>cas_recbill:org", result.getRuleId());
        assertEquals(Collections.singleton(BILL + 1), result.getTarIdSet());
    }

    @Test
    void cdmAnswerComesBackAsAnswered() {
        DispatchServiceHelper.register("cdm", "isReturnNoteService", new Cdm());
        ReturnNoteBean bean = new ReturnNoteBean();
        bean.setTickStatus("return");
        assertTrue(CdmSdkServiceUtil.isReturnNote(bean));
        bean.setTickStatus("endorse");
        assertFalse(CdmSdkServiceUtil.isReturnNote(bean));
    }

    @Test
    void cffCallsSendJsonReadJsonAndRethrowFailures() {
        DispatchServiceHelper.register("cff", "AnalyseReportQuerySDKService", new Cff());
        AnalyseReportQueryParamDTO query = new AnalyseReportQueryParamDTO();
        // Nothing is set, so systemId is absent, the stub returns an empty string and the
        // utility's answer is null.
        assertNull(CffAnalyseReportQueryServiceUtil.loadRowAndColByParam(query));
        query.setSystemId(BILL);
        query.setPredictNum(6);
        query.setAnalyseSchemeNumber("AS-01");
        AnalyseTplReportCalcModelParamDTO model = CffAnalyseReportQueryServiceUtil.loadRowAndColByParam(query);
        assertEquals(6, model.getColOffset());
        assertEquals(2, model.getRowOffset());
        AnalyseReportParamDTO report = CffAnalyseReportQueryServiceUtil.loadReportByParam(query);
        assertEquals("AS-01", report.getSystemCode());

        AnalyseReportLinkQueryParamDTO link = new AnalyseReportLinkQueryParamDTO();
        link.setPredictionRecordId(BILL);
        AnalyseLinkResultParamDTO linked = CffAnalyseReportQueryServiceUtil.loadLinkDataIdByParam(link);
        assertEquals(Long.valueOf(BILL), linked.getPredictRecordId());
        // With the id cleared the stub throws; the utility is expected to let the same
        // IllegalStateException through after logging it once.
        link.setPredictionRecordId(null);
        IllegalStateException failure = assertThrows(IllegalStateException.class,
                () -> CffAnalyseReportQueryServiceUtil.loadLinkDataIdByParam(link));
        assertEquals("no record", failure.getMessage());
        assertEquals(1, LogFactory.getErrors().size());
    }
}
