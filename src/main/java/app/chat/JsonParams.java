package app.chat;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.accessibility.AccessibilityNodeInfo;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingResult;

import io.noties.prism4j.GrammarImpl;
import io.noties.prism4j.PatternImpl;
import io.noties.prism4j.Prism4j;
import io.noties.prism4j.SyntaxImpl;
import io.noties.prism4j.TextImpl;
import io.noties.prism4j.TokenImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import pl.beltavia.chatai.ChatActivity;
import pl.beltavia.chatai.ChatApp;
import pl.beltavia.chatai.HistoryActivity;
import pl.beltavia.chatai.IntroActivity;
import pl.beltavia.chatai.log.LogDatabase;

import app.api.ApiClient;
import app.api.ChatApi;
import app.api.PurchaseRequest;
import analytics.Analytics;
import analytics.AnalyticsClient;
import util.DateUtils;

/**
 * Multi-purpose helper: builds JSON parameters, tokenizes text with grammars
 * and handles billing, list and dialog callbacks for the wrapped object.
 */
public final class JsonParams implements OnItemClickListener, IndexListener, PurchasesUpdatedListener, PurchasesResponseListener, AcknowledgePurchaseResponseListener {

    /**
     * Wrapped object: the JSON object or collection being built, or the owner this helper acts for
     */
    public final Object target;

    /**
     * The JSON object being built (the no-argument constructor's); null in the other roles
     */
    public final JSONObject json;

    /**
     * Constructs a JsonParams
     *
     * @param target target
     */
    public JsonParams(Object target) {

        this.target = target;
        json = null;
    }

    /**
     * Constructs a JsonParams that builds a new JSON object
     */
    public JsonParams() {

        target = json = new JSONObject();
    }

    /**
     * Constructs a JsonParams around a new collection
     *
     * @param kind 2 for a set, anything else for a map
     */
    public JsonParams(int kind) {

        json = null;
        // Only kind 2 gives a HashSet; every other value, including 0 and negatives, gives a
        // HashMap. Both start with capacity 3.
        if (kind != 2) {

            target = new HashMap<>(3);
            return;
        }
        target = new HashSet<>(3);
    }

    /**
     * Wraps a new collection item info
     */
    public static JsonParams obtainCollectionItemInfo(int rowIndex, int rowSpan, int columnIndex, int columnSpan, boolean selected) {

        // The heading flag is always passed as false; only the selected flag comes from the
        // caller.
        return new JsonParams(AccessibilityNodeInfo.CollectionItemInfo.obtain(rowIndex, rowSpan, columnIndex, columnSpan, false, selected));
    }

    public static Prism4j.Grammar newGroup(String name, Prism4j.Token... patterns) {

        // The patterns are copied into a new list; with none given, the group holds an empty list.
        final ArrayList<Prism4j.Token> list = new ArrayList<Prism4j.Token>(patterns.length);

        if (patterns.length > 0) {

            Collections.addAll(list, patterns);
        }
        return new GrammarImpl(name, list);
    }

