package com.garvevel.smsgateway;

import android.content.Context;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;

import java.util.ArrayList;

public class SmsSender {

    // Sends the message through the SIM of the default SMS subscription and returns its number of parts
    public static int sendSms(Context context, String phone, String message) {
        SmsManager smsManager = SmsManager.getSmsManagerForSubscriptionId(SubscriptionManager.getDefaultSmsSubscriptionId());
        ArrayList<String> parts = smsManager.divideMessage(message);
        if (parts.size() > 1) {
            smsManager.sendMultipartTextMessage(phone, null, parts, null, null);
        } else {
            smsManager.sendTextMessage(phone, null, message, null, null);
        }
        return parts.size();
    }
}
