package top.ralravex.script.js;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * SQLite 数据库工具类。
 * <p>
 * 默认连接 {@code ralravexScript.db}，支持按名称创建/打开其他数据库。
 * 提供表操作、CRUD、条件查询、聚合统计、分组查询以及原生 SQL 执行等功能。
 * </p>
 */
public class Sqlite {
    private static final String DEFAULT_DB = "ralravexScript";
    private static final String TAG = "Sqlite";

    /** 标识符白名单（表名/列名），防止 SQL 注入 */
    private static final Pattern IDENT = Pattern.compile("^[A-Za-z_][A-Za-z0-9_]*$");
    /**
     * Group 1 is the bare column name and group 2 the optional direction.
     */
    private static final Pattern ORDER_PART = Pattern.compile("^`?([A-Za-z_][A-Za-z0-9_]*)`?(?:\\s+(ASC|DESC))?$", Pattern.CASE_INSENSITIVE);
    protected Context context;
    protected org.mozilla.javascript.Context ctx;
    protected String dbName;
    protected SQLiteDatabase db;
    protected boolean canCreate = true;

    /**
     * 使用默认数据库创建 Sqlite 实例。
     *
     * @param context 应用上下文
     * @param ctx     Rhino 脚本上下文
     */
    public Sqlite(Context context, org.mozilla.javascript.Context ctx) {
        this(context, ctx, DEFAULT_DB);
    }

    /**
     * 使用指定数据库名创建 Sqlite 实例。
     *
     * @param context 应用上下文
     * @param ctx     Rhino 脚本上下文
     * @param dbName  数据库名称（自动补全 .db 后缀，非法字符替换为下划线）
     */
    public Sqlite(Context context, org.mozilla.javascript.Context ctx, String dbName) {
        this.context = context;
        this.ctx = ctx;
        this.dbName = normalizeDbName(dbName);
    }

    /**
     * 聚合查询，计算平均值。
     *
     * @param table  表名
     * @param column 列名
     * @return 平均值，表不存在时返回 0
     */
    public double avg(String table, String column){
        return avg(table, column, null);
    }

    /**
     * 聚合查询，计算平均值（带条件）。
     *
     * @param table        表名
     * @param column       列名
     * @param whereOrNull  WHERE 条件对象，为 null 时不加条件
     * @return 平均值，表不存在时返回 0
     */
    public double avg(String table, String column, Object whereOrNull) {
        Object val = aggregateScalar(table, column, "AVG", whereOrNull);
        // No rows, a missing table or a non-numeric result all give 0.
        return val instanceof Number ? ((Number) val).doubleValue() : 0D;
    }

    /**
     * 统计表的总行数。
     *
     * @param table 表名
     * @return 行数，表不存在时返回 0
     */
    public long count(String table){
        return count(table, null);
    }

    /**
     * 统计表的行数（带条件）。
     *
     * @param table       表名
     * @param whereOrNull WHERE 条件对象，为 null 时不加条件
     * @return 行数，表不存在时返回 0
     */
    public long count(String table, Object whereOrNull) {
        Object v = aggregateScalar(table, "*", "COUNT", whereOrNull);
        return v instanceof Number ? ((Number) v).longValue() : 0L;
    }

    /**
     * 删除符合条件的数据（必须带 where）。
     *
     * @param table 表名
     * @param where WHERE 条件对象
     * @return 影响行数，-1 表示失败
     */
    public int delete(String table, Object where){
        return delete(table, where, null);
    }

    /**
     * 删除符合条件的数据（支持 options 控制 limit）。
     * <p>
     * 必须提供 where 或 options.limit，防止误删全表。
     * 如需清空全表，请使用 {@link #clear(String)}。
     * </p>
     *
     * @param table       表名
     * @param where       WHERE 条件对象
     * @param optionsOrNull 查询选项对象，可含 limit
     * @return 影响行数，-1 表示失败
     */
    public int delete(String table, Object where, Object optionsOrNull) {
        LinkedHashMap<String, Object> w = toMap(where);
        QueryOptions opt = parseOptions(optionsOrNull);

        // An offset or an orderBy on its own also routes through the id subquery, but the guard
        // below still requires a where or a limit.
        boolean hasComplexOptions = (opt.limit != null || opt.offset != null) || (opt.orderBy != null && !opt.orderBy.isEmpty());

        // delete 必须显式提供 where 或 limit，防止清空全表
        // 如需清空全表，请使用 clear(table)
        if (w.isEmpty() && opt.limit == null) {
            Log.e(TAG, "delete 无 where 时必须提供 options.limit，清空全表请用 clear(table)");
            return -1;
        }

        try {
            String t = safeIdent(table, "表名");
            // A missing table deletes nothing and returns 0 rather than -1.
            if (!tableExists(t)) return 0;

            if (!hasComplexOptions) {
                WhereClause wc = buildWhere(w);
                return ensureDb().delete(t, wc.sql, wc.args);
            }

            // 通过 id 子查询实现带排序/分页的删除
            StringBuilder delSql = new StringBuilder();
            // LIMIT, OFFSET and ORDER BY are applied inside the id subquery, because the plain
            // delete call cannot take them. This path needs an `id` column, which tables created
            // by ensureTable always have. Example: limit 2 with no where deletes the first two ids
            // the inner SELECT returns.
            delSql.append("DELETE FROM `").append(t).append("` WHERE `id` IN (");
            delSql.append("SELECT `id` FROM (");
            delSql.append("SELECT `id` FROM `").append(t).append("`");
            String[] delArgs = null;
            if (!w.isEmpty()) {
                WhereClause wc = buildWhere(w);
                delSql.append(" WHERE ").append(wc.sql);
                delArgs = wc.args;
            }
            appendOrderLimit(delSql, opt);
            delSql.append(")");
            delSql.append(")");

            if (delArgs == null || delArgs.length == 0) {
                ensureDb().execSQL(delSql.toString());
            } else {
                ensureDb().execSQL(delSql.toString(), delArgs);
            }

            // 通过 changes() 读取受影响行数
            Cursor c = ensureDb().rawQuery("SELECT changes()", null);
            try {
                if (c.moveToFirst()) return c.getInt(0);
            } finally {
                c.close();
            }
            return 0;
        } catch (Exception e) {
            Log.e(TAG, "delete 失败：" + e.getMessage(), e);
            return -1;
        }
    }

    /**
     * 执行原生 SQL 语句（无参数）。
     * <p>
     * 查询类 SQL（SELECT/WITH/PRAGMA/EXPLAIN/VALUES）会自动改走 {@link #query(String, Object)}。
     * </p>
     *
     * @param sql SQL 语句
     * @return 执行成功返回 true，失败返回 false；若 SQL 为查询类则返回查询结果
     */
    public Object exec(String sql){
        return exec(sql, null);
    }

    /**
     * 执行原生 SQL 语句（带参数）。
     * <p>
     * 查询类 SQL（SELECT/WITH/PRAGMA/EXPLAIN/VALUES）会自动改走 {@link #query(String, Object)}。
     * </p>
     *
     * @param sql    SQL 语句，参数使用 ? 占位
     * @param argsOrNull 参数值，数组/Rhino Array/单值/null
     * @return 执行成功返回 true，失败返回 false；若 SQL 为查询类则返回查询结果
     */
    public Object exec(String sql, Object argsOrNull){
        try{
            // A query-like statement is diverted, so exec then returns a NativeArray instead of a
            // Boolean. A failing query yields an empty array rather than false.
            if (sql != null && isQuerySql(sql)) {
                Log.w(TAG, "exec 收到查询 SQL，已自动改走 query()；单值请用 scalar()，多行请用 query()");
                return query(sql, argsOrNull);
            }
            String[] args = toStringArgs(argsOrNull);
            // The bind-argument form of execSQL is used only when there are arguments.
            if (args == null || args.length == 0) ensureDb().execSQL(sql);
            else ensureDb().execSQL(sql, args);
            return true;
        }catch(Exception e){
            Log.e(TAG, "exec 失败：" + e.getMessage() + " sql=" + sql, e);
            return false;
        }
    }

