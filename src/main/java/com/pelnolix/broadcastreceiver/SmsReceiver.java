/*
 * Watches incoming SMS broadcasts and passes a six-character verification code to the registered
 * SmsCodeListener whenever a message body starts with a fixed bracketed prefix. Matching messages
 * are dropped while no listener is set.
 */
package com.pelnolix.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

public class SmsReceiver extends BroadcastReceiver {

    private SmsCodeListener listener = null;

    public void setListener(SmsCodeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Object[] pdus;
        if ("android.provider.Telephony.SMS_RECEIVED".equals(intent.getAction())) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                try {
                    pdus = (Object[]) bundle.get("pdus");
                    for (int i=0; i<pdus.length; i++) {
                        SmsMessage msg = SmsMessage.createFromPdu((byte[]) pdus[i]);
                        if (msg.getMessageBody().startsWith("【享印校园】验证码") && listener != null) {
                            // The prefix is nine characters long, so substring(9, 15) takes the
                            // six characters right after it. A shorter body throws, and the catch
                            // below then skips the remaining PDUs.
                            listener.onCodeReceived(msg.getMessageBody().substring(9, 15));
                        }
                    }
                } catch (Exception e) {

                }
            }
        }
    }

    public interface SmsCodeListener {
        public void onCodeReceived(String code);
    }
}
