/*
 * Carries one black or white list's verdict on a bill. The list kind and org match are fixed at
 * construction; the match flag, score, control flag, list number, scheme name and the bill fields
 * to write back are set while the list is checked.
 */
package kd.bos.ext.tmc.bizrule.fbd.pandalist;

/**
 * 黑白名单匹配结果
 * <br>Sorting puts first the result that decides for the bill, whatever the order the lists are
 * loaded in: a match (true) first, then a white list's miss (false), then a black list's miss
 * (null); then the list of the bill's own org (orgMatch 0) before another org's; then the lower
 * score (the more exact match); then, on a full tie, a result that controls before one that does not.
 */
public class PandaCheckResult implements Comparable<PandaCheckResult> {

    /**
     * 是否白名单
     */
    private Boolean whiteList;

    /**
     * 名单创建组织与单据主组织是否一致：0 一致，1 不一致
     */
    private Integer orgMatch;

    /**
     * 是否匹配，未匹配的黑名单保持为null
     */
    private Boolean match;

    /**
     * 匹配分数，越小越精确，未匹配为-1
     */
    private int matchType = -1;

    /**
     * 是否管控
     */
    private Boolean control;

    /**
     * 名单编码
     */
    private String pandaNumber;

    /**
     * 方案名称
     */
    private String schemaName;

    /**
     * 单据上回写是否匹配的字段
     */
    private String billMatchIdField;

    /**
     * 单据上回写提示的字段
     */
    private String billNotifyField;

    /**
     * 匹配提示
     */
    private String matchTip;

    /**
     * whiteList and orgMatch have no setters. orgMatch must not be null, because compareTo unboxes
     * it.
     */
    public PandaCheckResult(Boolean whiteList, Integer orgMatch) {
        this.whiteList = whiteList;
        this.orgMatch = orgMatch;
    }

    @Override
    public int compareTo(PandaCheckResult other) {
        // 匹配的在前，其次白名单未匹配，最后黑名单未匹配
        int result = Integer.compare(matchRank(), other.matchRank());
        if (result != 0) {
            return result;
        }
        // 本组织的名单在前
        result = Integer.compare(orgMatch, other.orgMatch);
        if (result != 0) {
            return result;
        }
        // 分数小的（更精确的匹配）在前
        result = Integer.compare(matchType, other.matchType);
        if (result != 0) {
            return result;
        }
        // 管控的在前
        return Boolean.compare(!Boolean.TRUE.equals(control), !Boolean.TRUE.equals(other.control));
    }

    private int matchRank() {
        return match == null ? 2 : (match ? 0 : 1);
    }

    public Boolean getWhiteList() {
        return whiteList;
    }

    public Boolean getMatch() {
        return match;
    }

    public void setMatch(Boolean match) {
        this.match = match;
    }

    public void setMatchType(int matchType) {
        this.matchType = matchType;
    }

    public Boolean getControl() {
        return control;
    }

    public void setControl(Boolean control) {
        this.control = control;
    }

    public String getPandaNumber() {
        return pandaNumber;
    }

    public void setPandaNumber(String pandaNumber) {
        this.pandaNumber = pandaNumber;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    public String getBillMatchIdField() {
        return billMatchIdField;
    }

    public void setBillMatchIdField(String billMatchIdField) {
        this.billMatchIdField = billMatchIdField;
    }

    public String getBillNotifyField() {
        return billNotifyField;
    }

    public void setBillNotifyField(String billNotifyField) {
        this.billNotifyField = billNotifyField;
    }

    public String getMatchTip() {
        return matchTip;
    }

    public void setMatchTip(String matchTip) {
        this.matchTip = matchTip;
    }
}