    /**
     * 查询表中的全部数据。
     *
     * @param table 表名
     * @return 结果列表（NativeArray），每项为 NativeObject
     */
    public NativeArray find(String table){
        return find(table, null, null);
    }

    /**
     * 条件查询多条数据。
     *
     * @param table      表名
     * @param wOrOptions WHERE 条件或查询选项（会自动识别）
     * @return 结果列表（NativeArray），每项为 NativeObject
     */
    public NativeArray find(String table, Object wOrOptions){
        // 兜底：如果第二个参数本意是 options（含 orderBy/limit/offset）而不是 where，则自动改走 options。
        LinkedHashMap<String, Object> m = toMap(wOrOptions);
        // The switch to options only happens when every key is limit, offset or orderBy. Example:
        // {limit: 5} is treated as options, while {limit: 5, name: 'a'} is a where on both
        // columns. A where on a single column named limit, offset or orderBy therefore needs the
        // three-argument form.
        if (looksLikeOptions(m))
            return find(table, null, wOrOptions);
        return find(table, wOrOptions, null);
    }

    /**
     * 查询表中的第一条数据。
     *
     * @param table 表名
     * @return 单行数据（NativeObject），未找到返回 null
     */
    public NativeObject findOne(String table){
        return findOne(table, null, null);
    }

    /**
     * 查询表中的单条数据。
     *
     * @param table      表名
     * @param wOrOptions WHERE 条件或查询选项（会自动识别）
     * @return 匹配的单行数据（NativeObject），未找到返回 null
     */
    public NativeObject findOne(String table, Object wOrOptions){
        LinkedHashMap<String, Object> m = toMap(wOrOptions);
        if (looksLikeOptions(m))
            return findOne(table, null, wOrOptions);
        return findOne(table, wOrOptions, null);
    }

    /**
     * 聚合查询，获取最大值。
     *
     * @param table  表名
     * @param column 列名
     * @return 最大值（数字/字符串/null）
     */
    public Object max(String table, String column){
        return max(table, column, null);
    }

    /**
     * 聚合查询，获取最大值（带条件）。
     *
     * @param table        表名
     * @param column       列名
     * @param whereOrNull  WHERE 条件对象，为 null 时不加条件
     * @return 最大值（数字/字符串/null）
     */
    public Object max(String table, String column, Object whereOrNull) {
        return aggregateScalar(table, column, "MAX", whereOrNull);
    }

    /**
     * 聚合查询，获取最小值。
     *
     * @param table  表名
     * @param column 列名
     * @return 最小值（数字/字符串/null）
     */
    public Object min(String table, String column){
        return min(table, column, null);
    }

    /**
     * 聚合查询，获取最小值（带条件）。
     *
     * @param table        表名
     * @param column       列名
     * @param whereOrNull  WHERE 条件对象，为 null 时不加条件
     * @return 最小值（数字/字符串/null）
     */
    public Object min(String table, String column, Object whereOrNull) {
        return aggregateScalar(table, column, "MIN", whereOrNull);
    }

    /**
     * 聚合查询，计算总和。
     *
     * @param table  表名
     * @param column 列名
     * @return 总和，表不存在时返回 0
     */
    public double sum(String table, String column){
        return sum(table, column, null);
    }

    /**
     * 聚合查询，计算总和（带条件）。
     *
     * @param table        表名
     * @param column       列名
     * @param whereOrNull  WHERE 条件对象，为 null 时不加条件
     * @return 总和，表不存在时返回 0
     */
    public double sum(String table, String column, Object whereOrNull) {
        Object val = aggregateScalar(table, column, "SUM", whereOrNull);
        return val instanceof Number ? ((Number) val).doubleValue() : 0D;
    }


    /**
     * 关闭当前数据库连接。
     */
    public void close(){
        try{
            if(this.db != null && this.db.isOpen()){
                this.db.close();
            }
        }catch(Exception e){
            Log.e(TAG, "close 失败：" + e.getMessage());
        }finally{
            // Clearing the field in finally makes the next call reopen the database, even if close
            // threw.
            this.db = null;
        }
    }

    /**
     * 创建或切换到指定数据库。
     *
     * @param dbName 数据库名称
     * @return 新的 Sqlite 实例（若名称与当前相同则返回自身）
     * @throws Exception 若当前实例不允许创建新数据库
     */
    public Sqlite create(String dbName) throws Exception {
        if(!this.canCreate) throw new Exception("当前对象不支持使用此方法");
        String target = normalizeDbName(dbName);
        // Names are compared after normalization, so "ralravexScript" and "ralravexScript.db" both
        // return this instance.
        if(target.equals(this.dbName)) return this;

        Sqlite another = new Sqlite(this.context, this.ctx, target);
        // Instances returned by create cannot create further databases; only an instance built by
        // a constructor can.
        another.canCreate = false;
        return another;
    }

    /**
     * 清空表数据（delete all rows）。
     *
     * @param table 表名
     * @return 成功返回 true，失败返回 false
     */
    public boolean clear(String table){
        try{
            String t = safeIdent(table, "表名");
            // A missing table counts as already empty.
            if(!tableExists(t)) return true;
            ensureDb().delete(t, null, null);
            return true;
        }catch(Exception e){
            Log.e(TAG, "clear 失败：" + e.getMessage());
            return false;
        }
    }

    /**
     * 删除表。
     *
     * @param table 表名
     * @return 成功返回 true，失败返回 false
     */
    public boolean drop(String table){
        try{
            String t = safeIdent(table, "表名");
            // IF EXISTS makes dropping a missing table succeed.
            ensureDb().execSQL("DROP TABLE IF EXISTS `" + t + "`");
            return true;
        }catch(Exception e){
            Log.e(TAG, "drop 失败：" + e.getMessage());
            return false;
        }
    }

    /**
     * 检查表是否存在。
     *
     * @param table 表名
     * @return 存在返回 true，否则返回 false
     */
    public boolean exists(String table){
        try{
            return tableExists(safeIdent(table, "表名"));
        }catch(Exception e){
            return false;
        }
    }

    /**
     * 获取当前数据库名称。
     *
     * @return 数据库名称（含 .db 后缀）
     */
    public String getName(){
        return this.dbName;
    }

