/*
 * A mutable holder filled step by step through setters. BasePaymentFragment caches one instance
 * per fragment, so values set through it are seen by later reads in that fragment.
 */
package com.dornetor.sdk.pgbase.data.payment;

import java.io.Serializable;

/**
 * One purchase's item, price, order and buyer, handed between the payment fragments.
 */
public class PurchaseInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * price defaults to 0 until it is set, and each string field defaults to null.
	 */
	private int price;
	private String orderNo;
	private String itemCode;
	private String phone;
	private String gender;
	private String paymentMethodCode;

	public int getPrice() {
		return price;
	}

	public void setPrice(int price) {
		this.price = price;
	}

	public String getOrderNo() {
		return orderNo;
	}

	public void setOrderNo(String orderNo) {
		this.orderNo = orderNo;
	}

	public String getItemCode() {
		return itemCode;
	}

	public void setItemCode(String itemCode) {
		this.itemCode = itemCode;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public void setPaymentMethodCode(String paymentMethodCode) {
		this.paymentMethodCode = paymentMethodCode;
	}
}
