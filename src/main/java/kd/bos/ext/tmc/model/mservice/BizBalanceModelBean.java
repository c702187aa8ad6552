/*
 * Serializable bean with no fields of its own, so an instance carries no data.
 */
package kd.bos.ext.tmc.model.mservice;

import java.io.Serializable;

/**
 * 余额计算的业务单据信息
 * <br>Carried in ModelRequestBean's bizBeans list to the balance service; this project reads
 * none of its members.
 */
public class BizBalanceModelBean implements Serializable {

	private static final long serialVersionUID = -5316840327723361841L;

}