    /**
     * 分组聚合查询。
     *
     * @param table        表名
     * @param optionsOrNull 查询选项（by 必需；count/sum/avg/max/min/where/orderBy/limit/offset）
     * @return 结果数组（NativeArray），每项为 NativeObject
     */
    public NativeArray group(String table, Object optionsOrNull){
        NativeArray out = new NativeArray(0);
        try{
            String t = safeIdent(table, "表名");
            if(!tableExists(t)) return out;

            LinkedHashMap<String, Object> opt = toMap(optionsOrNull);
            if(opt.isEmpty() || !opt.containsKey("by")){
                Log.e(TAG, "group 必须提供 by");
                return out;
            }

            List<String> byCols = parseGroupBy(opt.get("by"));
            if(byCols.isEmpty()){
                Log.e(TAG, "group.by 无效");
                return out;
            }

            StringBuilder select = new StringBuilder();
            for(int i = 0; i < byCols.size(); i++){
                if(i > 0) select.append(", ");
                select.append("`").append(byCols.get(i)).append("`");
            }

            // isTruthy treats the strings "false" and "0" as false, unlike JavaScript.
            boolean useCount = isTruthy(opt.get("count"));
            if(useCount){
                select.append(", COUNT(*) AS `count`");
            }

            appendAggSelect(select, opt, "sum", "SUM");
            appendAggSelect(select, opt, "avg", "AVG");
            appendAggSelect(select, opt, "max", "MAX");
            appendAggSelect(select, opt, "min", "MIN");

            StringBuilder sql = new StringBuilder();
            sql.append("SELECT ").append(select.toString()).append(" FROM `").append(t).append("`");

            String[] qArgs = null;
            LinkedHashMap<String, Object> w = toMap(opt.get("where"));
            if(!w.isEmpty()){
                WhereClause wc = buildWhere(w);
                sql.append(" WHERE ").append(wc.sql);
                qArgs = wc.args;
            }

            sql.append(" GROUP BY ");
            for(int i = 0; i < byCols.size(); i++){
                if(i > 0) sql.append(", ");
                sql.append("`").append(byCols.get(i)).append("`");
            }

            // Unlike parseOptions, limit and offset here are honored only as numbers, and orderBy
            // only through its string form. Negative numbers are clamped to 0. orderBy may name
            // the result aliases count, sum, avg, max or min.
            QueryOptions qOpt = new QueryOptions();
            Object ob = opt.get("orderBy");
            if(ob != null && !(ob instanceof Undefined)) qOpt.orderBy = safeOrderBy(String.valueOf(ob));
            Object lim = opt.get("limit");
            if(lim instanceof Number) qOpt.limit = Math.max(0, ((Number) lim).intValue());
            Object off = opt.get("offset");
            if(off instanceof Number) qOpt.offset = Math.max(0, ((Number) off).intValue());
            appendOrderLimit(sql, qOpt);

            try (Cursor c = ensureDb().rawQuery(sql.toString(), qArgs)) {
                return cursorToArray(c);
            }
        }catch(Exception e){
            Log.e(TAG, "group 失败：" + e.getMessage(), e);
            return out;
        }
    }

    /**
     * 插入数据。
     *
     * @param table  表名
     * @param values 插入的数据（对象）
     * @return 插入行 ID，-1 表示失败
     */
    public long insert(String table, Object values){
        LinkedHashMap<String, Object> row = toMap(values);
        if(row.isEmpty()) {
            Log.e(TAG, "insert 数据为空");
            return -1;
        }

        try{
            String t = safeIdent(table, "表名");
            // The table is created, or its missing columns added, before the insert.
            ensureTable(t, row);
            ContentValues cv = toContentValues(row);
            // Returns the new rowid, or -1 when SQLiteDatabase reports a failed insert.
            return ensureDb().insert(t, null, cv);
        }catch(Exception e){
            Log.e(TAG, "insert 失败：" + e.getMessage(), e);
            return -1;
        }
    }

    /**
     * 查询原始 SQL 返回多条数据（无参数）。
     *
     * @param sql SQL 查询语句
     * @return 结果数组（NativeArray），每项为 NativeObject
     */
    public NativeArray query(String sql){
        return query(sql, null);
    }

    /**
     * 查询原始 SQL 返回多条数据。
     *
     * @param sql   SQL 查询语句
     * @param argsOrNull 参数值，数组/Rhino Array/单值/null
     * @return 结果数组（NativeArray），每项为 NativeObject
     */
    public NativeArray query(String sql, Object argsOrNull){
        NativeArray out = new NativeArray(0);
        try{
            String[] args = toStringArgs(argsOrNull);
            try (Cursor c = ensureDb().rawQuery(sql, args)) {
                return cursorToArray(c);
            }
        } catch (Exception e) {
            Log.e(TAG, "query 失败：" + e.getMessage() + " sql=" + sql, e);
            return out;
        }
    }

    /**
     * 执行查询并返回首行首列的值（无参数）。
     *
     * @param sql SQL 查询语句
     * @return 首行首列的值，无结果返回 null
     */
    public Object scalar(String sql){
        return scalar(sql, null);
    }

    /**
     * 执行查询并返回首行首列的值。
     *
     * @param sql        SQL 查询语句
     * @param argsOrNull 参数值，数组/Rhino Array/单值/null
     * @return 首行首列的值，无结果返回 null
     */
    public Object scalar(String sql, Object argsOrNull){
        NativeArray arr = query(sql, argsOrNull);
        if(arr.getLength() == 0) return null;
        Object first = arr.get(0, arr);
        if(!(first instanceof Scriptable)) return first;

        Scriptable row = (Scriptable) first;
        Object[] ids = row.getIds();
        if(ids.length == 0) return null;
        // The value is the first property of the first row. A column whose name looks like an
        // index, e.g. from "SELECT 1", is stored in the NativeObject under an integer id. That is
        // why integer keys are read by index.
        Object key = ids[0];
        Object v;
        if(key instanceof String) v = ScriptableObject.getProperty(row, (String) key);
        else if(key instanceof Integer) v = ScriptableObject.getProperty(row, ((Integer) key).intValue());
        else v = ScriptableObject.getProperty(row, String.valueOf(key));
        return v == Scriptable.NOT_FOUND ? null : unwrapValue(v);
    }

    /**
     * 获取表中所有用户表名列表。
     *
     * @return 表名数组（NativeArray），每项为字符串
     */
    public NativeArray tables(){
        NativeArray out = new NativeArray(0);
        try{
            Cursor c = ensureDb().rawQuery(
                    "SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite_%' ORDER BY name",
                    null
            );
            try {
                int idx = 0;
                while(c.moveToNext()){
                    out.put(idx++, out, c.getString(0));
                }
            } finally {
                c.close();
            }
        }catch(Exception e){
            Log.e(TAG, "tables 失败：" + e.getMessage());
        }
        return out;
    }

    /**
     * 更新符合条件的数据（必须带 where）。
     *
     * @param table    表名
     * @param values   要更新的字段对象
     * @param whereOrNull WHERE 条件对象，为 null 时不加条件
     * @return 影响行数，-1 表示失败
     */
    public int update(String table, Object values, Object whereOrNull){
        return update(table, values, whereOrNull, null);
    }

