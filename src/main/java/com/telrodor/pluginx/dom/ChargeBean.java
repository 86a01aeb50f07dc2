/*
 * Carries one charge report. handlerData and setId fill the order fields, and chargeTime is
 * stamped at construction. PluginService.post sends every non-null getter value, including the
 * inherited packageName, as form fields, and ChargeDao stores the same fields as columns.
 */
package com.telrodor.pluginx.dom;

import android.content.Context;

/**
 * One charge report, stored in ChargeDao until the server has it.
 */
public class ChargeBean extends BaseBean {
	/**
	 * Not set by the constructor; ChargeDao uses it as the primary key and sorts on it as a
	 * number.
	 */
	private String id;
	private String orderId;
	private String orderCode;
	private String tradeId;
	/**
	 * Integer so that an unset code stays null and is left out of the form.
	 */
	private Integer returnCode;
	private String extendParam;
	private String chargeTime;

	public ChargeBean(Context context) {
		super(context);
		// Stamped when the bean is built, not when it is sent, so a stored charge sent later keeps
		// this time; setChargeTime can replace it.
		chargeTime = getCurrentDateTime();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getOrderCode() {
		return orderCode;
	}

	public void setOrderCode(String orderCode) {
		this.orderCode = orderCode;
	}

	public String getTradeId() {
		return tradeId;
	}

	public void setTradeId(String tradeId) {
		this.tradeId = tradeId;
	}

	public Integer getReturnCode() {
		return returnCode;
	}

	public void setReturnCode(Integer returnCode) {
		this.returnCode = returnCode;
	}

	public String getExtendParam() {
		return extendParam;
	}

	public void setExtendParam(String extendParam) {
		this.extendParam = extendParam;
	}

	public String getChargeTime() {
		return chargeTime;
	}

	public void setChargeTime(String chargeTime) {
		this.chargeTime = chargeTime;
	}
}
