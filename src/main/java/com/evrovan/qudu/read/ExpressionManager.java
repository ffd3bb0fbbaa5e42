/*
 * Loads the emoji face table from the asset "face" into a static list that every instance shares,
 * then uses it to turn bracketed tokens in a SpannableString into ImageSpans. Each asset line is
 * "resourceName,text" and is paired with the drawable of that name. The list ends with a
 * delete-icon entry whose name and text are empty. getFaces and addExpressions both load the table
 * on first use, so either one can be called first.
 */
package com.evrovan.qudu.read;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;

import com.evrovan.qudu.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExpressionManager {
    public static class FaceEntry {

        public Bitmap bitmap;
        public final String resName;
        public final String text;

        public FaceEntry(Bitmap bitmap, String resName, String text) {
            this.bitmap = bitmap;
            this.resName = resName;
            this.text = text;
        }
    }

    private Context context = null;
    /**
     * Static and filled once per process; after the first load, later calls reuse the same list.
     */
    private static List<FaceEntry> faceList;

    public ExpressionManager(Context context) {
        this.context = context;
    }

    public List<FaceEntry> getFaces() {
        loadFaces();
        return faceList;
    }

    private void loadFaces() {
        if (faceList == null) {
            faceList = new ArrayList<>();
            try {
                String config = org.apache.commons.io.IOUtils.toString(context.getResources().getAssets().open("face"), "UTF-8");
                // Lines are split on CRLF, and each line must contain a comma so that faceInfo[1]
                // exists.
                String[] faceItems = config.split("\r\n");
                for (String item : faceItems) {
                    String[] faceInfo = item.split(",");
                    final String name = faceInfo[0];
                    final String text = faceInfo[1];
                    Bitmap bitmap = loadFaceBitmap(name);
                    // When a name has no drawable, getIdentifier returns 0, decodeResource returns
                    // null, and the entry is left out.
                    if (bitmap != null) {
                        faceList.add(new FaceEntry(bitmap, name, text));
                    }
                }

                Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.comment_face_delete_ic);
                // The delete icon always comes last with empty text; the match pattern needs at
                // least one character between brackets, so this entry is never matched by text.
                faceList.add(new FaceEntry(bitmap, "", ""));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private Bitmap loadFaceBitmap(String name) {
        ApplicationInfo appInfo = context.getApplicationInfo();
        int resId = context.getResources().getIdentifier(name, "drawable", appInfo.packageName);
        return BitmapFactory.decodeResource(context.getResources(), resId);
    }

    /**
     * Only a SpannableString is decorated, and its spans are set in place on the same object that
     * is returned. Any other CharSequence fails the cast, the exception is logged, and the text
     * comes back unchanged.
     */
    public CharSequence addExpressions(CharSequence text) {
        loadFaces();
        // Matches "[" followed by one or more non-bracket characters and then "]": "[ab]" matches,
        // while "[]" does not match.
        Pattern pattern = Pattern.compile("\\[[^\\[\\]]+\\]", Pattern.CASE_INSENSITIVE);
        try {
            SpannableString spannable = (SpannableString) text;
            applySpans(context, spannable, pattern, 0);
        } catch (Exception e) {
            Log.e("dealExpression", e.getMessage());
        }
        return text;
    }

    /**
     * Spans the first known face found at or after start, then recurses from that face's end with
     * a new matcher and stops its own loop; unknown tokens are skipped. For "x[a][b]" with both
     * known, [a] gets 1..4, then the recursive call from 4 skips [a] and spans [b] at 4..7. Since
     * 7 equals the length, it stops there.
     */
    private void applySpans(Context context, SpannableString spannableString, Pattern pattern, int start) throws Exception {
        Matcher matcher = pattern.matcher(spannableString);
        while (matcher.find()) {
            String key = matcher.group();
            if (matcher.start() < start) {
                continue;
            }
            FaceEntry faceEntry = findFace(key);
            if (faceEntry == null) {
                continue;
            }

            Bitmap bitmap = faceEntry.bitmap;
            ImageSpan imageSpan = new ImageSpan(context, bitmap);
            int end = matcher.start() + key.length();
            spannableString.setSpan(imageSpan, matcher.start(), end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            if (end < spannableString.length()) {
                applySpans(context, spannableString, pattern, end);
            }
            break;
        }
    }

    /**
     * Compares each entry's text with the whole bracketed token using equals, so "[a]" and "[A]"
     * are different keys.
     */
    public FaceEntry findFace(String text) {
        if (faceList != null && faceList.size() > 0) {
            for (FaceEntry entry : faceList) {
                if (entry.text.equals(text)) {
                    return entry;
                }
            }
        }
        return null;
    }
}