    /**
     * 更新符合条件的数据（支持 options 控制 limit/offset/orderBy）。
     * <p>
     * 必须提供 where 或 options.limit，防止误改全表。
     * </p>
     *
     * @param table       表名
     * @param values      要更新的字段对象
     * @param whereOrNull WHERE 条件对象，为 null 时不加条件
     * @param optionsOrNull 查询选项对象（可含 limit/offset/orderBy）
     * @return 影响行数，-1 表示失败
     */
    public int update(String table, Object values, Object whereOrNull, Object optionsOrNull) {
        LinkedHashMap<String, Object> row = toMap(values);
        LinkedHashMap<String, Object> w = toMap(whereOrNull);
        QueryOptions opt = parseOptions(optionsOrNull);
        boolean hasComplexOptions = (opt.limit != null || opt.offset != null)
                || (opt.orderBy != null && !opt.orderBy.isEmpty());

        if(row.isEmpty()) {
            Log.e(TAG, "update 数据为空");
            return -1;
        }
        // update 必须显式提供 where 或 limit，防止误改全表
        if (w.isEmpty() && opt.limit == null) {
            Log.e(TAG, "update 无 where 时必须提供 options.limit，避免误改全表");
            return -1;
        }

        try {
            String t = safeIdent(table, "表名");
            // ensureTable runs before any row is matched. An update can therefore create the table
            // or add columns even when it changes no row.
            ensureTable(t, row);

            ContentValues cv = toContentValues(row);

            if (!hasComplexOptions) {
                WhereClause wc = buildWhere(w);
                return ensureDb().update(t, cv, wc.sql, wc.args);
            }

            // 先查出受影响的 id，再按 id 批量更新
            StringBuilder idSql = new StringBuilder();
            idSql.append("SELECT `id` FROM `").append(t).append("`");
            String[] idArgs = null;
            if (!w.isEmpty()) {
                WhereClause wc = buildWhere(w);
                idSql.append(" WHERE ").append(wc.sql);
                idArgs = wc.args;
            }
            appendOrderLimit(idSql, opt);

            // The matching ids are collected first and then updated in one statement with one
            // placeholder per id. Example: ids 4 and 9 give "`id` IN (?,?)" with args "4" and "9".
            ArrayList<Long> ids = new ArrayList<>();
            try (Cursor c = ensureDb().rawQuery(idSql.toString(), idArgs)) {
                while (c.moveToNext()) {
                    ids.add(c.getLong(0));
                }
            }

            if (ids.isEmpty()) return 0;

            StringBuilder inSql = new StringBuilder();
            String[] inArgs = new String[ids.size()];
            for (int i = 0; i < ids.size(); i++) {
                if (i > 0) inSql.append(",");
                inSql.append("?");
                inArgs[i] = String.valueOf(ids.get(i));
            }

            return ensureDb().update(t, cv, "`id` IN (" + inSql + ")", inArgs);
        } catch (Exception e) {
            Log.e(TAG, "update 失败：" + e.getMessage(), e);
            return -1;
        }
    }

    // ======================== Query core ========================

    /**
     * 条件查询多条数据（支持 where + options）。
     *
     * @param table         表名
     * @param whereOrNull   WHERE 条件对象，为 null 时不加条件
     * @param optionsOrNull 查询选项（limit/offset/orderBy）
     * @return 结果数组（NativeArray），每项为 NativeObject
     */
    public NativeArray find(String table, Object whereOrNull, Object optionsOrNull) {
        NativeArray out = new NativeArray(0);
        try{
            String t = safeIdent(table, "表名");
            if(!tableExists(t)) return out;

            LinkedHashMap<String, Object> w = toMap(whereOrNull);
            QueryOptions opt = parseOptions(optionsOrNull);

            StringBuilder sql = new StringBuilder();
            sql.append("SELECT * FROM `").append(t).append("`");
            String[] args = null;

            if(!w.isEmpty()){
                WhereClause wc = buildWhere(w);
                sql.append(" WHERE ").append(wc.sql);
                args = wc.args;
            }

            appendOrderLimit(sql, opt);
            String finalSql = sql.toString();
            try (Cursor c = ensureDb().rawQuery(finalSql, args)) {
                return cursorToArray(c);
            }
        }catch(Exception e){
            Log.e(TAG, "find 失败：" + e.getMessage(), e);
            return out;
        }
    }

    /**
     * 查询表中的单条数据（支持 where + options）。
     *
     * @param table         表名
     * @param whereOrNull   WHERE 条件对象，为 null 时不加条件
     * @param optionsOrNull 查询选项（limit/offset/orderBy）
     * @return 匹配的单行数据（NativeObject），未找到返回 null
     */
    public NativeObject findOne(String table, Object whereOrNull, Object optionsOrNull) {
        NativeObject opt = new NativeObject();
        LinkedHashMap<String, Object> optMap = toMap(optionsOrNull);
        Object ob = optMap.get("orderBy");
        if(ob != null && !(ob instanceof Undefined)) opt.put("orderBy", opt, ob);
        Object off = optMap.get("offset");
        if(off != null && !(off instanceof Undefined)) opt.put("offset", opt, off);
        // The limit is always forced to 1. Any limit in the options is replaced, while orderBy and
        // offset are kept.
        opt.put("limit", opt, Integer.valueOf(1));

        NativeArray arr = find(table, whereOrNull, opt);
        if(arr.getLength() == 0) return null;
        Object first = arr.get(0, arr);
        return (first instanceof NativeObject) ? (NativeObject) first : null;
    }

    /**
     * 执行聚合查询（COUNT/SUM/AVG/MAX/MIN）并返回单个结果值。
     *
     * @param table       表名
     * @param column      列名（COUNT 可为 null 或 "*"）
     * @param agg         聚合函数名
     * @param whereOrNull WHERE 条件对象，为 null 时不加条件
     * @return 聚合结果（Long/Double/String/null），COUNT 无结果时返回 0
     */
    private Object aggregateScalar(String table, String column, String agg, Object whereOrNull) {
        try{
            String t = safeIdent(table, "表名");
            // COUNT falls back to 0 in every failure path. The other aggregates fall back to null,
            // which avg and sum then turn into 0.
            if(!tableExists(t)) return "COUNT".equals(agg) ? 0L : null;

            String expr;
            if("COUNT".equals(agg) && (column == null || "*".equals(column))){
                expr = "COUNT(*)";
            }else{
                String c = safeIdent(column, "列名");
                expr = agg + "(`" + c + "`)";
            }

            LinkedHashMap<String, Object> w = toMap(whereOrNull);
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT ").append(expr).append(" FROM `").append(t).append("`");
            String[] args = null;
            if(!w.isEmpty()){
                WhereClause wc = buildWhere(w);
                sql.append(" WHERE ").append(wc.sql);
                args = wc.args;
            }

            Cursor c = ensureDb().rawQuery(sql.toString(), args);
            try{
                // SUM, AVG, MAX and MIN give NULL over zero matching rows. Callers therefore see
                // "no rows" and "missing table" the same way.
                if(!c.moveToFirst() || c.isNull(0)) {
                    return "COUNT".equals(agg) ? 0L : null;
                }
                int type = c.getType(0);
                if(type == android.database.Cursor.FIELD_TYPE_INTEGER) return c.getLong(0);
                if(type == android.database.Cursor.FIELD_TYPE_FLOAT) return c.getDouble(0);
                return c.getString(0);
            }finally{
                c.close();
            }
        }catch(Exception e){
            Log.e(TAG, agg + " 失败：" + e.getMessage());
            return "COUNT".equals(agg) ? 0L : null;
        }
    }

    /**
     * 追加聚合查询结果列到 SELECT。
     *
     * @param sb   SQL StringBuilder
     * @param opt  查询选项 Map
     * @param key  选项中的字段名（如 "sum"）
     * @param agg  聚合函数名（如 "SUM"）
     */
    private void appendAggSelect(StringBuilder sb, LinkedHashMap<String, Object> opt, String key, String agg) {
        if(!opt.containsKey(key)) return;
        Object v = unwrapValue(opt.get(key));
        // A boolean such as {sum: true} names no column and is skipped. Any other value must be a
        // valid column name. The result column takes the option key as its alias, e.g. {sum:
        // 'price'} adds "SUM(`price`) AS `sum`".
        if(v == null || v instanceof Boolean) return;
        String col = safeIdent(String.valueOf(v), "聚合列");
        sb.append(", ").append(agg).append("(`".concat(col).concat("`) AS `").concat(key).concat("`"));
    }