    /**
     * Matches a grammar against a text, splitting the text nodes of the list into tokens
     *
     * @param text The whole text
     * @param tokens The node list to split
     * @param grammar The grammar to use for matching
     * @param startNode The node index to start at
     * @param startPos The text position of the start node
     * @param oneShot Whether to stop after the first match of a pattern
     * @param limit The grammar token at which matching stops
     */
    @SuppressWarnings("unchecked")
    public static void matchGrammar(String text, ArrayList<Prism4j.Node> tokens, Prism4j.Grammar grammar, int startNode, int startPos, boolean oneShot, Prism4j.Token limit) {

        // Edits the node list in place. Grammar tokens are applied in grammar order, so an earlier
        // token claims text before a later one can.
        final int textLength = text.length();
        for (Prism4j.Token token : grammar.tokens()) {

            // The recursive call below passes the current token as the limit, so it re-applies
            // only the tokens that come before it.
            if (token == limit) {

                return;
            }
            for (Prism4j.Pattern content : token.patterns()) {

                final boolean hasLookbehind = content.lookbehind();
                final boolean greedy = content.greedy();
                int pos = startPos;
                int lookbehindLength = 0;
                // pos is compared with match positions in the whole text, so it must stay equal to
                // the text offset where node tk begins.
                for (int tk = startNode; tk < tokens.size(); tk++) {

                    // More nodes than characters means the list is corrupt. With empty text the
                    // single starting node already trips this once the grammar has any pattern.
                    if (tokens.size() > textLength) {

                        throw new RuntimeException("Prism4j internal error. Number of entry nodes is greater that the text length.\n"
                                                   + "Nodes: " + tokens + '\n'
                                                   + "Text: " + text);
                    }
                    final Prism4j.Node node = tokens.get(tk);
                    skip: {
                        // only text nodes are matched
                        if (!node.isSyntax()) {

                            final Prism4j.Text textNode = (Prism4j.Text) node;
                            final Pattern pattern = content.regex();
                            Matcher matcher;
                            boolean greedyMatch;
                            String str;
                            int offset;
                            int delNum;
                            // A greedy pattern matches across node boundaries against the whole
                            // text, unless this is the last node. In that case it falls back to
                            // matching within the node.
                            if (greedy && tk != tokens.size() - 1) {

                                // greedy pattern: match against the whole text and glue the covered nodes
                                matcher = pattern.matcher(text);
                                // The region starts at pos, so text before this node is never
                                // matched again.
                                matcher.region(pos, textLength);
                                if (!matcher.find()) {

                                    // No match anywhere after pos, so this pattern is done for
                                    // every remaining node.
                                    break;
                                }

                                int innerStartIndex = matcher.start();
                                if (hasLookbehind) {

                                    // Group 1 is the lookbehind prefix. It is skipped so the token
                                    // starts after it.
                                    innerStartIndex += matcher.group(1).length();
                                }
                                final int innerEndIndex = matcher.group(0).length() + matcher.start();
                                final int size = tokens.size();
                                int startFrom = pos;
                                int k;
                                // tk moves forward past nodes that end at or before the match
                                // start. The nodes from tk up to k are then merged into str.
                                for (k = tk; k < size; k++) {

                                    if (pos >= innerEndIndex) {

                                        // stop at a token node
                                        if (tokens.get(k).isSyntax()) {

                                            break;
                                        }
                                        // stop after a greedy token node
                                        final Prism4j.Node prevNode = tokens.get(k - 1);
                                        if (prevNode.isSyntax() && ((Prism4j.Syntax) prevNode).greedy()) {

                                            break;
                                        }
                                    }
                                    pos += tokens.get(k).textLength();
                                    if (innerStartIndex >= pos) {

                                        tk++;
                                        startFrom = pos;
                                    }
                                }

                                // A match starting at an existing token is dropped. pos is reset
                                // so the advance at the loop end steps over that token.
                                if (tokens.get(tk).isSyntax()) {

                                    pos = startFrom;
                                    break skip;
                                }
                                str = text.substring(startFrom, pos);
                                delNum = k - tk;
                                greedyMatch = true;
                                // The matcher reports positions in the whole text; adding this
                                // offset makes them positions within str.
                                offset = -startFrom;
                                pos = startFrom;
                            } else {

                                str = textNode.literal();
                                matcher = pattern.matcher(str);
                                offset = 0;
                                // A non-greedy match replaces exactly the one node it was found
                                // in.
                                delNum = 1;
                                greedyMatch = false;
                            }

                            if (!greedyMatch && !matcher.find()) {

                                // In one-shot mode a miss ends the scan for this pattern.
                                // Otherwise the next node is tried.
                                if (oneShot) {

                                    break;
                                }
                            } else {

                                if (hasLookbehind) {

                                    final String innerGroup = matcher.group(1);
                                    lookbehindLength = innerGroup != null ? innerGroup.length() : 0;
                                }

                                // For example, str "x = 10;" with match "10" at 4 and no
                                // lookbehind gives from 4 and to 6. The node becomes "x = ", a
                                // token "10", and ";".
                                final int from = matcher.start() + offset + lookbehindLength;
                                final String match;
                                if (lookbehindLength > 0) {

                                    match = matcher.group().substring(lookbehindLength);
                                } else {

                                    match = matcher.group();
                                }
                                final int to = match.length() + from;
                                // replace the matched nodes
                                for (int lCtr = 0; lCtr < delNum; lCtr++) {

                                    // Each removal at tk shifts the following nodes down, so the
                                    // same index removes all delNum nodes.
                                    tokens.remove(tk);
                                }

                                // Text before the match stays a plain node. pos is advanced past
                                // it so it again marks the start of node tk, the token.
                                if (from != 0) {

                                    final String before = str.substring(0, from);
                                    pos = before.length() + pos;
                                    tokens.add(tk, new TextImpl(before));
                                    tk++;
                                }
                                final Prism4j.Grammar inside = content.inside();
                                final boolean hasInsideContent = inside != null;
                                // An inner grammar tokenizes only the matched text, recursively.
                                // Without one, the token holds a single plain node.
                                final List<Prism4j.Node> children = hasInsideContent ? tokenize(inside, match) : Collections.singletonList(new TextImpl(match));
                                final int afterIndex = tk + 1;
                                final int tokenIndex = tk;
                                tokens.add(tokenIndex, new SyntaxImpl(token.name(),
                                                                  children,
                                                                  content.alias(),
                                                                  match,
                                                                  greedy,
                                                                  hasInsideContent));
                                // The remainder after the match becomes the next node and is
                                // scanned in a later iteration.
                                if (to < str.length()) {

                                    tokens.add(afterIndex, new TextImpl(str.substring(to)));
                                }

                                // When several nodes were merged, the earlier grammar tokens are
                                // re-run once from the new token over the rebuilt nodes.
                                if (delNum != 1) {

                                    matchGrammar(text, tokens, grammar, tokenIndex, pos, true, token);
                                }

                                if (oneShot) {

                                    break;
                                }
                                // tk points back at the new token, so the advance below moves pos
                                // past it to the remainder.
                                tk = tokenIndex;
                            }
                        }
                    }
                    pos += tokens.get(tk).textLength();
                }
            }
        }
    }

