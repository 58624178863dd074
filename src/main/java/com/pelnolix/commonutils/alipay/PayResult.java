/*
 * The constructor splits the raw text on semicolons and keeps what lies inside the braces for
 * resultStatus and result; memo is dropped. Empty or null input leaves both fields null.
 */
package com.pelnolix.commonutils.alipay;

import android.text.TextUtils;

/**
 * The text that PayTask.pay returns, in the form "resultStatus={9000};memo={...};result={...}".
 * resultStatus "9000" means paid, "8000" still being processed.
 */
public class PayResult {
    private String rawResult;

    private String resultStatus;

    private String result;

    public PayResult(String rawResult) {
        this.rawResult = rawResult;
        parse();
    }

    public void parse() {
        if (TextUtils.isEmpty(rawResult)) {
            return;
        }
        for (String resultParam : rawResult.split(";")) {
            if (resultParam.startsWith("resultStatus")) {
                resultStatus = getValue(resultParam, "resultStatus");
            } else if (resultParam.startsWith("result")) {
                result = getValue(resultParam, "result");
            }
        }
    }

    private String getValue(String content, String key) {
        String prefix = key + "={";
        // lastIndexOf keeps inner braces, so "result={a}b}" gives "a}b". A part without the prefix
        // or without a closing brace gives null.
        int end = content.lastIndexOf("}");
        if (!content.startsWith(prefix) || end < prefix.length()) {
            return null;
        }
        return content.substring(prefix.length(), end);
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