    /**
     * 追加 ORDER BY、LIMIT、OFFSET 到 SQL 语句。
     *
     * @param sb     SQL StringBuilder
     * @param options 查询选项
     */
    private void appendOrderLimit(StringBuilder sb, QueryOptions options) {
        if(options.orderBy != null && !options.orderBy.isEmpty()){
            sb.append(" ORDER BY ").append(options.orderBy);
        }
        if(options.limit != null){
            sb.append(" LIMIT ").append(options.limit);
            if(options.offset != null) sb.append(" OFFSET ").append(options.offset);
        }else if(options.offset != null){
            // SQLite accepts OFFSET only after a LIMIT, and LIMIT -1 means no upper bound.
            // Example: offset 20 without a limit gives " LIMIT -1 OFFSET 20".
            sb.append(" LIMIT -1").append(" OFFSET ").append(options.offset);
        }
    }

    /**
     * 将查询选项中的数字字段应用到 QueryOptions。
     *
     * @param options  查询选项对象
     * @param raw      原始值（可能是 Number/String）
     * @param isLimit  true 表示设置 limit，false 表示 offset
     */
    private void applyOptionNumber(QueryOptions options, Object raw, boolean isLimit) {
        Object v = unwrapValue(raw);
        if(v == null || v instanceof Undefined || v == Scriptable.NOT_FOUND) return;

        // 兼容各种 JS 数字/字符串数字写法（如 10.0 / "10"），无法解析时忽略
        Integer n = null;
        if(v instanceof Number){
            // Values are truncated and clamped at 0. Example: 10.0 and "10" give 10, 3.9 gives 3,
            // "-5" gives 0, and "abc" is ignored.
            n = Math.max(0, ((Number) v).intValue());
        }else if(v instanceof CharSequence){
            try {
                double d = Double.parseDouble(v.toString().trim());
                n = Math.max(0, (int) d);
            } catch (NumberFormatException ignored) {
            }
        }
        if(n == null) return;
        if(isLimit) options.limit = n;
        else options.offset = n;
    }

    /**
     * 构建 WHERE 子句（各条件等值匹配，以 AND 连接；null 值匹配 IS NULL）。
     *
     * @param w 条件 Map（列名 -> 值）
     * @return WhereClause（SQL 片段与参数数组）
     */
    private WhereClause buildWhere(LinkedHashMap<String, Object> w) {
        StringBuilder sb = new StringBuilder();
        ArrayList<String> args = new ArrayList<>();
        boolean first = true;

        for (Map.Entry<String, Object> e : w.entrySet()) {
            String col = safeIdent(e.getKey(), "列名");
            if (!first) sb.append(" AND ");
            first = false;

            Object v = unwrapValue(e.getValue());
            if(v == null || v instanceof Undefined) {
                // null and undefined become IS NULL and add no argument, so args stays aligned
                // with the ? placeholders.
                sb.append("`").append(col).append("` IS NULL");
                continue;
            }
            // Every value is bound as a string. Against an INTEGER or REAL column, SQLite's type
            // affinity turns a numeric string back into a number before comparing. Booleans become
            // "1"/"0" to match how toContentValues stores them, and objects become JSON so they
            // compare equal to what was written.
            sb.append("`").append(col).append("`=?");
            if (v instanceof Boolean) {
                args.add(((Boolean) v) ? "1" : "0");
            } else if (v instanceof Scriptable || v instanceof Map || v instanceof Collection) {
                // 对象/嵌套结构统一序列化为 JSON 字符串，便于匹配和写入
                args.add(toJson(v));
            } else {
                args.add(String.valueOf(v));
            }
        }
        return new WhereClause(sb.toString(), args.toArray(new String[0]));
    }

    /**
     * 将 Cursor 转换为 NativeArray（结果行数组）。
     *
     * @param c Cursor（不负责关闭，由外层负责）
     * @return NativeArray，每项为 NativeObject
     */
    private NativeArray cursorToArray(Cursor c) {
        NativeArray out = new NativeArray(0);
        int idx = 0;
        while(c.moveToNext()){
            NativeObject row = new NativeObject();
            for(int i = 0; i < c.getColumnCount(); i++){
                String name = c.getColumnName(i);
                int type = c.getType(i);
                Object val;
                switch(type){
                    case Cursor.FIELD_TYPE_NULL:
                        val = null;
                        break;
                    case Cursor.FIELD_TYPE_INTEGER:
                        val = c.getLong(i);
                        break;
                    case Cursor.FIELD_TYPE_FLOAT:
                        val = c.getDouble(i);
                        break;
                    case Cursor.FIELD_TYPE_BLOB:
                        val = c.getBlob(i);
                        break;
                    default:
                        val = c.getString(i);
                        break;
                }
                // A later column with the same name, e.g. from a join, replaces the earlier value
                // in the row object. BLOB columns become Java byte arrays.
                row.put(name, row, val);
            }
            out.put(idx++, out, row);
        }
        return out;
    }

    /**
     * 确保数据库已打开，自动管理连接生命周期。
     *
     * @return SQLiteDatabase 实例
     */
    private synchronized SQLiteDatabase ensureDb() {
        if(this.db == null || !this.db.isOpen()){
            // The connection is opened lazily on first use and reopened after close().
            // MODE_PRIVATE keeps the file in the app's private database directory.
            this.db = context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
        }
        return this.db;
    }

    /**
     * 确保表存在，并在新字段写入时自动 ALTER TABLE 添加列。
     *
     * @param table   表名
     * @param row 要插入/更新的字段 Map
     */
    private void ensureTable(String table, LinkedHashMap<String, Object> row) {
        if(!tableExists(table)){
            StringBuilder create = new StringBuilder();
            create.append("CREATE TABLE IF NOT EXISTS `").append(table).append("` (");
            // New tables always get an auto-increment `id` primary key, which delete and update
            // with options rely on. An "id" key in the row is not added as a second column, but
            // its value is still written into this one.
            create.append("`id` INTEGER PRIMARY KEY AUTOINCREMENT");

            for(Map.Entry<String, Object> e : row.entrySet()){
                String col = safeIdent(e.getKey(), "列名");
                if("id".equals(col)) continue;
                create.append(", `").append(col).append("` ").append(sqlType(e.getValue()));
            }
            create.append(")");
            ensureDb().execSQL(create.toString());
            return;
        }

        // 自动补字段
        List<String> cols = getColumnNames(table);
        for(Map.Entry<String, Object> e : row.entrySet()){
            String col = safeIdent(e.getKey(), "列名");
            // Missing columns are added with one ALTER per column. Each type is taken from the
            // value in this row.
            if(cols.contains(col)) continue;
            String alter = "ALTER TABLE `" + table + "` ADD COLUMN `" + col + "` " + sqlType(e.getValue());
            ensureDb().execSQL(alter);
            cols.add(col);
        }
    }

    /**
     * 获取表的列名列表（通过 PRAGMA table_info）。
     *
     * @param table 表名
     * @return 列名列表
     */
    private List<String> getColumnNames(String table) {
        ArrayList<String> out = new ArrayList<>();
        Cursor c = ensureDb().rawQuery("PRAGMA table_info(`" + table + "`)", null);
        try{
            while(c.moveToNext()){
                out.add(c.getString(c.getColumnIndexOrThrow("name")));
            }
        }finally{
            c.close();
        }
        return out;
    }

