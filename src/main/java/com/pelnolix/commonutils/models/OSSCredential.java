package com.pelnolix.commonutils.models;

import java.util.Date;

/**
 * Capitalised field names match the payload keys as written; renaming them breaks the mapping.
 */
public class OSSCredential {

    /**
     * Expiration : 2018-01-17T13:28:29Z
     * AccessKeyId : YOUR_ACCESS_KEY_ID
     * AccessKeySecret : YOUR_ACCESS_KEY_SECRET
     * SecurityToken : YOUR_SECURITY_TOKEN
     */

    public Date Expiration;
    public String AccessKeyId;
    public String AccessKeySecret;
    public String SecurityToken;
}
