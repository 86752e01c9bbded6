/*
 * ClipboardHelper is tested on Robolectric's clipboard. Copying takes a Context, reading takes
 * none, and a clip that is not plain text reads back as an empty string rather than null.
 */
package com.zendalin.unity.clip_data;

import static org.junit.Assert.assertEquals;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClipboardHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void copyThenReadGivesEachTextBack() throws Exception {
        ClipboardHelper.copyTextToClipboard(context, "first text");
        assertEquals("first text", ClipboardHelper.getTextFromClipboard());
        // A second copy must replace the first, not be appended to it.
        ClipboardHelper.copyTextToClipboard(context, "second text");
        assertEquals("second text", ClipboardHelper.getTextFromClipboard());
    }

    @Test
    public void readGivesEmptyWhenClipIsNotPlainText() throws Exception {
        ClipboardHelper.copyTextToClipboard(context, "plain");
        ClipboardManager manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The HTML clip still carries the text "bold", yet the expected result is "". So the
        // helper goes by the clip's type, not by whether an item holds text.
        manager.setPrimaryClip(ClipData.newHtmlText("page", "bold", "<b>bold</b>"));
        assertEquals("", ClipboardHelper.getTextFromClipboard());
    }
}
