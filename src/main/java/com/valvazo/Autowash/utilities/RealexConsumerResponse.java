/*
 * Holds a flat response record as strings, with one field per JSON key named in its SerializedName
 * annotation, so Gson can fill it from a response body and Java serialization can carry it.
 * toString dumps every declared field through reflection for logging.
 */
package com.valvazo.Autowash.utilities;

import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.lang.reflect.Field;

public class RealexConsumerResponse implements Serializable {
	
	/**
	 * Gson matches each field to the exact, case-sensitive key in its annotation rather than to
	 * the field name, so renaming a field is harmless but changing an annotation string changes
	 * which key is read.
	 */
	@SerializedName("TIMESTAMP")
	protected String timestamp;
	@SerializedName("MERCHANT_ID")
	protected String merchantId;
	@SerializedName("ACCOUNT")
	protected String account;
	@SerializedName("ORDER_ID")
	protected String orderId;
	@SerializedName("AMOUNT")
	protected String amount;
	@SerializedName("TSS")
	protected String tss;
	@SerializedName("BATCHID")
	protected String batchId;
	@SerializedName("AUTHCODE")
	protected String authcode;
	@SerializedName("RESULT")
	protected String result;
	@SerializedName("CVNRESULT")
	protected String cvnResult;
	@SerializedName("AVSPOSTCODERESULT")
	protected String avsPostcodeResult;
	@SerializedName("AVSADDRESSRESULT")
	protected String avsAddressResult;
	@SerializedName("MESSAGE")
	protected String message;
	@SerializedName("PASREF")
	protected String pasRef;
	@SerializedName("SHA1HASH")
	protected String sha1hash;
	@SerializedName("CAVV")
	protected String cavv;
	@SerializedName("XID")
	protected String xid;
	@SerializedName("ECI")
	protected String eci;
	@SerializedName("REALWALLET_CHOSEN")
	protected String realwalletChosen;
	@SerializedName("HPP_CHOSEN_PMT_REF")
	protected String hppChosenPmtRef;
	@SerializedName("HPP_FRAUDFILTER_RESULT")
	protected String hppFraudfilterResult;
	@SerializedName("HPP_LANG")
	protected String hpp_lang;
	@SerializedName("COMMENT1")
	protected String comment1;
	@SerializedName("COMMENT2")
	protected String comment2;
	@SerializedName("HPP_ORIGIN")
	protected String hppOrigin;
	@SerializedName("CARD_PAYMENT_BUTTON")
	protected String card_payment_button;
	@SerializedName("CARD_STORAGE_ENABLE")
	protected String card_storage_enable;
	@SerializedName("VALIDATE_CARD_ONLY")
	protected String validate_card_only;
	@SerializedName("DCC_ENABLE")
	protected String dcc_enable;
	@SerializedName("HPP_TEMPLATE_TYPE")
	protected String hppTemplateType;
	/**
	 * This key is lower-case, unlike the upper-case keys above, and must match the incoming key
	 * exactly.
	 */
	@SerializedName("pas_uuid")
	protected String pas_uuid;
	@SerializedName("SAVED_PMT_REF")
	protected String savedPmtRef;
	@SerializedName("SAVED_PMT_TYPE")
	protected String savedPmtType;
	@SerializedName("SAVED_PMT_DIGITS")
	protected String savedPmtDigits;
	@SerializedName("SAVED_PMT_EXPDATE")
	protected String savedPmtExpdate;
	@SerializedName("SAVED_PMT_NAME")
	protected String savedPmtName;
	@SerializedName("PAYER_SETUP")
	protected String payerSetup;
	@SerializedName("PAYER_SETUP_MSG")
	protected String payerSetupMsg;
	@SerializedName("PMT_SETUP")
	protected String pmtSetup;
	@SerializedName("PMT_SETUP_MSG")
	protected String pmtSetupMsg;
	@SerializedName("SAVED_PAYER_REF")
	protected String savedPayerRef;

	// Custom Fields
	@SerializedName("appId")
	protected String appId;
	@SerializedName("programName")
	protected String programName;
	@SerializedName("emailAddress")
	protected String emailAddress;
	
	/**
	 * Reflection over RealexConsumerResponse.class lists only the fields declared here, so on a
	 * subclass instance any fields the subclass adds are left out. The fields can be read without
	 * setAccessible because the caller is the declaring class.
	 */
	@Override
	public String toString() {

		StringBuilder consumerResponseDetails = new StringBuilder();
		
		// getDeclaredFields returns fields in no guaranteed order, so the order of entries in the
		// output can differ between runtimes.
		Field[] fields = RealexConsumerResponse.class.getDeclaredFields();
		for (Field field : fields) {

			try {
				// Unset fields print as null, so an empty response gives entries such as [amount =
				// null].
				consumerResponseDetails.append("[" + field.getName() + " = " + field.get(this) + "]");
			} catch (Exception exception) {
				// A field that cannot be read is logged and skipped, and the remaining fields are
				// still appended.
				Log.e("ERROR", "Exception [" + exception.getClass().getSimpleName() + "] Occurred... Message [" + exception.getMessage() + "]");
			}
				
		}

		return consumerResponseDetails.toString();
		
	}

}
