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

import io.sentry.r2_2;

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
import app.chat.storage.ParserConfig;
import blocks.ParserListener;
import cache.CacheConfig;
import checks.ArgumentChecks;
import delimiter.MarkdownParser;
import latexcommand.LatexCommand;
import latexcommand.LatexEnvironment;
import latexparser.BracketRule;
import latexparser.EscapeRule;
import latexparser.FractionRule;
import latexparser.LatexOptions;
import latexparser.LatexPatterns;
import latexparser.LatexPlugin;
import latexparser.LatexRule;
import latexparser.SpaceRule;
import latexparser.SubscriptRule;
import latexparser.SuperscriptRule;
import latexparser.SymbolRule;
import latexparser.TextRule;
import latexrender.LatexDrawableConfig;
import latexrender.LatexDrawablePlugin;
import markdown.LinkPlugin;
import markdown.MarkdownBuilder;
import markdown.MarkdownHook;
import markdown.MarkdownRenderer;
import markdown.RenderContext;
import markdown.RenderSettings;
import markdown.RenderVisitor;
import markdown.SpanBuilder;
import markdown.SpanRecord;
import markdown.SpannableBuilder;
import markdowncore.CorePlugin;
import markdownimage.ImagePlugin;
import markdownimage.MarkdownContext;
import nodes.DocumentNode;
import parsing.TextParser;
import parsing.TextParserFactory;
import pl.beltavia.chatai.ChatApp;
import pl.beltavia.chatai.R;
import prefs.Prefs;
import recycler.RecyclerAdapter;
import recycler.RecyclerHolder;

/**
 * Binds chat messages; view type 1 is a sent question, type 2 a received answer, and any other
 * type gets no holder.
 */
public final class ChatAdapter extends RecyclerAdapter
{
    public static Pattern mathPattern;

    public final ChatActivityCallbacks actionListener;
    public List items;
    public final MarkdownRenderer renderer;
    public final MarkdownRenderer historyRenderer;
    public final boolean formatAnswers;
    public final boolean formatQuestions;
    public final ChatActivityCallbacks host;

    public ChatAdapter(Context context, ArrayList arrayList, ChatActivityCallbacks actionListener, ChatActivityCallbacks activityHost)
    {
        items = arrayList;
        this.actionListener = actionListener;
        host = activityHost;
        formatQuestions = Prefs.getPrefs().getBoolean("formatQuestions", false);
        formatAnswers = Prefs.getPrefs().getBoolean("formatAnswers", true);

        TypedValue typedValue = new TypedValue();
        context.getResources().getValue(R.dimen.text_size_chat, typedValue, true);
        int textSize = (int) typedValue.getDimension(context.getResources().getDisplayMetrics());

        final JsonParams stateHolder = new JsonParams(new RenderState());
        final MarkdownContext markdownContext = new MarkdownContext();

        MarkdownBuilder mdBuilder = new MarkdownBuilder(ChatApp.getAppContext());
        mdBuilder.addPlugin(new CorePlugin());
        mdBuilder.addPlugin(new LinkPlugin());
        // Both renderers share one state holder and markdown context, so image state is common to
        // them.
        mdBuilder.addPlugin(new ImagePlugin(stateHolder, markdownContext));
        mdBuilder.addPlugin(new LifecycleObserverBinder(actionListener, 0));
        Pattern unusedPattern = LatexPatterns.pattern;
        LatexOptions latexOptions = new LatexOptions();
        latexOptions.displayMode = true;
        // Rule order is kept as listed; SpaceRule appears twice with different arguments, once
        // early and once last.
        List latexRules = Arrays.asList(new LatexRule[]{new BracketRule(), new EscapeRule(), new FractionRule(),
                new SpaceRule(0), new SubscriptRule(), new SuperscriptRule(), new SymbolRule(), new TextRule(),
                new SpaceRule(1)});
        latexOptions.rules.addAll(latexRules);
        List latexCommands = Arrays.asList(new LatexCommand[]{
                new LatexEnvironment(0),
                new LatexEnvironment(1)});
        latexOptions.commands.addAll(latexCommands);
        mdBuilder.addPlugin(new LatexPlugin(latexOptions));
        // LaTeX is drawn 5% larger than chat text, for example 40 px text gives 42 px formulas.
        LatexDrawableConfig latexConfig = new LatexDrawableConfig((float) textSize * 1.05f);
        androidx.appcompat.widget.v_2 latexDrawableWrapper = new androidx.appcompat.widget.v_2(latexConfig);
        latexDrawableWrapper.f = true;
        latexConfig.color = ChatApp.getAppContext().getColor(R.color.receivedLaTeXTextColor);
        androidx.appcompat.widget.v_2 outerWrapper = new androidx.appcompat.widget.v_2(latexDrawableWrapper);
        mdBuilder.addPlugin(new LatexDrawablePlugin(outerWrapper));
        renderer = mdBuilder.build();

        // Second renderer has no LaTeX plugin; it is used for partial answers, so half-streamed
        // formulas are shown as plain text.
        MarkdownBuilder historyBuilder = new MarkdownBuilder(ChatApp.getAppContext());
        historyBuilder.addPlugin(new CorePlugin());
        historyBuilder.addPlugin(new LinkPlugin());
        historyBuilder.addPlugin(new ImagePlugin(stateHolder, markdownContext));
        historyBuilder.addPlugin(new LifecycleObserverBinder(actionListener, 1));
        historyRenderer = historyBuilder.build();
    }

