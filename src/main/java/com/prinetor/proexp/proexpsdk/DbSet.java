/*
 * An ArrayList of entities that also serves as a query and persistence handle: it keeps a weak
 * reference to its DbContext and forwards saves, fetches and deletes to it, passing itself as the
 * target. Queries are built with the inner DbQueryInfo, and the context reads its filter, order,
 * row limit and argument list. list and first clear the set and refill it from the context, so
 * each read replaces the set's contents.
 */
package com.prinetor.proexp.proexpsdk;

import com.prinetor.proexp.proexpsdk.utils.Interfaces;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class DbSet<E> extends ArrayList<E> {

    /**
     * Weak, so the set does not keep its context alive. getContext returns null once the context
     * is collected.
     */
    WeakReference<DbContext> context;

    public DbSet(DbContext context) {
        this.context = new WeakReference<>(context);
    }

    public DbContext getContext() {
        if (context != null) {
            return context.get();
        }
        return null;
    }


    /**
     * Each call starts a fresh query bound to this set.
     */
    public DbQueryInfo select(String where) {
        return new DbQueryInfo(this).select(where);
    }

    public DbQueryInfo select(String where, Object... args) {
        return new DbQueryInfo(this).select(where, args);
    }

    public DbQueryInfo order(String order) {
        return new DbQueryInfo(this).order(order);
    }

    public void save() {
        save(DbContext.SaveMode.REPLACE);
    }
    public void save(DbContext.SaveMode saveMode) {
        getContext().save(saveMode,this,null);
    }

    public void save(DbContext.SaveMode saveMode, String[] fields) {
        getContext().save(saveMode,this,fields);
    }

    public void saveAsync(DbContext.SaveMode saveMode,String[] fields, Interfaces.ICallBack callback) {
        getContext().saveAsync(saveMode,this,fields,callback);
    }
    public void saveAsync(DbContext.SaveMode saveMode, Interfaces.ICallBack callback) {
        getContext().saveAsync(saveMode,this,callback);
    }

    public DbSet<E> list() {
        return list(null);
    }
    /**
     * The clear runs before the context check, so with no context the set ends up empty. A null
     * query is passed through to fetch.
     */
    public DbSet<E> list(DbQueryInfo query) {
        clear();
        if (getContext() != null) {
            context.get().fetch(this, query);
        }
        return this;
    }

    void commit() {
    }

    /**
     * The set is emptied before the delete is handed to the context, together with a query built
     * from the where clause and its args.
     */
    public void deleteAsync(String whereClau, Interfaces.ICallBack callBack, Object... args) {
        clear();
        if (getContext() != null) {
            context.get().deleteAsync(this,new DbQueryInfo(this).select(whereClau,args), callBack);
        }
    }

    public int delete(String whereClau, Object... args) {
        clear();
        if (getContext() != null) {
            context.get().delete(this,new DbQueryInfo(this).select(whereClau,args));
        }
        return 0;
    }

    public E first() {
        return first(null);
    }

    /**
     * Sets a limit of 1 on the given query, which changes that query object. It then reloads the
     * set and returns element 0, or null when no row came back.
     */
    public E first(DbQueryInfo query) {
        if (query == null) {
            query = new DbQueryInfo(this);
        }
        list(query.top(1));
        return (this.size() > 0) ? get(0) : null;
    }

    public class DbQueryInfo {

        private WeakReference<DbSet<E>> targetSet;
        private  String where = null;
        private String order = null;
        private Object[] args;
        private Object[] orderArgs;
        /**
         * Null until top is called.
         */
        Integer topCount = null;

        public DbQueryInfo(DbSet<E> set) {
            this.targetSet = new WeakReference<>(set);
        }

        public DbQueryInfo top(Integer top) {
            this.topCount = top;
            return this;
        }

        public DbQueryInfo select(String where,Object... args) {
            this.where = where;
            this.args = args;
            return this;
        }

        public DbQueryInfo order(String order,Object... args) {
            this.order = order;
            this.orderArgs = args;
            return this;
        }

        /**
         * An empty string is treated like null, so select("") yields no where clause.
         */
        String getWhere() {
            return where != null && where.length() > 0 ? where : null;
        }

        String getOrder() {
            return order != null && order.length() > 0 ? order : null;
        }

        /**
         * Where args come first and order args after them, each converted by resolveObjectDbValue,
         * because placeholders are bound by position. For example, select("a = ?", x).order("b")
         * gives one element, the resolved x. Calling order with no args stores an empty array, not
         * null.
         */
        Object[] getArgs() {
            if (args == null && orderArgs == null) {
                return new Object[0];
            }
            ArrayList<Object> ret = new ArrayList<>();
            for (Object[] objs : new Object[][]{args,orderArgs}) {
                if (objs != null) {
                    for (Object obj : objs) {
                        ret.add(DbContext.resolveObjectDbValue(obj));
                    }
                }
            }
            return ret.toArray(new Object[ret.size()]);
        }

        /**
         * Runs through the owning set, which replaces that set's contents.
         */
        public DbSet<E> list() {
            return targetSet.get().list(this);
        }

        public E first() {
            return targetSet.get().first(this);
        }
    }
}
