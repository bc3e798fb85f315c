/*
 * Backs a home-screen widget whose three views (microphone, question label, icon) each send a
 * broadcast back to this same class, which then opens IntroActivity in a fresh task. onUpdate
 * builds the views and click intents for every widget id. onReceive maps each custom action to an
 * activity start, passing the action as the "WIDGET_ACTION" extra for the microphone and question
 * clicks but not for the icon. onEnabled logs an analytics event when the first widget instance is
 * added.
 */
package pl.beltavia.chatai;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import analytics.Analytics;

/**
 * Implementation of App Widget functionality.
 */
public class WidgetProvider extends AppWidgetProvider {

    /**
     * These action strings are set on the click intents in onUpdate and compared again in
     * onReceive, so both places must use the same value.
     */
    private static final String ACTION_MIC_BUTTON_CLICKED = "ACTION_MIC_BUTTON_CLICKED";
    private static final String ACTION_QUESTION_BUTTON_CLICKED = "ACTION_QUESTION_BUTTON_CLICKED";
    private static final String ACTION_APP_BUTTON_CLICKED = "ACTION_APP_BUTTON_CLICKED";

    @Override
    public final void onEnabled(Context context) {
        super.onEnabled(context);
        Analytics.getInstance().logEvent("WIDGET", null);
    }

    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // One RemoteViews is shared across all ids. Each loop pass replaces the label and all
        // three click intents before updateAppWidget, so every widget gets intents carrying its
        // own id.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.chat_widget);
        for (int appWidgetId : appWidgetIds) {
            Log.d("WidgetProvider", "onUpdate: appWidgetId: " + appWidgetId);
            // The language is set before the wake-up label is read, so the text resolves in the
            // app's chosen language.
            ChatApp.setAppLanguage(context);
            views.setTextViewText(R.id.appWidgetTVask, context.getResources().getText(R.string.wakeupname));
            Intent sprechIntent = new Intent(context, WidgetProvider.class);
            sprechIntent.setAction(ACTION_MIC_BUTTON_CLICKED);
            sprechIntent.putExtra("appWidgetId", appWidgetId);
            // All three PendingIntents use appWidgetId as the request code. Their different
            // actions keep them distinct, so one does not replace another. Across widgets, the
            // different request codes keep them apart.
            PendingIntent sprechPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, sprechIntent, PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.appWidgetETmic, sprechPendingIntent);
            Intent questionIntent = new Intent(context, WidgetProvider.class);
            questionIntent.setAction(ACTION_QUESTION_BUTTON_CLICKED);
            questionIntent.putExtra("appWidgetId", appWidgetId);
            PendingIntent questionPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, questionIntent, PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.appWidgetTVask, questionPendingIntent);
            Intent appIntent = new Intent(context, WidgetProvider.class);
            appIntent.setAction(ACTION_APP_BUTTON_CLICKED);
            appIntent.putExtra("appWidgetId", appWidgetId);
            PendingIntent appPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, appIntent, PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.appWidgetIVicon, appPendingIntent);

            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    @Override
    public final void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        Log.d("WidgetProvider", "onAppWidgetOptionsChanged: " + appWidgetId);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // The base class dispatches the standard widget broadcasts to the callbacks above. The
        // custom click actions fall through to the checks below.
        super.onReceive(context, intent);
        String action = intent.getAction();
        // Broadcasts without the extra, such as system updates, yield INVALID_APPWIDGET_ID. The id
        // is only logged here.
        int appWidgetId = intent.getIntExtra("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID);
        Log.d("WidgetProvider", "onReceive: " + appWidgetId + ", action: " + action);

        if (ACTION_MIC_BUTTON_CLICKED.equals(action)) {
            Intent sprechIntent = new Intent(context, IntroActivity.class);
            sprechIntent.putExtra("WIDGET_ACTION", action);
            // NEW_TASK is required to start an activity from a receiver context. CLEAR_TASK
            // discards any existing task so IntroActivity starts on its own.
            sprechIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            ChatApp.instance.getApplicationContext().startActivity(sprechIntent);
        }
        if (ACTION_QUESTION_BUTTON_CLICKED.equals(action)) {
            Intent questionIntent = new Intent(context, IntroActivity.class);
            questionIntent.putExtra("WIDGET_ACTION", action);
            questionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            ChatApp.instance.getApplicationContext().startActivity(questionIntent);
        }
        // An icon click just opens the app, with no WIDGET_ACTION extra to act on.
        if (ACTION_APP_BUTTON_CLICKED.equals(action)) {
            Intent appIntent = new Intent(context, IntroActivity.class);
            appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            ChatApp.instance.getApplicationContext().startActivity(appIntent);
        }
    }
}
