/*
 * Bundles many unrelated small jobs into one Runnable type. The kind fixed at construction selects
 * a branch of run, and that branch casts target and payload to the types it expects, so a wrong
 * pairing fails with ClassCastException only when run is called. Kinds 0 and 3 are SerialExecutor
 * steps that run a command and then advance its queue. The other kinds complete futures and task
 * sources, notify table observers, write scope data to cache files, handle billing results, update
 * a chat message inside a transaction, or export the log table to a text file. Each branch runs
 * once, on the calling thread.
 */
package app.background;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.StrictMode;

import com.android.billingclient.api.Purchase;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;
import com.google.android.gms.internal.measurement.d1_2;
import com.google.firebase.messaging.FirebaseMessaging;

import io.sentry.b2_2;
import io.sentry.e3_2;
import io.sentry.m3_2;
import io.sentry.p2_2;
import io.sentry.p3_2;
import io.sentry.t2_2;

import java.io.BufferedWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import api.ApiFactory;
import app.api.ChatApi;
import app.api.PurchaseRequest;
import billing.BillingError;
import callbacks.TaskCompleter;
import app.chat.BillingConnectionListener;
import app.chat.ChatAppApiCallback;
import app.chat.JsonParams;
import collection.SafeEntryIterator;
import components.DeferredValue;
import components.PendingValues;
import concurrent.DelegatingFuture;
import concurrent.ThreadConfig;
import futures.BaseFuture;
import handlers.ProvideHandler;
import loaders.ValueLoader;
import logs.LogEntry;
import pl.beltavia.chatai.ChatApp;
import pl.beltavia.chatai.log.LogDatabase;
import providers.ValueProvider;
import room.Database;
import room.InvalidationCallback;
import room.InvalidationClient;
import room.ObserverEntry;
import room.TableObserver;
import room.TableTracker;
import app.chat.storage.ChatMessageUpdater;
import app.chat.storage.ChatRepository;
import app.chat.storage.MessageRecord;
import app.chat.storage.VariableScope;
import tasks.TaskSource;

/**
 * Runs one of several small actions, chosen by {@code kind}, on a target with a payload.
 */
public final class TaskRunnable implements Runnable {
    /**
     * Selects the branch of run. Kinds 0 to 6 and 8 to 27 have their own branches; 7 and any other
     * value fall through to the log export in the default branch.
     */
    public final int kind;
    public final Object target;
    public final Object payload;

    /**
     * Used by SerialExecutor.schedule. It builds a kind 3 task with the executor as target, so
     * finishing the command advances that executor's queue.
     */
    public TaskRunnable(SerialExecutor serialExecutor, Runnable command) {
        this.kind = 3;
        this.payload = command;
        this.target = serialExecutor;
    }