    /**
     * 判断 SQL 是否为查询类语句（SELECT/WITH/PRAGMA/EXPLAIN/VALUES）。
     * <p>
     * 用于 exec() 自动改走 query()。
     * </p>
     *
     * @param sql SQL 语句
     * @return 是查询返回 true，否则返回 false
     */
    private static boolean isQuerySql(String sql) {
        String s = sql.trim();
        // 跳过前导注释
        while(s.startsWith("--")){
            int nl = s.indexOf('\n');
            if(nl < 0) return false;
            s = s.substring(nl + 1).trim();
        }
        if(s.startsWith("/*")){
            int end = s.indexOf("*/");
            if(end >= 0) s = s.substring(end + 2).trim();
        }
        if(s.isEmpty()) return false;

        // Only the first keyword decides, compared case-insensitively, so "with" or "Select" both
        // count.
        String first = s.split("\\s+", 2)[0].toUpperCase();
        return "SELECT".equals(first)
                || "WITH".equals(first)
                || "PRAGMA".equals(first)
                || "EXPLAIN".equals(first)
                || "VALUES".equals(first);
    }

    /**
     * 判断 Rhino 值是否为"真值"。
     *
     * @param val Rhino 值
     * @return 真值返回 true，null/undefined/false/0/""/"false"/"0" 返回 false
     */
    private static boolean isTruthy(Object val){
        val = unwrapValue(val);
        if(val == null || val instanceof Undefined) return false;
        if(val instanceof Boolean) return (Boolean) val;
        if(val instanceof Number) return ((Number) val).doubleValue() != 0D;
        if(val instanceof CharSequence){
            String s = val.toString();
            if(s.isEmpty()) return false;
            if("false".equalsIgnoreCase(s)) return false;
            if("0".equals(s)) return false;
            return true;
        }
        return true;
    }

    /**
     * 判断 Map 是否看起来像查询选项（仅含 limit/offset/orderBy 键）。
     * <p>
     * 用于 find/findOne 参数自动纠偏。
     * </p>
     *
     * @param m 待判断的 Map
     * @return 像查询选项返回 true
     */
    private boolean looksLikeOptions(LinkedHashMap<String, Object> m){
        // An empty map is not options, so find(table, {}) takes the where path with no conditions.
        if(m.isEmpty()) return false;
        for(String k : m.keySet()){
            if(!"limit".equals(k)
                    && !"offset".equals(k)
                    && !"orderBy".equals(k)) {
                return false;
            }
        }
        return true;
    }


    /**
     * 规范化数据库名称（补全 .db 后缀，替换非法字符）。
     *
     * @param name 原始数据库名称
     * @return 规范化后的数据库名称
     */
    private static String normalizeDbName(String name) {
        // Example: null or blank gives "ralravexScript.db", "my db" gives "my_db.db", and "cache.db"
        // stays as is. The result is the file name passed to openOrCreateDatabase.
        String n = (name == null || name.trim().isEmpty()) ? DEFAULT_DB : name;
        n = n.trim();
        n = n.replaceAll("[^A-Za-z0-9_.-]", "_");
        if(!n.endsWith(".db")) n = n + ".db";
        return n;
    }

    /**
     * 将 JS 侧的排序配置规范化为 SQL ORDER BY 片段。
     * <p>
     * 支持：
     * <ul>
     *   <li>字符串："id DESC"</li>
     *   <li>字符串数组/对象数组："['id DESC','age']"</li>
     *   <li>对象形式（数字 key）："{0:'id DESC',1:'age'}"</li>
     * </ul>
     * </p>
     *
     * @param raw JS 侧排序配置值
     * @return 规范化后的 ORDER BY 片段，非法时抛 IllegalArgumentException
     */
    private String normalizeOrderBy(Object raw) {
        Object v = unwrapValue(raw);
        if(v == null || v instanceof Undefined) return null;

        // 兼容 JS Array / 普通 Object（Rhino 下可能是 NativeArray / NativeObject）。
        if(v instanceof NativeArray){
            NativeArray arr = (NativeArray) v;
            StringBuilder sb = new StringBuilder();
            int len = (int) arr.getLength();
            // Each array element must be one column with an optional direction, because elements
            // are not split on commas. null elements are skipped.
            for(int i = 0; i < len; i++){
                Object el = unwrapValue(arr.get(i, arr));
                if(el == null) continue;
                String part = safeOrderByPart(String.valueOf(el).trim());
                if(sb.length() > 0) sb.append(", ");
                sb.append(part);
            }
            return sb.length() == 0 ? null : sb.toString();
        }

        if(v instanceof Scriptable && !(v instanceof Function) && !(v instanceof CharSequence)){
            Scriptable obj = (Scriptable) v;
            Object[] ids = obj.getIds();
            StringBuilder sb = new StringBuilder();
            boolean hasNumeric = false;
            for(Object id : ids){
                if(!(id instanceof Integer)) continue;
                hasNumeric = true;
                Object el = unwrapValue(ScriptableObject.getProperty(obj, (Integer) id));
                if(el == null) continue;
                String part = safeOrderByPart(String.valueOf(el).trim());
                if(sb.length() > 0) sb.append(", ");
                sb.append(part);
            }
            // An object with no integer keys falls through to its string form, which must then
            // pass safeOrderBy.
            if(hasNumeric) return sb.length() == 0 ? null : sb.toString();
        }

        String s = String.valueOf(v);
        return safeOrderBy(s);
    }

    /**
     * 解析 JS 侧 group.by 值为列名列表。
     * <p>
     * 支持字符串（单列）、数组/类数组（多列）。
     * </p>
     *
     * @param raw JS 侧 by 配置值
     * @return 列名列表，无效时返回空列表
     */
    private List<String> parseGroupBy(Object raw) {
        ArrayList<String> out = new ArrayList<>();
        Object v = unwrapValue(raw);
        // A string names exactly one column. "a,b" fails safeIdent, and the exception ends the
        // whole group call with an empty result.
        if(v instanceof CharSequence){
            out.add(safeIdent(String.valueOf(v), "分组列"));
            return out;
        }
        if(v instanceof NativeArray){
            NativeArray arr = (NativeArray) v;
            int len = (int) arr.getLength();
            for(int i = 0; i < len; i++){
                Object el = unwrapValue(arr.get(i, arr));
                if(el == null) continue;
                out.add(safeIdent(String.valueOf(el), "分组列"));
            }
            return out;
        }
        if(v instanceof Scriptable){
            Scriptable s = (Scriptable) v;
            Object[] ids = s.getIds();
            for(Object id : ids){
                if(!(id instanceof Integer)) continue;
                Object el = unwrapValue(ScriptableObject.getProperty(s, (Integer) id));
                if(el == null) continue;
                out.add(safeIdent(String.valueOf(el), "分组列"));
            }
            return out;
        }
        if(v instanceof Collection){
            for(Object el0 : (Collection<?>) v){
                Object el = unwrapValue(el0);
                if(el == null) continue;
                out.add(safeIdent(String.valueOf(el), "分组列"));
            }
        }
        return out;
    }

