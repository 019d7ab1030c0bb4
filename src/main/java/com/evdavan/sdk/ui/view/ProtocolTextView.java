/*
 * Turns each URL link in the view's text into a clickable span that reports the link's URL to the
 * listener. The span looks up mListener at tap time, so a listener set after construction still
 * receives clicks. Each constructor calls bindLinks once, after the superclass has set any text
 * from the layout attributes, and the rewritten text is set back on the view.
 */
package com.evdavan.sdk.ui.view;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * Terms text with links. The text is HTML (for example "I agree to the
 * &lt;a href="..."&gt;user agreement&lt;/a&gt;"); a tap on a link hands its URL to the listener
 * instead of opening a browser.
 */
public class ProtocolTextView extends TextView {

    public interface OnProtocolClickListener {
        void onProtocolClick(String url);
    }

    private OnProtocolClickListener mListener;

    public ProtocolTextView(Context context) {
        super(context);
        bindLinks();
    }

    public ProtocolTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        bindLinks();
    }

    public ProtocolTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        bindLinks();
    }

    public void setProtocolClickListener(OnProtocolClickListener listener) {
        mListener = listener;
    }

    private void bindLinks() {
        CharSequence text = getText();
        // Text that already carries spans, such as a styled string resource, is kept as is; plain
        // text is parsed as HTML so its anchor tags become URL spans.
        Spanned spanned = text instanceof Spanned ? (Spanned) text : Html.fromHtml(text.toString());
        SpannableStringBuilder builder = new SpannableStringBuilder(spanned);
        for (final URLSpan span : builder.getSpans(0, builder.length(), URLSpan.class)) {
            int start = builder.getSpanStart(span);
            int end = builder.getSpanEnd(span);
            // The URL span is removed so a tap runs only the replacement span and not the URL
            // span's own click, which would open the URL; the removed span is still captured to
            // supply its URL.
            builder.removeSpan(span);
            builder.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (mListener != null) {
                        mListener.onProtocolClick(span.getURL());
                    }
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setText(builder);
        // Without a link movement method, taps on the clickable spans would never reach onClick.
        setMovementMethod(LinkMovementMethod.getInstance());
    }
}