    /**
     * Logs the acknowledge response
     *
     * @param acknowledgePurchaseResponse Billing result
     */
    public static void logAcknowledgeResponse(BillingResult acknowledgePurchaseResponse) {

        LogDatabase.log("ProductStore", Log.DEBUG, "AcknowledgePurchaseResponse: " + acknowledgePurchaseResponse.getResponseCode());
    }

    /**
     * Logs the purchase error
     *
     * @param billingResult Billing result
     */
    public static void reportBillingError(BillingResult billingResult) {

        LogDatabase.log("ChatApp", Log.ERROR, "checkPurchases: onError: " + billingResult.getResponseCode());
    }

    public static Prism4j.Token newGrammar(String name, Prism4j.Pattern... patterns) {

        final ArrayList<Prism4j.Pattern> list = new ArrayList<Prism4j.Pattern>(patterns.length);
        if (patterns.length > 0) {
            Collections.addAll(list, patterns);
        }
        return new TokenImpl(name, list);
    }

    /**
     * The list starts as one plain node holding the whole text and is split in place.
     */
    public static ArrayList<Prism4j.Node> tokenize(Prism4j.Grammar grammar, String text) {

        // Create a simple list structure which initially holds the whole text as plain-text node
        final ArrayList<Prism4j.Node> tokens = new ArrayList<Prism4j.Node>(3);
        tokens.add(new TextImpl(text));
        matchGrammar(text, tokens, grammar, 0, 0, false, null);

        return tokens;
    }