    public TaskRunnable(Object target, int kind, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    /**
     * Kind 5. Installs the provider as the delegate of a DeferredValue that still holds EMPTY, so
     * a second call throws IllegalStateException. The EMPTY check sits outside the lock. Taking
     * and clearing the handler and setting the delegate happen together under the DeferredValue
     * monitor.
     */
    private final void provideOnce() {
        DeferredValue deferredValue = (DeferredValue) this.target;
        ValueProvider provider = (ValueProvider) this.payload;
        if (deferredValue.delegate != DeferredValue.EMPTY) {
            throw new IllegalStateException("provide() can be called only once.");
        }
        ProvideHandler handler;
        synchronized (deferredValue) {
            handler = deferredValue.handler;
            deferredValue.handler = null;
            deferredValue.delegate = provider;
        }
        // Dereferences the handler that was taken, so a null handler throws NullPointerException
        // after the delegate has already been set.
        handler.getClass();
    }

    /**
     * Kind 6. While values is still null, the provider itself is parked in pending. Once values
     * exists, the provider is resolved at once with get() and its result is stored. Holding the
     * PendingValues monitor makes the null check and the add a single step for any code that locks
     * the same object.
     */
    private final void addPending() {
        PendingValues pendingValues = (PendingValues) this.target;
        ValueProvider result = (ValueProvider) this.payload;
        synchronized (pendingValues) {
            if (pendingValues.values == null) {
                pendingValues.pending.add(result);
            } else {
                pendingValues.values.add(result.get());
            }
        }
    }

    @Override
    public final void run() {
        int currentKind = this.kind;
        // Stays null unless kind 27 finds a current span under which to open a child.
        io.sentry.l0_2 span = null;
        Object payload = this.payload;
        Object target = this.target;
        switch (currentKind) {
            case 0:
                runSerialTask();
                return;
            case 1:
                applyTypeface();
                return;
            case 2: {
                // Kind 2. Tells every non-remote observer registered in the tracker which tables
                // changed. It passes a copy of the table array rather than the caller's own array.
                InvalidationClient client = (InvalidationClient) target;
                String[] tables = (String[]) payload;
                int code = InvalidationCallback.code;
                p2_2.k(client, "this$0");
                p2_2.k(tables, "$tables");
                TableTracker tracker = client.tracker;
                String[] tableNames = Arrays.copyOf(tables, tables.length);
                tracker.getClass();
                p2_2.k(tableNames, "tables");
                // The whole walk, including each notifyTables call, runs while holding the
                // observerMap monitor. Code that locks the same map waits until every observer has
                // been told.
                synchronized (tracker.observerMap) {
                    Iterator iterator = tracker.observerMap.iterator();
                    while (true) {
                        SafeEntryIterator entries = (SafeEntryIterator) iterator;
                        if (!entries.hasNext()) {
                            // Running out of entries is the only way out of this case, and it
                            // returns from run.
                            return;
                        }
                        Map.Entry entry = (Map.Entry) entries.next();
                        p2_2.j(entry, "(observer, wrapper)");
                        TableObserver observer = (TableObserver) entry.getKey();
                        ObserverEntry wrapper = (ObserverEntry) entry.getValue();
                        if (!observer.isRemote()) {
                            wrapper.notifyTables(tableNames);
                        }
                    }
                }
            }
            // Kind 3 follows the same flow as runSerialTask. The finally block advances the queue
            // even if the command throws, and the exception still propagates to the thread that
            // ran this task.
            case 3: {
                Runnable command = (Runnable) payload;
                SerialExecutor serialExecutor = (SerialExecutor) target;
                p2_2.k(command, "$command");
                p2_2.k(serialExecutor, "this$0");
                try {
                    command.run();
                } finally {
                    serialExecutor.scheduleNext();
                }
                return;
            }
            case 4: {
                JobService jobService = (JobInfoSchedulerService) target;
                JobParameters parameters = (JobParameters) payload;
                int serviceFlag = JobInfoSchedulerService.o;
                // Kind 4. Reports the job as finished with needsReschedule false, so the system
                // does not retry it.
                jobService.jobFinished(parameters, false);
                return;
            }
            case 5:
                provideOnce();
                return;
            case 6:
                addPending();
                return;
            case 8: {
                ThreadConfig threadConfig = (ThreadConfig) target;
                // Kind 8. The priority and the StrictMode policy are applied to the current thread
                // before the payload runs, so the payload runs under both. A null policy keeps the
                // thread's existing policy.
                android.os.Process.setThreadPriority(threadConfig.priority);
                StrictMode.ThreadPolicy threadPolicy = threadConfig.threadPolicy;
                if (threadPolicy != null) {
                    StrictMode.setThreadPolicy(threadPolicy);
                }
                ((Runnable) payload).run();
                return;
            }
            // Kind 9. Completes a future with the callable's result, or fails the completer if
            // call throws an Exception.
            case 9: {
                Callable callable = (Callable) target;
                TaskCompleter completer = (TaskCompleter) payload;
                try {
                    Object result = callable.call();
                    DelegatingFuture future = (DelegatingFuture) completer.future;
                    int futureFlags = DelegatingFuture.flags;
                    future.getClass();
                    // A null result is stored as BaseFuture.NULL_VALUE, because a null value slot
                    // is what the CAS below treats as not yet done.
                    Object value = result == null ? BaseFuture.NULL_VALUE : result;
                    // The CAS from null succeeds only for the first completion. If the future
                    // already holds a value, this result is dropped and complete is not called.
                    if (BaseFuture.atomicHelper.casValue(future, null, value)) {
                        BaseFuture.complete(future);
                    }
                } catch (Exception e) {
                    completer.setException(e);
                }
                return;
            }
            case 10: {
                d1_2 d1_2Target = (d1_2) target;
                Intent intent = (Intent) payload;
                d1_2Target.getClass();
                d1_2.a(intent);
                return;
            }
            // Kind 11. An Exception from the call fails taskSource.task instead of escaping run.
            case 11: {
                FirebaseMessaging firebaseMessaging = (FirebaseMessaging) target;
                TaskSource taskSource = (TaskSource) payload;
                TaskCompleter completer = FirebaseMessaging.k;
                firebaseMessaging.getClass();
                try {
                    taskSource.setResult(firebaseMessaging.a());
                } catch (Exception e) {
                    taskSource.task.setException(e);
                }
                return;
            }
            // Kind 12. Loads a value into the task source; an Exception from load fails the task
            // instead of escaping run.
            case 12: {
                ValueLoader valueLoader = (ValueLoader) target;
                TaskSource taskSource = (TaskSource) payload;
                valueLoader.getClass();
                try {
                    taskSource.setResult(valueLoader.load());
                } catch (Exception e) {
                    taskSource.task.setException(e);
                }
                return;
            }
            case 13:
                ((io.sentry.k_2) target).b((io.sentry.m0_2) payload);
                return;
            case 14:
                ((io.sentry.g0_2) target).b(((e3_2) payload).getFlushTimeoutMillis());
                return;
            // Kinds 15, 19, 22 and 23 share one shape. A null payload and a non-null payload take
            // two different calls for the same cache file name, so null is a valid input here.
            case 15: {
                io.sentry.cache.f_2 optionsCache = (io.sentry.cache.f_2) target;
                io.sentry.protocol.q_2 sdkVersion = (io.sentry.protocol.q_2) payload;
                if (sdkVersion == null) {
                    io.sentry.cache.a_2.a(optionsCache.a, ".options-cache", "sdk-version.json");
                } else {
                    optionsCache.c(sdkVersion, "sdk-version.json");
                }
                return;
            }
            case 16:
                ((io.sentry.cache.f_2) target).c((Map) payload, "tags.json");
                return;
            case 17: {
                io.sentry.cache.f_2 optionsCache = (io.sentry.cache.f_2) target;
                Runnable runnable = (Runnable) payload;
                optionsCache.getClass();
                // Kinds 17 and 21 run a queued serialization task. Any Throwable is logged at
                // ERROR as "Serialization task failed", so a failing write never propagates out of
                // run.
                try {
                    runnable.run();
                } catch (Throwable th) {
                    optionsCache.a.getLogger().l(t2_2.ERROR, "Serialization task failed", th);
                }
                return;
            }
            case 18: {
                io.sentry.cache.g_2 scopeCache = (io.sentry.cache.g_2) target;
                Map map = (Map) payload;
                io.sentry.cache.a_2.d(scopeCache.a, map, ".scope-cache", "tags.json");
                return;
            }
            case 19: {
                io.sentry.cache.g_2 scopeCache = (io.sentry.cache.g_2) target;
                io.sentry.protocol.c0_2 user = (io.sentry.protocol.c0_2) payload;
                if (user == null) {
                    io.sentry.cache.a_2.a(scopeCache.a, ".scope-cache", "user.json");
                } else {
                    io.sentry.cache.a_2.d(scopeCache.a, user, ".scope-cache", "user.json");
                }
                return;
            }
            case 20: {
                io.sentry.cache.g_2 scopeCache = (io.sentry.cache.g_2) target;
                Collection collection = (Collection) payload;
                io.sentry.cache.a_2.d(scopeCache.a, collection, ".scope-cache", "breadcrumbs.json");
                return;
            }
            case 21: {
                io.sentry.cache.g_2 scopeCache = (io.sentry.cache.g_2) target;
                Runnable runnable = (Runnable) payload;
                scopeCache.getClass();
                try {
                    runnable.run();
                } catch (Throwable th) {
                    scopeCache.a.getLogger().l(t2_2.ERROR, "Serialization task failed", th);
                }
                return;
            }
            case 22: {
                io.sentry.cache.g_2 scopeCache = (io.sentry.cache.g_2) target;
                m3_2 trace = (m3_2) payload;
                if (trace == null) {
                    io.sentry.cache.a_2.a(scopeCache.a, ".scope-cache", "trace.json");
                } else {
                    io.sentry.cache.a_2.d(scopeCache.a, trace, ".scope-cache", "trace.json");
                }
                return;
            }
            case 23: {
                io.sentry.cache.g_2 scopeCache = (io.sentry.cache.g_2) target;
                String str = (String) payload;
                if (str == null) {
                    io.sentry.cache.a_2.a(scopeCache.a, ".scope-cache", "transaction.json");
                } else {
                    io.sentry.cache.a_2.d(scopeCache.a, str, ".scope-cache", "transaction.json");
                }
                return;
            }
            // Kind 24 hands the billing error straight to the listener.
            case 24:
                ((BillingConnectionListener) target).onBillingResult((BillingError) payload);
                return;
            case 25: {
                JsonParams jsonParams = (JsonParams) target;
                List list = (List) payload;
                jsonParams.getClass();
                // Kind 25. Logs the purchase list at level 3, which the log export prints as D,
                // before scanning it.
                LogDatabase.log("ChatApp", 3, "checkPurchases: onSuccess: " + list);
                for (Purchase purchase : (List<Purchase>) list) {
                    for (String sku : (ArrayList<String>) purchase.c()) {
                        // Only the three premium SKUs count, so other SKUs are skipped. Example:
                        // for purchases A holding coins and then B holding premium_1m, A is passed
                        // over and B is handled.
                        if (!sku.equals("premium_1w") && !sku.equals("premium_1m") && !sku.equals("premium_1y")) {
                            continue;
                        }
                        ChatApp chatApp = (ChatApp) jsonParams.target;
                        // The purchase is registered with the server only when the app state is
                        // not premium yet, and the response is handled by a ChatAppApiCallback for
                        // chatApp.
                        if (!chatApp.state.isPremium()) {
                            PurchaseRequest purchaseRequest = new PurchaseRequest();
                            purchaseRequest.setUserId(chatApp.state.userId);
                            purchaseRequest.setProductId(1);
                            // A single SKU is sent as it is; several SKUs are sent as the list's
                            // toString, for example [premium_1m, premium_1y].
                            purchaseRequest.setProductSku(purchase.c().size() == 1 ? (String) purchase.c().get(0)
                                    : purchase.c().toString());
                            purchaseRequest.setTransactionOrderId(purchase.a());
                            purchaseRequest.setPurchaseTime(purchase.c.optLong("purchaseTime"));
                            purchaseRequest.setPurchaseToken(purchase.b());
                            purchaseRequest.setPackageName(purchase.c.optString("packageName"));
                            purchaseRequest.setAppBuild(39);
                            ((ChatApi) ApiFactory.getInstance().api).registerPurchase(purchaseRequest)
                                    .enqueue(new ChatAppApiCallback(chatApp, 2));
                        }
                        // Returns after the first premium SKU whether or not anything was
                        // registered. At most one purchase is registered per run, and later
                        // purchases are not looked at.
                        return;
                    }
                }
                return;
            }
            // Kind 26 only logs the billing error.
            case 26: {
                JsonParams jsonParams = (JsonParams) target;
                BillingError billingError = (BillingError) payload;
                jsonParams.getClass();
                JsonParams.logPurchaseError(billingError);
                return;
            }
            // Kind 27. Updates one chat message inside a database transaction. When a current span
            // exists, the work is reported in a child span with operation db.
            case 27: {
                ChatRepository chatRepository = (ChatRepository) target;
                MessageRecord messageRecord = (MessageRecord) payload;
                VariableScope variableScope = chatRepository.variableScope;
                variableScope.getClass();
                io.sentry.l0_2 parentSpan = b2_2.d();
                if (parentSpan != null) {
                    span = parentSpan.k("db", "pl.beltavia.chatai.db.ChatMessageDao");
                }
                Database database = (Database) variableScope.database;
                database.assertNotMainThread();
                database.beginTransaction();
                try {
                    ((ChatMessageUpdater) variableScope.updater).updateMessage(messageRecord);
                    // The transaction is marked successful only after updateMessage returns. If
                    // the update throws, endTransaction in the finally block runs without that
                    // mark.
                    database.setTransactionSuccessful();
                    if (span != null) {
                        span.d(p3_2.OK);
                    }
                    return;
                } catch (Exception e) {
                    // On failure, the span gets INTERNAL_ERROR plus the exception before the
                    // exception is rethrown to the caller.
                    if (span != null) {
                        span.d(p3_2.INTERNAL_ERROR);
                        span.v(e);
                    }
                    throw e;
                } finally {
                    // The transaction is ended before the span call, on both the success path and
                    // the failure path.
                    database.endTransaction();
                    if (span != null) {
                        span.o();
                    }
                }
            }
            // Default, covering kind 7 and unknown kinds. Writes every row from logDao().getAll()
            // to the file at path, one line per entry with time, level letter, tag and message.
            // Example: a level 4 entry tagged ChatApp with message hi becomes a line of the form
            // yyyy-MM-dd HH:mm:ss.SSS I/ChatApp: hi.
            default: {
                LogDatabase logDatabase = (LogDatabase) target;
                String path = (String) payload;
                LogDatabase instance = LogDatabase.instance;
                logDatabase.getClass();
                try (BufferedWriter bufferedWriter = new BufferedWriter(new io.sentry.instrumentation.file.g_2(path))) {
                    Iterator iterator = ((ArrayList<LogEntry>) logDatabase.logDao().getAll()).iterator();
                    while (iterator.hasNext()) {
                        LogEntry entry = (LogEntry) iterator.next();
                        long timestamp = entry.timestamp;
                        Date date = new Date(timestamp);
                        // A new formatter is built for each entry. Locale.US keeps the digits and
                        // layout fixed whatever the device language, while the time zone is the
                        // device default.
                        bufferedWriter.append((CharSequence) new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(date));
                        bufferedWriter.append((CharSequence) " ");
                        String level;
                        // Levels 2 to 7 follow the android.util.Log priorities VERBOSE through
                        // ASSERT; any other number prints ?.
                        switch (entry.level) {
                            case 2:
                                level = "V";
                                break;
                            case 3:
                                level = "D";
                                break;
                            case 4:
                                level = "I";
                                break;
                            case 5:
                                level = "W";
                                break;
                            case 6:
                                level = "E";
                                break;
                            case 7:
                                level = "A";
                                break;
                            default:
                                level = "?";
                                break;
                        }
                        bufferedWriter.append((CharSequence) level);
                        bufferedWriter.append((CharSequence) "/");
                        bufferedWriter.append((CharSequence) entry.tag);
                        bufferedWriter.append((CharSequence) ": ");
                        bufferedWriter.append((CharSequence) entry.message);
                        bufferedWriter.append((CharSequence) "\n");
                    }
                } catch (IOException e) {
                    // The try-with-resources closes the writer. An IOException is printed and
                    // swallowed, so run returns normally and the caller gets no signal that the
                    // export failed.
                    e.printStackTrace();
                }
                return;
            }
        }
    }

    /**
     * Kind 1 passes the Typeface in payload to the TypefaceCallback target.
     */
    private final void applyTypeface() {
        ((TypefaceCallback) this.target).onTypefaceResolved((Typeface) this.payload);
    }

    /**
     * Kind 0 is built by SerialExecutor.execute in mode 0. It runs the command and always calls
     * scheduleNext afterwards, even when the command throws, so a failing task does not stop the
     * queue.
     */
    private final void runSerialTask() {
        SerialExecutor serialExecutor = (SerialExecutor) this.target;
        Runnable runnable = (Runnable) this.payload;
        serialExecutor.getClass();
        try {
            runnable.run();
        } finally {
            serialExecutor.scheduleNext();
        }
    }
}
