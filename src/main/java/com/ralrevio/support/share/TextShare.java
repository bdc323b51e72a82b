/*
 * Opens the system share chooser with a plain-text message and adds a subject only when one is
 * given; LogFormat turns the title and subject into text.
 */
package com.ralrevio.support.share;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.log.LogFormat;

public class TextShare {

    public static void shareText(@NonNull Context context, @NonNull Object title, @Nullable Object subject, @NonNull String msg) {
        final Intent i = new Intent();
        i.setAction(Intent.ACTION_SEND);

        if (subject != null)
            i.putExtra(Intent.EXTRA_SUBJECT, LogFormat.toText(context, subject));

        i.putExtra(Intent.EXTRA_TEXT, msg);
        i.setType("text/plain");
        // The title becomes the chooser's heading.
        context.startActivity(Intent.createChooser(i, LogFormat.toText(context, title)));
    }

}