    @Override
    public void onItemClick(long chatId) {

        // The target must be a HistoryActivity; the chat id is passed under the "CHAT_ID" extra.
        final HistoryActivity act = (HistoryActivity) target;
        final Intent intent = new Intent(act, ChatActivity.class);
        intent.putExtra("CHAT_ID", chatId);
        act.startActivity(intent);
    }

    @Override
    public void onIndexSelected(int index) {

        // The selected index is ignored: any choice opens the store listing.
        final IntroActivity act = (IntroActivity) target;

        try {

            // try to open app Play Store URI
            act.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.example.assistant")));
        } catch(ActivityNotFoundException ex) {

            // open the same using URI (use browser)
            act.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=com.example.assistant")));
        }
    }

    /**
     * Gets grammar by language
     *
     * @param language The language to get grammar for
     * @return The grammar for the specified language, or null if not found
     */
    public Prism4j.Grammar getGrammar(String language) {

        // Aliases are mapped first, so cache keys are canonical names. For example, "html", "xml",
        // "svg" and "mathml" share the "markup" entry.
        final GrammarLocatorImpl loc = (GrammarLocatorImpl) target;
        // resolve language aliases
        switch (language) {
            case "dotnet":
                language = "csharp";
                break;
            case "mathml":
            case "svg":
            case "xml":
            case "html":
                language = "markup";
                break;
            case "js":
                language = "javascript";
                break;
            case "jsonp":
                language = "json";
                break;
            default:
                break;
        }

        Prism4j.Grammar grammar = loc.grammars.get(language);
        if (grammar != null) {

            // NULL_GRAMMAR marks an earlier failed load, so a missing language is not reloaded on
            // every call.
            if (GrammarLocatorImpl.NULL_GRAMMAR == grammar) {

                grammar = null;
            }
        } else {

            grammar = GrammarLocatorImpl.loadGrammar(this, language);
            if (grammar == null) {

                // we couldn't find the language
                loc.grammars.put(language, GrammarLocatorImpl.NULL_GRAMMAR);
            } else {

                // load the grammars this one depends on
                loc.grammars.put(language, grammar);
                if (language.equals("markup")) {

                    // The return values are discarded; these calls only load the dependent
                    // grammars into the cache.
                    getGrammar("css");
                    getGrammar("javascript");
                } else if (language.equals("css")) {

                    getGrammar("css-extras");
                }
            }
        }

        return grammar;
    }