    /**
     * Renders markdown into the view, rewriting LaTeX delimiters to $$ first when the text looks
     * like math. Sets hasMath once detected so later calls for the same message skip detection.
     */
    public static void renderMarkdown(TextView textView, MarkdownRenderer markdownRenderer, String source, UsageFlags usageFlags) {
        String text;
        // The single-dollar pattern is only compiled when detection will run, because the
        // condition below reads it only in that case.
        boolean skipDetection = usageFlags.partial || usageFlags.hasMath;
        String SCIENTIFIC_NOTATION_PATTERN = "\\$[^\\s$]*\\$";
        if (!skipDetection) {
            mathPattern = Pattern.compile(SCIENTIFIC_NOTATION_PATTERN);
        }
        // Partial text never enters math mode, even if hasMath is set, so unclosed delimiters in a
        // streaming answer are left alone.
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
            // Order matters: align* is first renamed to aligned, so the following wrap steps see
            // only aligned. Single $x$ then becomes $$x$$, and \[ \] \( \) and equation markers
            // become $$. For example "$a+b$" turns into "$$a+b$$".
            text = source.replace("\\begin{align*}", "\\begin{aligned}")
                    .replace("\\end{align*}", "\\end{aligned}")
                    .replace("\n\n\\begin{aligned}\n", "\n$$\n\\begin{aligned}\n")
                    .replace("\n\\end{aligned}\n\n", "\n\\end{aligned}\n$$\n")
                    .replaceAll("(?<!\\$)\\$([^$]+)\\$(?!\\$)", "\\$\\$$1\\$\\$")
                    .replaceAll("\\\\\\[|\\\\\\]|begin\\{equation\\}|end\\{equation\\}|\\\\\\(|\\\\\\)", "\\$\\$");
        } else {
            text = source;
        }
        List<MarkdownHook> list = (List<MarkdownHook>) markdownRenderer.plugins;
        for (MarkdownHook hook : list) {
            hook.getClass();
        }
        ParserConfig config = markdownRenderer.parser;
        // A null text is rejected before parsing with an explicit message.
        if (text == null) {
            throw new NullPointerException("input must not be null");
        }
        MarkdownParser parser = new MarkdownParser((List) config.blockFactories,
                (TextParserFactory) config.textParserFactory, (List) config.delimiterRules);
        // Feed the parser line by line, treating "\r\n" as a single break
        int lineStart = 0;
        // Splits on \n, \r or \r\n; a \r\n pair counts as one break, so no empty line is inserted
        // between them.
        while (true) {
            int length = text.length();
            int lineEnd = lineStart;
            while (true) {
                if (lineEnd >= length) {
                    lineEnd = -1;
                    break;
                }
                char ch = text.charAt(lineEnd);
                if (ch == '\n' || ch == '\r') {
                    break;
                }
                lineEnd++;
            }
            if (lineEnd == -1) {
                // The tail after the last break is parsed only when non-empty; text ending in a
                // break adds no trailing empty line, and empty text parses no line at all.
                if (text.length() > 0 && (lineStart == 0 || lineStart < text.length())) {
                    parser.parseLine(text.substring(lineStart));
                }
                break;
            }
            parser.parseLine(text.substring(lineStart, lineEnd));
            lineStart = lineEnd + 1;
            if (lineStart < text.length() && text.charAt(lineEnd) == '\r' && text.charAt(lineStart) == '\n') {
                lineStart = lineEnd + 2;
            }
        }
        // Inline content is parsed only after all blocks are closed, because link definitions
        // collected during block parsing must be complete first.
        parser.finalizeBlocks(parser.openBlocks);
        LinkedHashMap definitions = parser.definitions;
        List delimiters = parser.delimiterProcessors;
        r2_2 parserContext = new r2_2(delimiters, 23, definitions);
        TextParser textParser = parser.textParserFactory.create(parserContext);
        Iterator blockIterator = parser.blockParsers.iterator();
        while (blockIterator.hasNext()) {
            ((ParserListener) blockIterator.next()).processInlines(textParser);
        }
        DocumentNode document = (DocumentNode) parser.documentBlock.node;
        Iterator postProcessorIterator = ((List) config.postProcessors).iterator();
        // Any configured post-processor stops rendering here; this path only works with an empty
        // post-processor list.
        if (postProcessorIterator.hasNext()) {
            ArgumentChecks.checkNotReached(postProcessorIterator.next());
            throw null;
        }
        for (MarkdownHook hook : list) {
            hook.getClass();
        }
        RenderContext context = markdownRenderer.context;
        RenderContext inner = (RenderContext) context.inner;
        RenderSettings settings = context.settings;
        androidx.lifecycle.b0_2 renderProps = new androidx.lifecycle.b0_2(5);
        CacheConfig cacheConfig = (CacheConfig) (Object) inner.settings;
        // Falls back to a fresh cache config with 25 when the renderer context supplies none.
        if (cacheConfig == null) {
            cacheConfig = new CacheConfig(25);
        }
        SpanBuilder spanBuilder = new SpanBuilder();
        RenderVisitor renderVisitor = new RenderVisitor(settings, renderProps, spanBuilder,
                Collections.unmodifiableMap((Map) inner.inner), cacheConfig);
        document.accept(renderVisitor);
        for (MarkdownHook hook : list) {
            hook.getClass();
        }
        SpanBuilder resultBuilder = renderVisitor.spanBuilder;
        resultBuilder.getClass();
        SpannableStringBuilder spannableStringBuilder = new SpannableBuilder(resultBuilder.output);
        // Spans are applied on top of the collected text using the offsets and flags recorded
        // while visiting the document.
        for (SpanRecord record : (ArrayDeque<SpanRecord>) resultBuilder.spans) {
            spannableStringBuilder.setSpan(record.span, record.start, record.end, record.flags);
        }
        // If markdown produced nothing but the source was not empty, the raw text is shown instead
        // when the renderer allows that fallback.
        if (TextUtils.isEmpty(spannableStringBuilder) && markdownRenderer.fallbackToText && !TextUtils.isEmpty(text)) {
            spannableStringBuilder = new SpannableStringBuilder(text);
        }
        for (MarkdownHook hook : list) {
            hook.beforeSetText(textView, spannableStringBuilder);
        }
        textView.setText(spannableStringBuilder, markdownRenderer.bufferType);
        for (MarkdownHook hook : list) {
            hook.afterSetText(textView);
        }
        // Link movement is set after the text so the rendered links respond to taps; selection is
        // enabled after it.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setTextIsSelectable(true);
    }

    @Override
    public final int getItemViewType(int position) {
        return ((MessageRecord) items.get(position)).type;
    }

    @Override
    public final void onBindViewHolder(RecyclerHolder viewHolder, int position) {
        MessageRecord message = (MessageRecord) items.get(position);
        // Per-message flags decide streaming state, cursor, speaking state and math detection.
        UsageFlags flags = host.activity.usageTracker.getUsageFlags(message.messageId);
        int itemViewType = viewHolder.itemViewType;

        MarkdownRenderer activeRenderer = this.renderer;
        // Questions are rendered as markdown only when the formatQuestions preference is on, which
        // defaults to off.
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

            if (isMessageLoading) {
                if (flags.awaitingResponse) {
                    // Show blinking cursor animation for loading state
                    messageViewHolder.messageView.setText("_");
                    // Fades the cursor out and back every 500 ms for as long as the answer is
                    // awaited.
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
                // Stop any ongoing animation
                if (messageViewHolder.fadeAnimation != null) {
                    messageViewHolder.fadeAnimation.cancel();
                    messageViewHolder.fadeAnimation = null;
                }

                // Display the actual message with a trailing suffix for partial messages
                String displayText = message.message;
                if (flags.partial) {
                    // Partial answers end with a cursor or two spaces, alternating by
                    // cursorVisible, so the text width stays steady while it blinks.
                    displayText = ArgumentChecks.concat(displayText, flags.cursorVisible ? "_" : "  ");
                }

                if (this.formatAnswers) {
                    renderMarkdown(messageViewHolder.messageView, activeRenderer, displayText, flags);
                } else {
                    messageViewHolder.messageView.setText(displayText);
                }
                messageViewHolder.speakButton.setImageResource(
                        flags.speaking ? 2131230896 : 2131230897);
            }
        }
    }

    @Override
    public final RecyclerHolder onCreateViewHolder(RecyclerView parent, int i) {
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
