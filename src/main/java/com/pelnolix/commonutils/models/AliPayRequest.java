/*
 * Holds one field that JSON fills by the alipayRequestString name.
 */
package com.pelnolix.commonutils.models;

/**
 * The signed order string that is handed to the Alipay PayTask.
 */
public class AliPayRequest {
    public String alipayRequestString;
}
