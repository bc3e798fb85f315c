/*
 * Holds four loosely typed fields whose meaning depends on the constructor used. The scope methods
 * read them as the last constructor sets them: parent is an enclosing VariableScope, evaluator is
 * a w7.i_2, and variables and readOnly are maps. In that form, lookup, assign and isDefined walk
 * parent links outward, define writes only locally, createChild adds a level that shares the
 * evaluator, and evaluate and evaluateAll pass expressions to the evaluator with this scope. visit
 * sorts the dependency map that the no-argument constructor puts in evaluator.
 */
package app.chat.storage;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import n6.t_2;

import x0.z_2;

public final class VariableScope implements v1.b_2 {
    public final Object parent;
    public final Object evaluator;
    public final Object variables;
    public Object readOnly;

    public VariableScope(Object ignored) {
        k4.k_2 instance = k4.k_2.INSTANCE;
        this.evaluator = new ArrayList<>();
        this.variables = new ArrayList<>();
        this.readOnly = j4.g_2.m;
        this.parent = instance;
    }

    public VariableScope(u5.a_2 parent, u5.a_2 evaluator, x1.d_2 variables) {
        r4.d_2 defaultValue = t_2.b;
        this.parent = parent;
        this.evaluator = evaluator;
        this.variables = variables;
        this.readOnly = defaultValue;
    }

    @Override
    public final Object get() {
        Context context = (Context) ((u5.a_2) this.parent).get();
        z1.d_2 store = (z1.d_2) ((u5.a_2) this.evaluator).get();
        y1.b_2 config = (y1.b_2) ((u5.a_2) this.variables).get();
        // Fetched for its side effects only; the result does not take it.
        b2.a_2 clock = (b2.a_2) ((u5.a_2) this.readOnly).get();
        return new y1.d_2(context, store, config);
    }

    public VariableScope(Boolean enabled, Double value) {
        this(enabled, value, Boolean.FALSE, null);
    }

    public VariableScope(Boolean enabled, Double value, Boolean flag, Double extra) {
        this.parent = enabled;
        this.evaluator = value;
        // variables is true only when both enabled and flag are true. The two-argument form passes
        // FALSE for flag, so it is false there.
        this.variables = enabled && flag;
        this.readOnly = extra;
    }

    public VariableScope(z_2 database) {
        this.parent = database;
        // In this database form, parent is the database and evaluator is an InsertAdapter, which
        // is what ChatQueryTask reads for a message insert.
        this.evaluator = new InsertAdapter(this, database, 1);
        this.variables = new SharedStatement(database, 0);
        this.readOnly = new SharedStatement(database, 1);
    }

    public VariableScope() {
        this.parent = new n.e_2(10, 1);
        this.evaluator = new l.i_2();
        this.variables = new ArrayList<>();
        this.readOnly = new HashSet<>();
    }

    public VariableScope(x7.j_2 expressionFactory,
                         x7.j_2 instrumentation,
                         x7.j_2 callbacks,
                         x7.j_2 ids) {
        this.parent = expressionFactory;
        this.evaluator = instrumentation;
        this.readOnly = callbacks;
        this.variables = ids;
    }

    /**
     * Appends entry after all its dependencies, so the output is in dependency order. With A
     * depending on [B] and B on nothing, visit(A) adds B, then A. pending holds the entries on the
     * current path, and meeting one of them again means a cycle, for example A on B and B on A,
     * which throws. Entries already in the output are skipped, so a shared dependency appears
     * once.
     */
    public final void visit(Object entry, ArrayList sortedOutput, HashSet pending) {
        if (sortedOutput.contains(entry)) return;
        if (pending.contains(entry)) {
            throw new RuntimeException("This graph contains cyclic dependencies");
        }
        pending.add(entry);
        final ArrayList<Object> dependencies =
                (ArrayList<Object>) ((l.i_2) evaluator).getOrDefault(entry, null);
        if (dependencies != null) {
            for (int i = 0, size = dependencies.size(); i < size; i++) {
                visit(dependencies.get(i), sortedOutput, pending);
            }
        }
        pending.remove(entry);
        sortedOutput.add(entry);
    }

    public final com.google.android.gms.internal.measurement.n_2 evaluate(com.google.android.gms.internal.measurement.n_2 expr) {
        return ((w7.i_2) evaluator).s(this, expr);
    }

    public final com.google.android.gms.internal.measurement.n_2 evaluateAll(com.google.android.gms.internal.measurement.d_2 statements) {
        com.google.android.gms.internal.measurement.n_2 result = com.google.android.gms.internal.measurement.n_2.d;
        Iterator iterator = statements.s();
        // Statements are taken in the order of the indexes from s(), and the last result is
        // returned. A result of type f_2 stops the loop early. With no statements the result stays
        // n_2.d.
        while (iterator.hasNext()) {
            int index = (Integer) iterator.next();
            result = ((w7.i_2) evaluator).s(this, statements.q(index));
            if (result instanceof com.google.android.gms.internal.measurement.f_2) break;
        }
        return result;
    }

    public final com.google.android.gms.internal.measurement.n_2 lookup(String varName) {
        // Each scope checks only its own map before moving to its parent. An unknown name at a
        // scope with no parent throws IllegalArgumentException naming it.
        if (((Map) variables).containsKey(varName)) {
            return (com.google.android.gms.internal.measurement.n_2) ((Map) variables).get(varName);
        }
        VariableScope parentScope = (VariableScope) parent;
        if (parentScope == null) {
            throw new IllegalArgumentException(String.format("%s is not defined", varName));
        }
        return parentScope.lookup(varName);
    }

    public final void define(String varName, com.google.android.gms.internal.measurement.n_2 value) {
        // A name listed in readOnly is left unchanged without error. A null value removes the
        // local entry instead of storing null.
        if (((Map) readOnly).containsKey(varName)) return;
        if (value == null) ((Map) variables).remove(varName);
        else ((Map) variables).put(varName, value);
    }

    public final void assign(String varName, com.google.android.gms.internal.measurement.n_2 value) {
        // A name not held locally but defined in some ancestor is assigned in that ancestor, which
        // updates the outer binding. Otherwise it is written locally, as define does.
        if (!((Map) variables).containsKey(varName) && parent != null && ((VariableScope) parent).isDefined(varName)) {
            ((VariableScope) parent).assign(varName, value);
            return;
        }
        if (((Map) readOnly).containsKey(varName)) return;
        if (value == null) ((Map) variables).remove(varName);
        else ((Map) variables).put(varName, value);
    }

    public final boolean isDefined(String varName) {
        if (((Map) variables).containsKey(varName)) return true;

        if (parent != null) return ((VariableScope) parent).isDefined(varName);
        return false;
    }

    /**
     * Creates a child scope that shares this scope's evaluator.
     */
    public final VariableScope createChild() {
        return new VariableScope(this, (w7.i_2) evaluator);
    }

    public VariableScope(final VariableScope parent, w7.i_2 evaluator) {
        this.variables = new HashMap<>();
        this.readOnly = new HashMap<>();
        this.parent = parent;
        this.evaluator = evaluator;
    }

}