    /**
     * Called when purchases are updated
     *
     * @param billingResult Billing result
     * @param purchases list of purchases
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

        // Only a result whose code is 0, with a non-null list, takes the success path. Everything
        // else goes to the handler as received.
        if(billingResult.getResponseCode() == 0 && purchases != null) {

            LogDatabase.log("ProductStore", Log.DEBUG, "onPurchasesUpdated: skus: " + purchases.size());
            // Only the first premium purchase in the list creates an order. Later ones are still
            // acknowledged but not sent.
            boolean premiumPurchased = false;
            for(Purchase p : purchases) {

                LogDatabase.log("ProductStore", Log.DEBUG, "onPurchasesUpdated: sku: " + p.getProducts());
                // Purchases in any other state are neither acknowledged nor sent as orders.
                if(p.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {

                    LogDatabase.log("ProductStore", Log.ERROR, "onPurchasesUpdated: purchase state is not PURCHASED: " + p.getPurchaseState()
                        + ", sku: " + p.getProducts());
                    continue;
                }
                if(!p.isAcknowledged()) {

                    ProductStore manager = (ProductStore) target;
                    if(manager.billingClient != null) {

                        // acknowledge the purchase if not already
                        String purchaseToken = p.getPurchaseToken();
                        // A null token throws out of this method, so the remaining purchases in
                        // the list are not processed.
                        if(purchaseToken == null) {

                            throw new IllegalArgumentException("Purchase token must be set");
                        }
                        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build();
                        BillingClient bc = (BillingClient) manager.billingClient;
                        JsonParams listener = new JsonParams(this);
                        // The result is only logged (onAcknowledgePurchaseResponse).
                        bc.acknowledgePurchase(params, listener);
                    }
                }
                // Any of the three premium products counts. All are sent with product id 1.
                if(!premiumPurchased && (p.getProducts().contains("premium_1w")
                        || p.getProducts().contains("premium_1m")
                        || p.getProducts().contains("premium_1y"))) {

                    LogDatabase.log("ProductStore", Log.DEBUG, "onPurchasesUpdated: " + p.getProducts() + " purchased! Order ID: " + p.getOrderId());
                    premiumPurchased = true;
                    PurchaseRequest purchaseRequest = new PurchaseRequest();
                    purchaseRequest.setUserId(ChatApp.instance.state.userId);
                    purchaseRequest.setProductId(1);
                    // A single product is sent as its id; several are sent as the list's string
                    // form.
                    purchaseRequest.setProductSku(p.getProducts().size() == 1 ? p.getProducts().get(0) : p.getProducts().toString());
                    purchaseRequest.setTransactionOrderId(p.getOrderId());
                    purchaseRequest.setPurchaseTime(p.getPurchaseTime());
                    purchaseRequest.setPurchaseToken(p.getPurchaseToken());
                    purchaseRequest.setPackageName(p.getPackageName());
                    purchaseRequest.setCurrency(ProductStore.priceCurrencyCode);
                    purchaseRequest.setPrice(ProductStore.price);
                    purchaseRequest.setAppBuild(39);
                    // create order server-side
                    ((ChatApi) ApiClient.getInstance().api).createOrder(purchaseRequest).enqueue(new PurchaseCallback(this, p));

                    final AnalyticsClient event = Analytics.getInstance();
                    final JsonParams properties = new JsonParams();
                    // putInt takes the value first and the key second, the reverse of putString.
                    properties.putInt(1, "product_id");
                    properties.putString("product_sku", p.getProducts().size() == 1 ? p.getProducts().get(0) : p.getProducts().toString());
                    properties.putString("order_id", p.getOrderId());
                    properties.putString("price", Double.toString(ProductStore.price));
                    properties.putString("currency", ProductStore.priceCurrencyCode);
                    properties.putInt(ChatApp.instance.state.totalRequests, "total_requests");
                    properties.putInt(ChatApp.instance.state.trialRequests, "trial_requests");
                    properties.putString("is_trial", Boolean.toString(ChatApp.instance.state.isTrial()));
                    event.logEvent("PURCHASED", (JSONObject) properties.get());
                }
            }
            // This also fires when the only purchases were not in PURCHASED state. The handler
            // gets code 8 and is not cleared here.
            if(!premiumPurchased) {

                LogDatabase.log("ProductStore", Log.WARN, "onPurchasesUpdated: Ok but no premium?");
                PurchaseHandler resultCallback = ((ProductStore) target).purchaseListener;
                if(resultCallback != null) {

                    BillingResult.Builder builder = BillingResult.newBuilder();
                    builder.setResponseCode(8);
                    resultCallback.onPurchaseError(builder.build());
                }
            }
        } else {

            LogDatabase.log("ProductStore", Log.ERROR, "onPurchasesUpdated: error: " + billingResult.getResponseCode());
            PurchaseHandler resultCallback = ((ProductStore) target).purchaseListener;
            if(resultCallback != null) {

                resultCallback.onPurchaseError(billingResult);
            }
        }
    }

    /**
     * Callback for when purchases are queried
     *
     * @param billingResult Result of query
     * @param purchases The queried purchases
     */
    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {

        // the result is delivered through the main thread
        if(billingResult.getResponseCode() == 0) {

            // The target must be a PurchaseHandler whose store is a JsonParams. Kind 25 carries
            // the purchases and kind 26 the failed result. Both outcomes end the billing
            // connection afterwards.
            JsonParams store = (JsonParams) ((PurchaseHandler) target).store;
            DateUtils.execute(new BillingTask(store, 25, purchases));
        } else {

            LogDatabase.log("ProductStore", Log.ERROR, "checkPurchases: onQueryPurchasesResponse: failed: result: " + billingResult.getResponseCode());
            JsonParams store = (JsonParams) ((PurchaseHandler) target).store;
            DateUtils.execute(new BillingTask(store, 26, billingResult));
        }
        ((ProductStore) (((PurchaseHandler) target).target)).endConnection();
    }

