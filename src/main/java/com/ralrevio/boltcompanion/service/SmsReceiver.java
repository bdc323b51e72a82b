/*
 * Handles the SMS-received broadcast. It joins the parts of the incoming message into one body,
 * resolves the sender to a contact name where one is found, and passes both to onSmsReceived.
 * onSmsReceived does nothing here and is left for subclasses to override.
 */
package com.ralrevio.boltcompanion.service;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import app.helpers.ContactsHelper;
import app.receiver.SimpleReceiver;

public class SmsReceiver extends SimpleReceiver {

    private static final String SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED";

    @Override
    protected final void onIntentReceived(@NonNull String action, @NonNull Intent intent) {
        Context context = getContext();
        // Without a context, contact names cannot be looked up, so the broadcast is ignored.
        if (context == null) return;

        if (!action.equals(SMS_RECEIVED_ACTION)) return;

        handleSms(context, intent);
    }

    @Override
    protected final void configureFilter(@NonNull IntentFilter intentFilter) {
        intentFilter.addAction(SMS_RECEIVED_ACTION);
    }

    protected void handleSms(@NonNull Context context, @NonNull Intent intent) {
        if (intent.getExtras() == null) {
            return;
        }

        SmsMessage[] smsMessages = Telephony.Sms.Intents.getMessagesFromIntent(intent);

        StringBuilder bodyTextBuilder = new StringBuilder();
        String senderAddress = "";

        // A part with no sender address is skipped, body included. The sender kept is the one from
        // the last accepted part. Parts "Hel" and "lo" join into "Hello".
        for (SmsMessage smsMessage : smsMessages) {
            if (smsMessage == null) {
                continue;
            }

            String displayAddress = smsMessage.getDisplayOriginatingAddress();
            if (displayAddress == null || TextUtils.isEmpty(displayAddress)) {
                continue;
            }

            String contactName = ContactsHelper.getContactName(context, displayAddress);
            if (contactName != null) {
                displayAddress = contactName;
            }

            senderAddress = displayAddress;

            String displayBody = smsMessage.getDisplayMessageBody();
            if (displayBody != null) {
                bodyTextBuilder.append(displayBody);
            }
        }

        // Runs even when no part was accepted, in which case both the sender and the body are
        // empty strings.
        onSmsReceived(senderAddress, bodyTextBuilder.toString());
    }

    protected void onSmsReceived(@NonNull String senderName, @NonNull String body) {
    }
}
