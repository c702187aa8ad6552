/*
 * Drives the committobe operation on a pay bill list and on a bill page, against a server result
 * preset through FormOperate.setHostServerResult. Whether the operation stops for a bank password
 * depends on the isneedpwd flag in its parameter JSON and on the fi.cas.pass.ca config record.
 * setUp gives the current user a password record and turns that switch on. The list's operation
 * runner builds a fresh operation for every operation the list reruns, so the rerun after a
 * password passes through committobe again with the caller's option.
 */
package kd.bos.ext.tmc.operate;

import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.ViewHost;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class CommitToBeTest {
    private static final String PWD = "{\"isneedpwd\":true}";
    private ListView list;
    private FormView bill;
    /**
     * Kept so that a test can switch the password check off and save it.
     */
    private DynamicObject caSwitch;

    @BeforeEach
    void setUp() {
        BusinessDataServiceHelper.resetStore();
        ViewHost.reset();
        RequestContext.reset();
        FormOperate.resetHostServerResults();
        RequestContext.get().setCurrUserId(save("bos_user").getLong("id"));
        save("cas_banketppwd", "user", RequestContext.get().getCurrUserId());
        caSwitch = save("cas_extend_config", "number", "fi.cas.pass.ca", "configvalue", "true");
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("cas_paybill");
        list = (ListView) ViewHost.open(p);
        // Every operation the list runs becomes a new committobe with PWD and the option it was
        // given.
        list.setOperationRunner((v, k, o) -> commit(v, PWD, o).invokeOperation());
        BillShowParameter bp = new BillShowParameter();
        bp.setFormId("cas_paybill");
        bill = ViewHost.open(bp);
    }

    @Test
    void needPwdStopsAndRerunCommits() {
        List<Object> payIds = server(2, 2);
        OperationResult stop = commit(list, PWD, null).invokeOperation();
        // With a password needed, the first run neither succeeds nor shows a message; it only
        // opens the input form.
        assertFalse(stop.isSuccess() || stop.isShowMessage());
        // For the rerun to happen, the randomIdx the form was opened with must come back unchanged
        // alongside the password.
        String idx = list.getShownForm("cas_bankinputpwd").getCustomParam("randomIdx");
        ViewHost.closeWithReturn(ViewHost.openShown(list, "cas_bankinputpwd", null),
                new JSONObject().fluentPut("loginpass", "1").fluentPut("randomIdx", idx));
        FormView.InvokedOperation rerun = list.getInvokedOperations().get(0);
        // The rerun carries isCheckPassCA, returns the pay ids from the server result and
        // refreshes the list once.
        assertEquals("isCheckPassCA", rerun.getOption().getVariableValue("isCheckPassCA"));
        assertEquals(payIds, rerun.getResult().getSuccessPkIds());
        assertEquals(1, list.getRefreshCount());
    }

    @Test
    void noNeedPwdOrSwitchOffGoesToServer() {
        List<Object> payIds = server(1, 1);
        // A parameter without isneedpwd goes straight to the server, even with the switch on.
        assertEquals(payIds, commit(list, "{\"x\":1}", null).invokeOperation().getSuccessPkIds());
        assertEquals(1, list.getRefreshCount());
        caSwitch.set("configvalue", "false");
        SaveServiceHelper.save(new DynamicObject[]{caSwitch});
        payIds = server(1, 1);
        // With the switch off even PWD goes straight to the server; on a bill page the refresh is
        // an invoked refresh operation rather than a list refresh.
        assertEquals(payIds, commit(bill, PWD, null).invokeOperation().getSuccessPkIds());
        assertEquals("refresh", bill.getInvokedOperations().get(0).getOperateKey());
    }

    @Test
    void allSucceededBeyondBatchIsSuccess() {
        // 1500 bills exceed the 1000 limit, so the server reports failure with a message and an
        // error. Every bill is still among the success ids, so the test expects plain success with
        // neither.
        List<Object> payIds = server(1500, 1500);
        OperationResult result = commit(list, null, null).invokeOperation();
        assertTrue(result.isSuccess());
        assertNull(result.getMessage());
        assertTrue(result.getAllErrorInfo().isEmpty());
        assertEquals(payIds, result.getSuccessPkIds());
        // With one bill short of all 1500, the same server failure stands.
        server(1500, 1499);
        assertFalse(commit(list, null, null).invokeOperation().isSuccess());
    }

    @Test
    void serviceFailureTipsAndRefreshes() {
        server(1, 1);
        int[] calls = {0};
        // The first operation the bill runs throws a business exception, and later ones return
        // null.
        bill.setOperationRunner((v, k, o) -> {
            if (calls[0]++ == 0) throw new KDBizException("单据已被锁定");
            return null;
        });
        // The exception text is expected as a tip rather than a result message, followed by a
        // refresh as the second invoked operation.
        assertFalse(commit(bill, null, null).invokeOperation().isShowMessage());
        assertEquals("单据已被锁定", bill.getMessages("tip").get(0));
        assertEquals("refresh", bill.getInvokedOperations().get(1).getOperateKey());
    }

    private static CommitToBe commit(IFormView view, String paramJson, OperateOption option) {
        CommitToBe op = new CommitToBe();
        op.setContext(view, view.getEntityId(), "committobe", "committobe", option);
        // No JSON means no parameter at all; otherwise the JSON sits under parameter, nested
        // twice.
        op.initialize(paramJson == null ? new HashMap<>()
                : Collections.<String, Object>singletonMap("parameter", Collections.singletonMap("parameter", paramJson)));
        return op;
    }

    /** Server result for count pay bills, the first ones succeeded; over a batch it reports failure. */
    private static List<Object> server(int count, int succeeded) {
        OperationResult result = new OperationResult();
        // 1000 is the largest count reported as success; e.g. count 1500 gives success false, the
        // message and one error.
        result.setSuccess(count <= 1000);
        result.setBillCount(count);
        if (count > 1000) {
            result.setMessage("失败");
            result.addErrorInfo(new OperateErrorInfo(null, "超时"));
        }
        List<Object> payIds = new ArrayList<>();
        for (int i = 0; i < succeeded; i++) {
            Object pk = save("cas_paybill").getPkValue();
            payIds.add(pk);
            // The server reports each success as a pay bill id paired with a newly generated bank
            // bill id. The tests still expect the operation's success ids to be the pay ids alone,
            // in save order.
            result.getSuccessPkIds().add(new JSONObject().fluentPut("payBillId", pk)
                    .fluentPut("bankBillId", DB.genLongId("t_bei_bankpay")));
        }
        // Registered under the committobe key, so it answers the next run of that operation.
        FormOperate.setHostServerResult("committobe", result);
        return payIds;
    }

    private static DynamicObject save(String entity, Object... kv) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        // Arguments are key/value pairs; an odd count throws on kv[i + 1].
        for (int i = 0; i < kv.length; i += 2) {
            obj.set((String) kv[i], kv[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }
}