    /**
     * 解析查询选项对象（从 JS 侧传入）。
     * <p>
     * 支持：
     * <ul>
     *   <li>{@code limit/offset}：数字或数字字符串（无法解析时忽略）</li>
     *   <li>{@code orderBy}：字符串/数组/对象（列表）</li>
     * </ul>
     * </p>
     *
     * @param optionsOrNull 查询选项（Map 或 Rhino Object，可为 null）
     * @return QueryOptions 实例；空 options 返回默认值（全 null）
     */
    private QueryOptions parseOptions(Object optionsOrNull) {
        QueryOptions opt = new QueryOptions();
        if(optionsOrNull == null || optionsOrNull instanceof Undefined) return opt;

        Object raw = unwrapValue(optionsOrNull);

        if(raw instanceof Scriptable && !(raw instanceof Function)){
            Scriptable s = (Scriptable) raw;

            // getProperty returns NOT_FOUND for an absent key, which applyOptionNumber ignores.
            applyOptionNumber(opt, ScriptableObject.getProperty(s, "limit"), true);
            applyOptionNumber(opt, ScriptableObject.getProperty(s, "offset"), false);

            Object obVal = ScriptableObject.getProperty(s, "orderBy");
            if(obVal != Scriptable.NOT_FOUND && obVal != null && !(obVal instanceof Undefined)){
                opt.orderBy = normalizeOrderBy(obVal);
            }
            return opt;
        }

        LinkedHashMap<String, Object> m = toMap(raw);
        if(m.isEmpty()) return opt;

        applyOptionNumber(opt, m.get("limit"), true);
        applyOptionNumber(opt, m.get("offset"), false);

        Object ob = m.get("orderBy");
        if(ob == null || ob instanceof Undefined) return opt;
        opt.orderBy = normalizeOrderBy(ob);
        return opt;
    }

    /**
     * 校验标识符（表名/列名）是否合规。
     * <p>
     * 仅允许字母、数字、下划线，且不能以数字开头，防止 SQL 注入。
     * </p>
     *
     * @param name  标识符名称
     * @param label 标识符标签（用于异常消息）
     * @return 合法标识符
     * @throws IllegalArgumentException 名称非法时抛出
     */
    private String safeIdent(String name, String label) {
        if(name == null || !IDENT.matcher(name).matches()) {
            throw new IllegalArgumentException(label + "非法：" + name + "（仅允许字母数字下划线，且不能以数字开头）");
        }
        return name;
    }