    /**
     * Called when an acknowledge request has finished; the result is only logged
     *
     * @param billingResult Billing result
     */
    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {

        logAcknowledgeResponse(billingResult);
    }

    /**
     * Creates a plain pattern
     *
     * @param pattern Pattern
     * @return Grammar Pattern
     */
    public static Prism4j.Pattern simplePattern(Pattern pattern) {

        // No lookbehind, not greedy, no alias and no inner grammar.
        return new PatternImpl(pattern, false, false, null, null);
    }

    /**
     * Creates a greedy pattern
     *
     * @param pattern Pattern
     * @param lookBehind If to check back
     * @return GrammarPattern
     */
    public static Prism4j.Pattern inlinePattern(Pattern pattern, boolean lookBehind) {

        // Greedy is always true; lookbehind is up to the caller.
        return new PatternImpl(pattern, lookBehind, true, null, null);
    }

    /**
     * Creates a pattern with an alias
     *
     * @param pattern Pattern
     * @param lookBehind If to check back
     * @param greedy If to go through complete text
     * @param alias Alias
     * @return Grammar Pattern
     */
    public static Prism4j.Pattern aliasPattern(Pattern pattern, boolean lookBehind, boolean greedy, String alias) {

        return new PatternImpl(pattern, lookBehind, greedy, alias, null);
    }

    /**
     * Creates a pattern with an alias and an inner grammar
     *
     * @param pattern Pattern
     * @param lookBehind If to check back
     * @param greedy If to go through complete text
     * @param alias Alias
     * @param inside Grammar to search
     * @return Grammar Pattern
     */
    public static Prism4j.Pattern aliasGrammarPattern(Pattern pattern, boolean lookBehind, boolean greedy, String alias, Prism4j.Grammar inside) {

        return new PatternImpl(pattern, lookBehind, greedy, alias, inside);
    }

    /**
     * Creates a pattern with lookbehind
     *
     * @param pattern Pattern
     * @return Grammar Pattern
     */
    public static Prism4j.Pattern greedyPattern(Pattern pattern) {

        // Despite the name, greedy is false here; only lookbehind is set.
        return new PatternImpl(pattern, true, false, null, null);
    }

    /**
     * Gets the object associated with this JsonParams
     *
     * @return The target object
     */
    public Object get() {

        return target;
    }

    /**
     * Puts a string value with the given key into the JSON object
     *
     * @param key Key
     * @param value Value
     */
    public void putString(final String key, final String value) {

        // A JSONException is only logged, so a failed put leaves the object without that value.
        // The target must be a JSONObject.
        try {

            ((JSONObject) target).put(key, value);
        } catch(JSONException e) {

            LogDatabase.log("JsonObjectBuilder", Log.ERROR, "put failed: '" + value + "', error: " + e.getMessage());
        }
    }

    /**
     * Puts an int value with the given key into the JSON object
     *
     * @param value Value
     * @param key Key
     */
    public void putInt(final int value, final String key) {

        // Stored as a string, so 42 becomes "42" in the JSON object.
        putString(key, Integer.toString(value));
    }
}
