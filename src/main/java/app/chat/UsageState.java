/*
 * Mutable in-memory account and usage record, reached by the other classes through
 * ChatApp.instance.state. Its predicates decide which plan applies: premium by expiry time, trial
 * by remaining trial requests when not premium, and freemium only when neither of those holds, so
 * at most one of them is true. The stream start and finish tasks bump its counters and call
 * pushUsageToServer, which sends a snapshot only while usageChanged is set.
 */
package app.chat;

import android.util.Log;

import java.util.Date;

import app.api.ApiClient;
import app.api.ChatApi;
import app.api.UsageStats;
import bus.EventBusProvider;
import app.events.StatusEvent;
import util.DateUtils;
import pl.beltavia.chatai.log.LogDatabase;

public final class UsageState {

    public int trialRequests;
    public String hardwareId;
    public boolean loggedIn;
    public String chatCompletionsUrl;
    public String language;
    public int userId;
    public String openaiApiKey;
    public String password;
    public int freemiumRequestsPerDays;
    public int freemiumRequests;
    public int maxTokens;
    public int maxHistory;
    public int maxRequestLength;
    public String notificationToken;
    public String deviceLanguage;
    public long premiumExpire;
    public int freemiumDays;
    public int freemiumMaxRequestLength;
    public String deviceCountry;
    public String ttsLanguage;

    /**
     * Set whenever a counter below changes and checked by pushUsageToServer to skip sending when
     * nothing is new.
     */
    public boolean usageChanged;
    public int requestTokens;
    public int requestLength;
    public int totalRequests;
    public int completionTokens;
    public int completionLength;
    public int totalCompletions;
    public int gpt35Requests;
    public int gpt35RequestTokens;
    public int gpt35CompletionTokens;
    public int gpt4Requests;
    public int gpt4RequestTokens;
    public int gpt4CompletionTokens;
    public int gpt4DayRequests;
    /**
     * Epoch milliseconds of the start of the day the GPT-4 daily count belongs to.
     */
    public long gpt4RequestDate;
    public long freemiumRenewalDate;

    public UsageState() {
        loggedIn = false;
        userId = 0;
        premiumExpire = 0;
        usageChanged = false;
    }

    /**
     * Example: 3 GPT-4 requests today leave 2, and 7 leave 0; a date from another day gives the
     * full 5, since the next GPT-4 request restarts the count.
     */
    public final int getDailyRemaining() {
        if (DateUtils.isToday(new Date(gpt4RequestDate))) {
            return Math.max(5 - gpt4DayRequests, 0);
        } else {
            return 5;
        }
    }

    public final void pushUsageToServer() {
        if (!usageChanged)
            return;

        ChatApi api = (ChatApi) ApiClient.getInstance().api;

        // Dates stored as epoch milliseconds are wrapped in Date objects for the request body.
        UsageStats request = new UsageStats();
        request.freemiumRequests = freemiumRequests;
        request.freemiumRenewalDate = new Date(freemiumRenewalDate);
        request.trialRequests = trialRequests;
        request.totalRequests = totalRequests;
        request.requestTokens = requestTokens;
        request.requestLength = requestLength;
        request.totalCompletions = totalCompletions;
        request.completionTokens = completionTokens;
        request.completionLength = completionLength;
        request.gpt35Requests = gpt35Requests;
        request.gpt35RequestTokens = gpt35RequestTokens;
        request.gpt35CompletionTokens = gpt35CompletionTokens;
        request.gpt4Requests = gpt4Requests;
        request.gpt4RequestTokens = gpt4RequestTokens;
        request.gpt4CompletionTokens = gpt4CompletionTokens;
        request.gpt4DayRequests = gpt4DayRequests;
        request.gpt4RequestDate = new Date(gpt4RequestDate);

        api.updateUser(userId, request).enqueue(new UsagePushCallback(this));
    }

    public final void setPremiumExpire(long premiumExpire) {
        // Setting the same expiry again posts nothing.
        if (this.premiumExpire != premiumExpire) {
            boolean wasPremium = isPremium();
            this.premiumExpire = premiumExpire;
            LogDatabase.log("AppState", Log.DEBUG, "setPremiumExpire: premium expire: " + DateUtils.format(premiumExpire) + ", premium: " + isPremium());
            // Only a change from non-premium to premium posts PremiumActivatedEvent; every other
            // change, including an expiry or an extension, posts StatusEvent(3).
            if (!wasPremium && isPremium()) {
                EventBusProvider.getDefault().post(new PremiumActivatedEvent());
            } else {
                EventBusProvider.getDefault().post(new StatusEvent(3));
            }
        }
    }

    public final boolean hasAccess() {
        return isPremium() || isTrial() || isFreemiumActive();
    }

    /**
     * Besides being neither premium nor trial, freemium needs a plan length, a renewal date
     * already in the past and requests left.
     */
    public final boolean isFreemiumActive() {
        return !isPremium()
                && !isTrial()
                && freemiumDays > 0
                && freemiumRenewalDate < DateUtils.getCurrentTime()
                && freemiumRequests > 0;
    }

    public final boolean hasFreemiumPlan() {
        return !isPremium() && !isTrial() && freemiumDays > 0;
    }

    /**
     * Compared with the current clock on each call, so premium ends by itself once premiumExpire
     * passes.
     */
    public final boolean isPremium() {
        return premiumExpire > System.currentTimeMillis();
    }

    public final boolean isTrial() {
        return !isPremium() && trialRequests > 0;
    }

    /**
     * Premium users get 0 here, as they match neither branch.
     */
    public final int remainingRequests() {
        if(isTrial()) {
            return trialRequests;
        } else if(isFreemiumActive()) {
            return freemiumRequests;
        }
        return 0;
    }
}