    /**
     * 校验并转换 orderBy 字符串为安全的 SQL ORDER BY 片段。
     * <p>
     * 支持多列（逗号分隔），每列支持 ASC/DESC 后缀。
     * 中文逗号自动转换为英文逗号。
     * </p>
     *
     * @param orderBy 原始 orderBy 字符串
     * @return 安全的 ORDER BY 片段，输入为 null 或空返回 null
     */
    private String safeOrderBy(String orderBy) {
        if(orderBy == null) return null;
        String ob = orderBy.trim();
        // The full-width comma and the enumeration comma are treated as separators too.
        ob = ob.replace('，', ',').replace('、', ',');
        if(ob.isEmpty()) return null;

        // Empty pieces are dropped. Example: "id desc, , age" gives "`id` DESC, `age`".
        String[] parts = ob.split(",");
        StringBuilder sb = new StringBuilder();
        for(String p0 : parts){
            String p = p0.trim();
            if(p.isEmpty()) continue;
            String normalized = safeOrderByPart(p);
            if(sb.length() > 0) sb.append(", ");
            sb.append(normalized);
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    /**
     * 校验单个 orderBy 片段（列名 + 可选 ASC/DESC）。
     * <p>
     * 仅允许：{@code 列名} / {@code 列名 ASC} / {@code 列名 DESC}，
     * 多列请用逗号分隔，例如：{@code 'id DESC, age ASC'} 或 {@code ['id DESC','age']}。
     * </p>
     *
     * @param part 单个排序片段
     * @return 安全的 ORDER BY 片段（带反引号）
     * @throws IllegalArgumentException 片段非法时抛出
     */
    private String safeOrderByPart(String part) {
        String p = part.trim();
        // Whitespace is collapsed so "age   asc" still matches, and the column may be back-quoted.
        // Expressions, functions and any other suffix are rejected with an exception. Example: "
        // `age`  asc" gives "`age` ASC".
        p = p.replaceAll("\\s+", " ");

        Matcher m = ORDER_PART.matcher(p);
        if(!m.matches()) {
            throw new IllegalArgumentException("orderBy 非法：" + part + "（仅允许 列名 [ASC|DESC]，多列用逗号分隔，如 'id DESC, age ASC'）");
        }
        String col = m.group(1);
        String dir = m.group(2);
        StringBuilder out = new StringBuilder();
        out.append("`").append(col).append("`");
        if(dir != null && !dir.isEmpty()) {
            out.append(" ").append(dir.toUpperCase());
        }
        return out.toString();
    }

    /**
     * 根据 Java 类型推断 SQLite 列类型。
     *
     * @param value 示例值（用于类型推断）
     * @return SQLite 类型字符串（TEXT/INTEGER/REAL）
     */
    private static String sqlType(Object value){
        if(value instanceof Boolean) return "INTEGER";
        if(value instanceof Number){
            double d = ((Number) value).doubleValue();
            if(Double.isNaN(d) || Double.isInfinite(d)) return "REAL";
            // A column's type is decided from the first value written to it and is not revised
            // later. Example: 3 or 3.0 give INTEGER, 3.5 gives REAL, and NaN or an infinity gives
            // REAL. Strings, objects and null give TEXT.
            return (d == Math.rint(d)) ? "INTEGER" : "REAL";
        }
        return "TEXT";
    }

    /**
     * 检查表是否存在（通过 sqlite_master 查询）。
     *
     * @param table 表名
     * @return 表存在返回 true，否则返回 false
     */
    private boolean tableExists(String table) {
        String sql = "SELECT 1 FROM sqlite_master WHERE type='table' AND name=? LIMIT 1";
        Cursor c = ensureDb().rawQuery(sql, new String[]{table});
        try{
            return c.moveToFirst();
        }finally{
            c.close();
        }
    }

    /**
     * 将 LinkedHashMap 转换为 ContentValues（供 SQLiteDatabase 使用）。
     *
     * @param row 字段 Map（自动解包 Rhino 值）
     * @return ContentValues 实例
     */
    private ContentValues toContentValues(LinkedHashMap<String, Object> row) {
        ContentValues cv = new ContentValues();
        for(Map.Entry<String, Object> e : row.entrySet()){
            String col = safeIdent(e.getKey(), "列名");
            Object v = unwrapValue(e.getValue());

            if(v == null || v instanceof Undefined){
                cv.putNull(col);
                continue;
            }

            if(v instanceof Boolean){
                // Booleans are stored as 1/0, the same encoding buildWhere uses when matching
                // them.
                cv.put(col, ((Boolean) v) ? 1 : 0);
                continue;
            }
            // 按类型写入，避免大整数与浮点数在 double 转换时精度丢失
            if(v instanceof Integer || v instanceof Short || v instanceof Byte){
                cv.put(col, ((Number) v).intValue());
            }else if(v instanceof Long){
                cv.put(col, (Long) v);
            }else if(v instanceof Float){
                cv.put(col, (Float) v);
            }else if(v instanceof Double){
                // JS numbers usually arrive from Rhino as Double and land here. A column declared
                // INTEGER by sqlType still stores an integral double such as 3.0 as the integer 3,
                // under SQLite's type affinity.
                cv.put(col, (Double) v);
            }else if(v instanceof Number){
                Number num = (Number) v;
                double d = num.doubleValue();
                // Other Number types are stored as long when integral and as double otherwise.
                // Example: a BigDecimal of 5.0 is written as 5, and 5.5 as 5.5.
                if(Double.isNaN(d) || Double.isInfinite(d) || d != Math.rint(d)){
                    cv.put(col, d);
                }else{
                    // 整数存为 long，保留大整数精度
                    cv.put(col, num.longValue());
                }
            }else if(v instanceof Scriptable || v instanceof Map || v instanceof Collection){
                // 对象/数组统一转 JSON 字符串存储
                cv.put(col, toJson(v));
            }else{
                cv.put(col, String.valueOf(v));
            }
        }
        return cv;
    }

    /**
     * 将 Rhino 对象或 Java 集合转为 JSON 字符串。
     * <p>
     * 使用 NativeJSON 处理 JS 对象，Gson 处理 Java Map/Collection。
     * </p>
     *
     * @param v Rhino Scriptable/Map/Collection
     * @return JSON 字符串，v 为 null 返回 "null"
     */
    private String toJson(Object v) {
        // 对象/数组统一转 JSON 字符串，方便存储与 where 匹配不同类型的结构化数据。
        Object val = unwrapValue(v);
        if(val == null) return "null";

        if(val instanceof Scriptable && !(val instanceof Function)){
            Scriptable s = (Scriptable) val;
            org.mozilla.javascript.Context ctx = this.ctx;
            // Falls back to the context bound to the current thread. If there is none, one is
            // entered just for this call and exited afterwards.
            if(ctx == null) ctx = org.mozilla.javascript.Context.getCurrentContext();
            if(ctx == null) {
                org.mozilla.javascript.Context cx = org.mozilla.javascript.Context.enter();
                try {
                    Scriptable scope = s.getParentScope();
                    return NativeJSON.stringify(cx, scope, s, null, null).toString();
                } finally {
                    org.mozilla.javascript.Context.exit();
                }
            }
            Scriptable scope = s.getParentScope();
            // NativeJSON needs a scope, so a fresh standard scope is created when the object has
            // no parent.
            if(scope == null) scope = ctx.initStandardObjects();
            return NativeJSON.stringify(ctx, scope, s, null, null).toString();
        }

        if(val instanceof Map || val instanceof Collection){
            // Java 结构直接交给 Gson，避免手写序列化的坑。
            return new Gson().toJson(val);
        }

        return String.valueOf(val);
    }

    /**
     * 将 Rhino Object 转为 LinkedHashMap（有序，用于保持字段顺序）。
     * <p>
     * 自动解包 NativeJavaObject；Function 不做转换。
     * </p>
     *
     * @param value Rhino Object 或 Java Map
     * @return LinkedHashMap 实例
     */
    private LinkedHashMap<String, Object> toMap(Object value) {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        if(value == null || value instanceof Undefined) return out;

        Object val = unwrapValue(value);

        if(val instanceof Map){
            for(Map.Entry<?, ?> e : ((Map<?, ?>) val).entrySet()){
                // Entries with a null key are skipped. Other keys are turned into strings.
                if(e.getKey() == null) continue;
                out.put(String.valueOf(e.getKey()), unwrapValue(e.getValue()));
            }
            return out;
        }

        if(val instanceof Scriptable && !(val instanceof Function)){
            Scriptable s = (Scriptable) val;
            Object[] ids = s.getIds();
            // Only string keys are copied. Integer ids such as array indexes are dropped, so a JS
            // array yields an empty map. A value that is neither a Map nor a Scriptable also
            // yields an empty map.
            for(Object id : ids){
                String key;
                if(id instanceof String) key = (String) id;
                else if(id instanceof CharSequence) key = id.toString();
                else continue;
                Object v = ScriptableObject.getProperty(s, key);
                if(v == Scriptable.NOT_FOUND) continue;
                out.put(key, unwrapValue(v));
            }
            return out;
        }

        return out;
    }

    /**
     * 将 Rhino Array/Java Array/Collection 转为 String[]（供 SQL 参数绑定）。
     * <p>
     * 自动解包 NativeJavaObject，null 元素转为 null。
     * </p>
     *
     * @param value Rhino Object 或 Java 对象
     * @return String[] 或 null
     */
    private String[] toStringArgs(Object value) {
        if(value == null || value instanceof Undefined) return null;

        Object val = unwrapValue(value);

        if(val instanceof NativeArray){
            NativeArray arr = (NativeArray) val;
            int len = (int) arr.getLength();
            String[] out = new String[len];
            for(int i = 0; i < len; i++){
                Object el = unwrapValue(arr.get(i, arr));
                out[i] = (el == null) ? null : String.valueOf(el);
            }
            return out;
        }

        if(val instanceof Scriptable){
            Scriptable s = (Scriptable) val;
            Object[] ids = s.getIds();
            ArrayList<String> tmp = new ArrayList<>();
            for(Object id : ids){
                // Only integer ids are used, so a plain object like {a: 1} binds no arguments.
                // null elements stay null.
                if(!(id instanceof Integer)) continue;
                Object el = unwrapValue(ScriptableObject.getProperty(s, (Integer) id));
                tmp.add((el == null) ? null : String.valueOf(el));
            }
            return tmp.toArray(new String[0]);
        }

        if(val instanceof Object[]){
            Object[] arr = (Object[]) val;
            String[] out = new String[arr.length];
            for(int i = 0; i < arr.length; i++){
                Object el = unwrapValue(arr[i]);
                out[i] = (el == null) ? null : String.valueOf(el);
            }
            return out;
        }

        if(val instanceof Collection){
            Collection<?> c = (Collection<?>) val;
            String[] out = new String[c.size()];
            int i = 0;
            for(Object el0 : c){
                Object el = unwrapValue(el0);
                out[i++] = (el == null) ? null : String.valueOf(el);
            }
            return out;
        }

        // Any other single value becomes a one-element argument array.
        return new String[]{String.valueOf(val)};
    }

    /**
     * 解包 Rhino NativeJavaObject，返回原始 Java 对象。
     * <p>
     * Undefined 转为 null，其他值原样返回。
     * </p>
     *
     * @param v Rhino 值
     * @return 解包后的 Java 值
     */
    private static Object unwrapValue(Object v) {
        if(v instanceof NativeJavaObject) return ((NativeJavaObject) v).unwrap();
        if(v instanceof Undefined) return null;
        return v;
    }

    /**
     * 查询选项（内部使用）。
     * <p>
     * 封装 limit/offset/orderBy 三个查询控制字段。
     * </p>
     */
    public static final class QueryOptions {
        /** LIMIT 限制返回行数 */
        Integer limit;

        /** OFFSET 跳过行数 */
        Integer offset;

        /** ORDER BY 排序表达式 */
        String orderBy;

        /**
         * A null field means "not set". When set by the parsers, limit and offset are never
         * negative.
         */
        public QueryOptions() {
        }
    }

    /**
     * WHERE 子句构建结果（内部使用）。
     * <p>
     * 包含 SQL 片段和参数数组。
     * </p>
     */
    public static final class WhereClause {
        /** SQL WHERE 子句片段（不含 WHERE 关键字） */
        final String sql;

        /** 对应 SQL 中 ? 占位符的参数数组 */
        final String[] args;

        /**
         * args holds one entry per ? in sql, in order. IS NULL conditions contribute none.
         */
        public WhereClause(String sql, String[] args) {
            this.sql = sql;
            this.args = args;
        }
    }
}
