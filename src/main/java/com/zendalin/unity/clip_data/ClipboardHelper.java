/*
 * Writes plain text to the system clipboard and reads it back, sharing one static ClipboardManager
 * between the two calls. Only copyTextToClipboard fetches that manager, so reading returns an
 * empty string until a copy has run at least once.
 */
package com.zendalin.unity.clip_data;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;

public class ClipboardHelper
{
    public static ClipboardManager clipboard;
    public static  void copyTextToClipboard(Context context, String text) throws  Exception
    {
        clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

        // Creates a new text clip to put on the clipboard
        ClipData clip = ClipData.newPlainText("faceSlot", text);

        // Set the clipboard's primary clip.
        clipboard.setPrimaryClip(clip);
    }

    public static String getTextFromClipboard()
    {
        if (clipboard != null && clipboard.hasPrimaryClip()) {
            if (clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                // Only the first item of the primary clip is read, and only when the clip is
                // described as plain text.
                return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
            }
        }

        return "";
    }
}
