/*
 * Binds chat messages to RecyclerView rows: each MessageRecord's type picks a sent row (1) or a
 * received row (2), and the UsageFlags fetched per message from the host activity's chat view
 * model drive loading, streaming, speaking and math handling. Two Markwon renderers are built once
 * in the constructor. Partial received messages use the one without LaTeX, and every other render
 * uses the full one. renderMarkdown is the shared rendering path: it may rewrite math delimiters
 * to $$ first, and it sets hasMath on the flags so later binds skip detection.
 */
package app.chat;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.noties.markwon.Markwon;
import io.noties.markwon.core.CorePlugin;
import io.noties.markwon.ext.latex.JLatexMathPlugin;
import io.noties.markwon.inlineparser.MarkwonInlineParserPlugin;
import io.noties.markwon.linkify.LinkifyPlugin;
import io.noties.markwon.syntax.Prism4jTheme;
import io.noties.markwon.syntax.Prism4jThemeDefault;
import io.noties.markwon.syntax.SyntaxHighlightPlugin;
import io.noties.prism4j.Prism4j;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import app.chat.storage.MessageRecord;
import pl.beltavia.chatai.ChatApp;
import pl.beltavia.chatai.R;
import prefs.Prefs;

public final class ChatAdapter extends RecyclerView.Adapter
{
    /**
     * Compiled by renderMarkdown whenever detection runs, and matched only right after that
     * compile, so a value left from an earlier call is never the one read.
     */
    public static Pattern mathPattern;

    /**
     * Passed to every view holder and to both renderers' LifecycleObserverBinder; the activity's
     * chat view model is reached through host instead.
     */
    public final ChatActivityCallbacks actionListener;
    /**
     * The caller's list itself, not a copy; entries are MessageRecord, and positions and
     * getItemCount follow it directly, so a change to it needs a notify call from the caller.
     */
    public List items;
    public final Markwon renderer;
    public final Markwon historyRenderer;
    /**
     * Both preferences are read once here (formatAnswers defaults to true, formatQuestions to
     * false), so a change takes effect only in a new adapter.
     */
    public final boolean formatAnswers;
    public final boolean formatQuestions;
    public final ChatActivityCallbacks host;

    public ChatAdapter(Context context, ArrayList arrayList, ChatActivityCallbacks actionListener, ChatActivityCallbacks activityHost)
    {
        items = arrayList;
        this.actionListener = actionListener;
        host = activityHost;
        formatQuestions = Prefs.prefs().getBoolean("formatQuestions", false);
        formatAnswers = Prefs.prefs().getBoolean("formatAnswers", true);

        // Resolves the chat text size to whole pixels so formulas match it: a 16 px size gives
        // LaTeX at 16.8 px.
        TypedValue typedValue = new TypedValue();
        context.getResources().getValue(R.dimen.text_size_chat, typedValue, true);
        int textSize = (int) typedValue.getDimension(context.getResources().getDisplayMetrics());

        final Prism4j prism4j = new Prism4j(new GrammarLocatorImpl());
        final Prism4jTheme prism4jTheme = Prism4jThemeDefault.create();

        Markwon.Builder mdBuilder = Markwon.builderNoCore(ChatApp.getAppContext());
        mdBuilder.usePlugin(CorePlugin.create());
        mdBuilder.usePlugin(LinkifyPlugin.create());
        // Both renderers share one Prism4j (code highlighting) and one highlighting theme.
        mdBuilder.usePlugin(SyntaxHighlightPlugin.create(prism4j, prism4jTheme));
        mdBuilder.usePlugin(new LifecycleObserverBinder(actionListener, 0));
        // Needed for the inline formulas enabled below; the history builder has neither this nor
        // the LaTeX plugin, so it leaves formulas as text.
        mdBuilder.usePlugin(MarkwonInlineParserPlugin.create());
        JLatexMathPlugin.Builder latexConfig = JLatexMathPlugin.builder(textSize * 1.05f);
        latexConfig.inlinesEnabled(true);
        latexConfig.theme().textColor(ChatApp.getAppContext().getColor(R.color.receivedLaTeXTextColor));
        mdBuilder.usePlugin(JLatexMathPlugin.create(latexConfig.build()));
        renderer = mdBuilder.build();

        // Same setup without the inline parser and LaTeX plugins, and with binder kind 1 instead
        // of 0.
        Markwon.Builder historyBuilder = Markwon.builderNoCore(ChatApp.getAppContext());
        historyBuilder.usePlugin(CorePlugin.create());
        historyBuilder.usePlugin(LinkifyPlugin.create());
        historyBuilder.usePlugin(SyntaxHighlightPlugin.create(prism4j, prism4jTheme));
        historyBuilder.usePlugin(new LifecycleObserverBinder(actionListener, 1));
        historyRenderer = historyBuilder.build();
    }

