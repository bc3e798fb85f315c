/*
 * Runnable run when a streamed request starts: it adds the request's tokens and length to the
 * shared UsageState totals, updates the per-model counters including the GPT-4 daily count,
 * charges one trial or freemium request unless the request is unlimited, and then calls the
 * ResponseView listener's onStart. Each counter change is written to Prefs right after it is made.
 */
package app.chat;

import android.content.SharedPreferences;
import android.util.Log;

import java.util.Date;

import analytics.Analytics;
import app.events.StatusEvent;
import app.common.StreamRequest;
import bus.EventBusProvider;
import chat.ResponseView;
import prefs.Prefs;
import util.DateUtils;
import pl.beltavia.chatai.ChatApp;
import pl.beltavia.chatai.log.LogDatabase;

public final class StreamStartTask implements Runnable {
    public final StreamRequest request;
    public final int requestTokens;
    public final int requestLength;

    public StreamStartTask(StreamRequest request, int requestTokens, int requestLength) {
        this.request = request;
        this.requestTokens = requestTokens;
        this.requestLength = requestLength;
    }

    @Override
    public final void run() {
        LogDatabase.log("ChatViewModel", Log.DEBUG, "sendQuestionStream: onStart: request tokens: " + requestTokens + ", length: " + requestLength);
        var state = ChatApp.instance.state;
        var model = request.model;
        var unlimited = request.unlimited;

        state.requestTokens += requestTokens;
        state.requestLength += requestLength;
        state.totalRequests += 1;
        state.usageChanged = true;

        Prefs.putInt(state.requestTokens, "requestTokens");
        Prefs.putInt(state.requestLength, "requestLength");
        Prefs.putInt(state.totalRequests, "totalRequests");
        Prefs.putBoolean("usageChanged", state.usageChanged);

        if(model == 2) {
            state.gpt4RequestTokens += requestTokens;
            state.gpt4Requests += 1;
            // A gpt4RequestDate from an earlier day restarts the daily count at 1 and moves the
            // date to the start of today; this is the counter getDailyRemaining reads.
            if(DateUtils.isToday(new Date(state.gpt4RequestDate))) {
                state.gpt4DayRequests += 1;
            } else {
                state.gpt4RequestDate = DateUtils.startOfDay(new Date()).getTime();
                state.gpt4DayRequests = 1;
            }
            // Example: 4 requests earlier today make this the fifth, getDailyRemaining drops to 0
            // and model 1 is stored.
            if (state.gpt4DayRequests >= 5) {
                // switch back to 3.5 after hitting daily request limit
                Prefs.putInt(1, "gptModel");
            }
            Prefs.putInt(state.gpt4RequestTokens, "gpt4RequestTokens");
            Prefs.putInt(state.gpt4Requests, "gpt4Requests");
            Prefs.putInt(state.gpt4DayRequests, "gpt4DayRequests");
            SharedPreferences.Editor editor = Prefs.prefs().edit();
            editor.putLong("gpt4RequestDate", state.gpt4RequestDate);
            editor.apply();
        } else if (model == 1) {
            state.gpt35RequestTokens += requestTokens;
            state.gpt35Requests += 1;
            Prefs.putInt(state.gpt35RequestTokens, "gpt35RequestTokens");
            Prefs.putInt(state.gpt35Requests, "gpt35Requests");
        }

        // decrement request usage
        if (!unlimited) {
            // Only one plan is charged: isFreemiumActive is false during a trial, and a premium
            // user matches neither branch.
            if (state.isTrial()) {
                state.trialRequests -= 1;
                if (state.trialRequests == 0) {
                    Analytics.getInstance().logEvent("TRIAL_FINISHED", null);
                    // trialRequests is now 0, so isTrial is false and hasFreemiumPlan can pass for
                    // a non-premium user with freemiumDays above 0.
                    if (state.hasFreemiumPlan()) {
                        state.freemiumRequests = state.freemiumRequestsPerDays;
                        // The L suffix keeps the product in long: with freemiumDays of 7 it is
                        // 604800000 ms, and int arithmetic would overflow from 25 days on.
                        long renewalDate = DateUtils.getCurrentTime() + state.freemiumDays * 86400000L;
                        // The renewal date is snapped to the start of that day; isFreemiumActive
                        // is only true once it has passed.
                        state.freemiumRenewalDate = DateUtils.startOfDay(new Date(renewalDate)).getTime();
                        SharedPreferences.Editor editor = Prefs.prefs().edit();
                        editor.putLong("freemiumRenewalDate", state.freemiumRenewalDate);
                        editor.apply();
                    }
                }
                EventBusProvider.getDefault().post(new StatusEvent(3));
            } else if (state.isFreemiumActive()) {
                state.freemiumRequests -= 1;
                if(state.freemiumRequests == 0) {
                    // Using up the freemium allowance refills it at once and moves the renewal
                    // date freemiumDays ahead, which keeps isFreemiumActive false until then.
                    state.freemiumRequests = state.freemiumRequestsPerDays;
                    long renewalDate = DateUtils.getCurrentTime() + state.freemiumDays * 86400000L;
                    state.freemiumRenewalDate = DateUtils.startOfDay(new Date(renewalDate)).getTime();
                }
                EventBusProvider.getDefault().post(new StatusEvent(3));
            }
        }

        ((ResponseView) request.listener).onStart(requestTokens, requestLength);
    }
}
