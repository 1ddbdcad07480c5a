/*
 * Joins text segments into one SpannableString and applies each segment's spans to exactly the
 * character range that segment covers. Callers get a builder from create, chain addSegment and
 * addSpan, then call build once all segments are added.
 */
package com.drabelix.reader.internal.util;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class SpanTextBuilder {

    /**
     * Insertion order here is the order the texts appear in the built string.
     */
    private List<SpanSegment> segments = new ArrayList<SpanSegment>();

    public static SpanTextBuilder create(){
        return new SpanTextBuilder();
    }

    private SpanTextBuilder(){}

    /**
     * Returns the new segment so spans can be chained onto it. Null or empty text is accepted but
     * skipped by build.
     */
    public SpanSegment addSegment(String text){
        SpanSegment segment = new SpanSegment(text);
        segments.add(segment);
        return segment;
    }

    /**
     * Runs two passes: the first joins non-empty texts and totals their length, and the second
     * recomputes the same offsets to place spans. Returns null when no segment has text. For
     * example, "ab", "", "cde" gives "abcde", with the first segment's spans on 0..2, the empty
     * segment and its spans skipped, and the third segment's spans on 2..5.
     */
    public SpannableString build(){

        SpannableString ss = null;

        StringBuilder ssb = new StringBuilder();
        int start = 0;
        int end = 0;
        for (SpanSegment segment : segments){
            if (TextUtils.isEmpty(segment.text)){
                continue;
            }
            end += segment.text.length();
            ssb.append(segment.text);
        }

        if (end > 0) {
            ss = new SpannableString(ssb.toString());
            // The second pass starts from zero again so its offsets match the joined text.
            end = 0;
            for (SpanSegment segment : segments){

                if (TextUtils.isEmpty(segment.text)){
                    continue;
                }

                end = end + segment.text.length();
                List<Object> list = segment.spans;
                if (list != null){
                    for (Object span : list){
                        // Null spans are skipped. SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted
                        // later at either edge outside the span.
                        if (span != null)
                            ss.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }

                start += segment.text.length();
            }
        }

        return ss;
    }

    /**
     * Holds one piece of text and the span objects to cover it, in the order they were added.
     */
    public static class SpanSegment{
        String text;
        List<Object> spans;

        public SpanSegment(String text){
            this.text = text;
            spans = new ArrayList<Object>();
        }

        public SpanSegment addSpan(Object span){
            spans.add(span);
            return this;
        }
    }
}