    /**
     * Renders source into textView, first converting LaTeX-style input to $$ delimiters when math
     * is detected. Partial text is never checked or rewritten. Once math is found, hasMath stays
     * set on usageFlags, so later calls with the same flags rewrite without checking again.
     */
    public static void renderMarkdown(TextView textView, Markwon markdownRenderer, String source, UsageFlags usageFlags) {
        String text;
        boolean skipDetection = usageFlags.partial || usageFlags.hasMath;
        String SCIENTIFIC_NOTATION_PATTERN = "\\$[^\\s$]*\\$";
        if (!skipDetection) {
            mathPattern = Pattern.compile(SCIENTIFIC_NOTATION_PATTERN);
        }
        // Paired markers such as \[ with \] only count together, because && binds before ||. The
        // last check catches short spans like $x^2$ but not "$5 and $10", since the pattern allows
        // no whitespace between the dollars.
        if (!usageFlags.partial && (usageFlags.hasMath ||
                source.contains("$$\n") || source.contains("$\\") ||
                source.contains("\\frac") || source.contains("\\cdot") || source.contains("\\ldots") ||
                source.contains("\\[") && source.contains("\\]") ||
                source.contains("\\(") && source.contains("\\)") ||
                source.contains("begin{equation}") && source.contains("end{equation}") ||
                source.contains("begin{align*}") && source.contains("end{align*}") ||
                source.contains("begin{aligned}") && source.contains("end{aligned}") ||
                mathPattern.matcher(source).find()
        )) {
            usageFlags.hasMath = true;
            // align* is renamed before the wrapping steps so those blocks get wrapped too. A
            // blank-line-separated aligned block gets $$ lines around it, and a lone $x$ becomes
            // $$x$$ while the lookarounds leave existing $$ alone. Then each \[, \], \(, \),
            // \begin{equation} and \end{equation} becomes $$, so \(a+b\) turns into $$a+b$$.
            text = source.replace("\\begin{align*}", "\\begin{aligned}")
                    .replace("\\end{align*}", "\\end{aligned}")
                    .replace("\n\n\\begin{aligned}\n", "\n$$\n\\begin{aligned}\n")
                    .replace("\n\\end{aligned}\n\n", "\n\\end{aligned}\n$$\n")
                    .replaceAll("(?<!\\$)\\$([^$]+)\\$(?!\\$)", "\\$\\$$1\\$\\$")
                    .replaceAll("\\\\\\[|\\\\\\]|\\\\begin\\{equation\\}|\\\\end\\{equation\\}|\\\\\\(|\\\\\\)", "\\$\\$");
        } else {
            text = source;
        }
        // Null gets here only for partial input; in every other case, null source fails earlier in
        // the detection or rewrite calls.
        if (text == null) {
            throw new NullPointerException("input must not be null");
        }
        markdownRenderer.setMarkdown(textView, text);
        // Link movement is set after the text so the rendered links respond to taps; selection is
        // enabled before it, as enabling it sets the arrow-key movement.
        textView.setTextIsSelectable(true);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public final int getItemViewType(int position) {
        // Returns the record's type unchanged; onCreateViewHolder builds holders only for 1 (sent)
        // and 2 (received), and returns null for any other type.
        return ((MessageRecord) items.get(position)).type;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        MessageRecord message = (MessageRecord) items.get(position);
        // Flags are fetched on every bind, and renderMarkdown may set hasMath on them.
        UsageFlags flags = host.activity.chatViewModel.getState(message.messageId);
        int itemViewType = viewHolder.getItemViewType();

        Markwon activeRenderer = this.renderer;
        if (itemViewType == 1) {
            EditMessageViewHolder userViewHolder = (EditMessageViewHolder) viewHolder;
            if (this.formatQuestions) {
                renderMarkdown(userViewHolder.messageView, activeRenderer, message.message, flags);
            } else {
                userViewHolder.messageView.setText(message.message);
            }
        } else if (itemViewType == 2) {
            MessageViewHolder messageViewHolder = (MessageViewHolder) viewHolder;

            // Use the renderer without LaTeX support for partial messages
            if (flags.partial) {
                activeRenderer = this.historyRenderer;
            }

            // Button visibility based on message loaded status
            boolean isMessageLoading = message.message == null;
            messageViewHolder.shareButton.setVisibility(isMessageLoading ? View.INVISIBLE : View.VISIBLE);
            messageViewHolder.copyButton.setVisibility(isMessageLoading ? View.INVISIBLE : View.VISIBLE);
            messageViewHolder.speakButton.setVisibility(isMessageLoading ? View.INVISIBLE : View.VISIBLE);

            // Set text color and typeface
            messageViewHolder.messageView.setTextColor(ChatApp.getAppContext().getColor(R.color.receivedTextColor));
            messageViewHolder.messageView.setTypeface(null, Typeface.NORMAL);

            // Stop any ongoing animation
            if (messageViewHolder.fadeAnimation != null) {
                messageViewHolder.fadeAnimation.cancel();
                messageViewHolder.fadeAnimation = null;
            }

            if (isMessageLoading) {
                if (flags.loading) {
                    // Show blinking cursor animation for loading state
                    messageViewHolder.messageView.setText("_");
                    // Fades from opaque to transparent over 500 ms, then reverses, repeating
                    // forever, so one full blink takes 1 s; only a later bind of this holder
                    // cancels it.
                    messageViewHolder.fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
                    messageViewHolder.fadeAnimation.setDuration(500);
                    messageViewHolder.fadeAnimation.setRepeatMode(Animation.REVERSE);
                    messageViewHolder.fadeAnimation.setRepeatCount(Animation.INFINITE);
                    messageViewHolder.messageView.startAnimation(messageViewHolder.fadeAnimation);
                } else {
                    // Show "no response" message
                    messageViewHolder.messageView.setText(R.string.no_response);
                    messageViewHolder.messageView.setTextColor(ChatApp.getAppContext().getColor(R.color.receivedNoResponseTextColor));
                    messageViewHolder.messageView.setTypeface(null, Typeface.ITALIC);
                }
            } else {
                // Display the actual message with a trailing suffix for partial messages
                String displayText = message.message;
                // Each bind picks "_" or two spaces from cursorVisible, so the cursor shows or
                // hides with that flag.
                if (flags.partial) {
                    displayText = displayText + (flags.cursorVisible ? "_" : "  ");
                }

                if (this.formatAnswers) {
                    // Partial text arrives with partial set, so it is rendered without math
                    // detection or rewriting.
                    renderMarkdown(messageViewHolder.messageView, activeRenderer, displayText, flags);
                } else {
                    messageViewHolder.messageView.setText(displayText);
                }
                messageViewHolder.speakButton.setImageResource(
                        flags.speaking ? R.drawable.baseline_volume_off_24 : R.drawable.baseline_volume_up_24);
            }
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(android.view.ViewGroup parent, int i) {
        LayoutInflater from = LayoutInflater.from(parent.getContext());
        ChatActivityCallbacks callbacks = this.actionListener;
        if (i != 1) {
            if (i != 2) {
                return null;
            }
            View inflate = from.inflate(R.layout.item_chat_received, parent, false);
            return new MessageViewHolder(inflate, callbacks);
        }
        View inflate2 = from.inflate(R.layout.item_chat_sent, parent, false);
        return new EditMessageViewHolder(inflate2, callbacks);
    }


    @Override
    public final int getItemCount() {
        return this.items.size();
    }

}
