/*
 * Serves several unrelated jobs, each set up by its own constructor, and each constructor stores
 * different objects in the same four fields. The AppDatabase constructor wires the chat adapters,
 * the int constructor builds pools, a main-thread handler or a script evaluator with scopes, and
 * the other constructors hold parser, pattern or view state. release, onCancel and
 * evaluateStatements each cast the fields to what one constructor put there. On an instance built
 * another way they fail with ClassCastException or NullPointerException.
 */
package app.chat.storage;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.b0_2;

import com.google.android.gms.internal.measurement.a8_2;
import com.google.android.gms.internal.measurement.d3_2;
import com.google.android.gms.internal.measurement.m_2;
import com.google.android.gms.internal.measurement.n_2;
import com.google.android.gms.internal.measurement.o;
import com.google.android.gms.internal.measurement.ua;

import io.sentry.r2_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import cancel.CancelListener;
import delimiter.MarkdownParser;
import evaluation.Statements;
import handler.MessageCallback;
import inline.InlineParserFactory;
import parser.ParserBuilder;
import pl.beltavia.chatai.db.AppDatabase;
import pool.ObjectPool;
import pool.PoolEntry;
import script.Evaluator;
import sqlite.Dispatcher;

public final class ScriptInterpreter implements CancelListener {
    public static ScriptInterpreter sharedInstance;

    public Object context;
    public final Object handlers;
    public Object runtime;
    public Object registry;

    /**
     * The argument picks the setup: 3, 4 and 5 each have their own branch, and every other value
     * builds the pools.
     */
    public ScriptInterpreter(int i) {
        if (i != 3) {
            if (i != 4) {
                if (i != 5) {
                    this.context = new ObjectPool(256, 0);
                    this.handlers = new ObjectPool(256, 0);
                    this.runtime = new ObjectPool(256, 0);
                    this.registry = new PoolEntry[32];
                    return;
                }
                // Case 5: context is a plain Object used as the lock in release(), and the handler
                // runs its callbacks on the main thread.
                this.context = new Object();
                this.handlers = new Handler(Looper.getMainLooper(), new MessageCallback(2, this));
                return;
            }
            // Case 4: handlers is a child of the root scope kept in runtime, and the bindings
            // below are assigned on that root.
            Evaluator evaluator = new Evaluator(11);
            this.context = evaluator;
            VariableScope scope = new VariableScope(null, evaluator);
            this.runtime = scope;
            this.handlers = scope.createChild();
            b0_2 platformRegistry = new b0_2(2);
            this.registry = platformRegistry;
            ((VariableScope) this.runtime).assign("require", new ua(platformRegistry));
            Callable callable = a8_2::new;
            ((b0_2) this.registry).a.put("internal.platform", callable);
            ((VariableScope) this.runtime).assign("runtime.counter", new com.google.android.gms.internal.measurement.g_2(0.0));
            return;
        }
        // Case 3 leaves context null, so release() would throw NullPointerException on entering
        // synchronized.
        this.context = null;
        this.handlers = new ArrayList();
        this.runtime = null;
        this.registry = "";
    }

    public final void release() {
        // Holding the context monitor keeps dispatches that share this context from overlapping.
        synchronized (this.context) {
            Dispatcher.dispatch(this.runtime);
        }
    }

    /**
     * Works only on an instance from the View constructor: it stops the view's animation, ends its
     * pending transition in the parent, and then notifies the fragment state.
     */
    @Override
    public final void onCancel() {
        ((View) this.context).clearAnimation();
        ((ViewGroup) this.handlers).endViewTransition((View) this.context);
        ((androidx.fragment.app.g_2) this.runtime).b();
    }

    /**
     * Needs the case-4 setup. Returns the last statement's result, evaluated again in scope when
     * it is of one of two result types, or the preset default when no statements are given.
     */
    public final n_2 evaluateStatements(VariableScope scope, d3_2... statements) {
        n_2 result = n_2.d;
        for (d3_2 statement : statements) {
            result = Statements.toResult(statement);
            Statements.checkScope((VariableScope) this.runtime);
            if ((result instanceof o) || (result instanceof m_2)) {
                result = ((Evaluator) this.context).evaluate(scope, result);
            }
        }
        return result;
    }

    /**
     * handlers inserts chats, runtime deletes a chat by id, and registry updates a chat summary,
     * as the kinds passed to each adapter decide.
     */
    public ScriptInterpreter(AppDatabase appDatabase) {
        this.context = appDatabase;
        this.handlers = new ChatEntityInsertAdapter(this, appDatabase, 0);
        this.runtime = new ChatCollectionAdapter(this, appDatabase, 0);
        this.registry = new ChatCollectionAdapter(this, appDatabase, 1);
    }

    public ScriptInterpreter(ParserBuilder builder) {
        List list = (List) builder.blockFactories;
        Set set = (Set) builder.enabledTypes;
        LinkedHashSet defaultTypes = MarkdownParser.defaultTypes;
        ArrayList arrayList = new ArrayList();
        arrayList.addAll(list);
        Iterator it = set.iterator();
        while (it.hasNext()) {
            // The default factory for each enabled type is appended after the explicit ones, in
            // the set's iteration order.
            arrayList.add(MarkdownParser.factoriesByType.get((Class) it.next()));
        }
        this.context = arrayList;
        InlineParserFactory inlineFactory = (InlineParserFactory) builder.inlineFactory;
        // A null inline factory falls back to one built from the builder.
        if (inlineFactory == null) {
            inlineFactory = new io.sentry.android.core.internal.util.b_2(builder);
        }
        this.runtime = inlineFactory;
        this.registry = (List) builder.postProcessors;
        // handlers must be assigned before the create call below, which receives it.
        this.handlers = (List) builder.delimiterProcessors;
        inlineFactory.create(new r2_2(this.handlers, 23, Collections.emptyMap()));
    }

    public ScriptInterpreter(String str, Pattern pattern, HashMap map, Map map2) {
        this.context = str;
        this.handlers = pattern;
        this.runtime = map;
        this.registry = map2;
    }

    public ScriptInterpreter(View view, ViewGroup viewGroup, androidx.fragment.app.g_2 fragmentState, androidx.fragment.app.i_2 fragmentInfo) {
        this.registry = fragmentInfo;
        this.context = view;
        this.handlers = viewGroup;
        this.runtime = fragmentState;
    }
}
