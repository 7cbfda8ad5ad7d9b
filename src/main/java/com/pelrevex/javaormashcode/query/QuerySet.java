/*
 * Builds and runs queries for one model class through a fluent chain in which each chain method
 * mutates one shared QueryState and returns the same instance. Chained calls therefore accumulate,
 * and one builder cannot branch into separate queries. A plain name becomes a column on the base
 * alias, and a relation.field path adds its join on its own. An unknown name passes only as a bare
 * identifier. Terminal calls set the query type, render through SqlRenderer and execute through
 * JdbcExecutor, on an OrmSession or on a DataSource resolved by DataSourceRegistry, which is also
 * handed null.
 */
package com.pelrevex.javaormashcode.query;

import com.pelrevex.javaormashcode.jdbc.DataSourceRegistry;
import com.pelrevex.javaormashcode.jdbc.JdbcExecutor;
import com.pelrevex.javaormashcode.jdbc.OrmSession;
import com.pelrevex.javaormashcode.metadata.ModelIntrospector;
import com.pelrevex.javaormashcode.metadata.ModelMeta;
import com.pelrevex.javaormashcode.sql.PreparedSql;
import com.pelrevex.javaormashcode.sql.SqlRenderer;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.sql.DataSource;

public class QuerySet<T> {

    /**
     * The fallback accepts only names starting with a letter or underscore followed by letters,
     * digits or underscores, e.g. total_2 passes while a.b or count(*) fail.
     */
    private static final Pattern SQL_IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    private final Class<T> modelClass;
    private final QueryState state;

    public QuerySet(Class<T> modelClass) {
        this.modelClass = modelClass;
        this.state = new QueryState(ModelIntrospector.getMeta(modelClass));
    }

    public String asSql() {
        // Any aggregate, including one added by annotate, switches rendering to the aggregate
        // form; only aggregate() clears the list, so the switch persists on this instance.
        if (!state.getAggregates().isEmpty()) {
            return SqlRenderer.renderAggregate(state);
        }
        return SqlRenderer.renderSelect(state);
    }

    PreparedSql toPreparedSql() {
        if (!state.getAggregates().isEmpty()) {
            return SqlRenderer.prepareAggregate(state);
        }
        return SqlRenderer.prepareSelect(state);
    }

    public FieldRef<T, Object> field(String path) {
        return FieldRef.of(path);
    }

    /**
     * Replaces earlier projections rather than adding to them.
     */
    public QuerySet<T> select(String... fields) {
        state.getProjections().clear();
        for (String field : fields) {
            addProjection(field, null);
        }
        return this;
    }

    public final QuerySet<T> select(FieldRef<?, ?>... fields) {
        state.getProjections().clear();
        for (FieldRef<?, ?> field : fields) {
            addProjection(field.path(), field.alias());
        }
        return this;
    }

    public QuerySet<T> values(String... fields) {
        return select(fields);
    }

    public final QuerySet<T> values(FieldRef<?, ?>... fields) {
        return select(fields);
    }

    public QuerySet<T> join(String relationName) {
        ensureJoin(relationName, JoinType.INNER);
        return this;
    }

    public QuerySet<T> leftJoin(String relationName) {
        ensureJoin(relationName, JoinType.LEFT);
        return this;
    }

    /**
     * The PageRequest turns the page number and size into the limit and offset stored here.
     */
    public QuerySet<T> page(int pageNumber, int pageSize) {
        PageRequest request = new PageRequest(pageNumber, pageSize);
        state.setLimit(request.pageSize());
        state.setOffset(request.offset());
        return this;
    }

    public QuerySet<T> paginate(PageRequest request) {
        state.setLimit(request.pageSize());
        state.setOffset(request.offset());
        return this;
    }

    /**
     * Steps by the current limit, e.g. limit 20 and offset 40 give offset 60.
     */
    public QuerySet<T> nextPage() {
        state.setOffset(state.getOffset() + state.getLimit());
        return this;
    }

    public QuerySet<T> previousPage() {
        // Clamped at zero, e.g. offset 10 with limit 20 gives 0, not -10.
        state.setOffset(Math.max(0, state.getOffset() - state.getLimit()));
        return this;
    }

    public List<T> all() {
        return all((DataSource) null);
    }

    public List<T> all(DataSource dataSource) {
        // The type is set before rendering because insert, update or delete on this same instance
        // may have changed it.
        state.setQueryType(QueryType.SELECT);
        return JdbcExecutor.query(DataSourceRegistry.resolve(dataSource), toPreparedSql(), modelClass);
    }

    public List<T> all(OrmSession session) {
        state.setQueryType(QueryType.SELECT);
        return JdbcExecutor.query(session, toPreparedSql(), modelClass);
    }

    public <R> List<R> all(Class<R> dtoClass) {
        return all(dtoClass, (DataSource) null);
    }

    /**
     * Rows are mapped into dtoClass instead of the model class.
     */
    public <R> List<R> all(Class<R> dtoClass, DataSource dataSource) {
        state.setQueryType(QueryType.SELECT);
        return JdbcExecutor.query(DataSourceRegistry.resolve(dataSource), toPreparedSql(), dtoClass);
    }

    public <R> List<R> all(Class<R> dtoClass, OrmSession session) {
        state.setQueryType(QueryType.SELECT);
        return JdbcExecutor.query(session, toPreparedSql(), dtoClass);
    }

    public Map<String, Object> aggregate(Aggregate... aggregates) {
        return aggregate((DataSource) null, aggregates);
    }

    public Map<String, Object> aggregate(DataSource dataSource, Aggregate... aggregates) {
        state.setQueryType(QueryType.SELECT);
        // Replaces earlier aggregates, including subqueries added by annotate, and the result is a
        // single row as a map.
        state.getAggregates().clear();
        state.getAggregates().addAll(Arrays.asList(aggregates));
        return JdbcExecutor.querySingleRow(DataSourceRegistry.resolve(dataSource), toPreparedSql());
    }

    public Map<String, Object> aggregate(OrmSession session, Aggregate... aggregates) {
        state.setQueryType(QueryType.SELECT);
        state.getAggregates().clear();
        state.getAggregates().addAll(Arrays.asList(aggregates));
        return JdbcExecutor.querySingleRow(session, toPreparedSql());
    }

    public QuerySet<T> annotate(Subquery subquery) {
        // The subquery is wrapped as an anonymous Aggregate whose toSql renders the subquery SQL
        // with the subquery's own alias; the arguments passed to the constructor are not used by
        // that override.
        state.getAggregates().add(new Aggregate(subquery.toSql(), "") {
            @Override
            public String toSql() {
                return subquery.toSql() + " AS \"" + subquery.getAlias() + "\"";
            }
        });
        return this;
    }

    public QuerySet<T> filter(String lookupExpression, Object value) {
        // filter("author.name__icontains", x) adds the author join if missing and stores author's
        // resolved column with ICONTAINS; criteria accumulate on every call.
        LookupType.ParsedLookup lookup = LookupType.parse(lookupExpression);
        state.getFilters().add(new FilterCriterion(
                resolvePath(lookup.fieldName()).getExpression(),
                lookup.type(),
                value));
        return this;
    }

    public QuerySet<T> filter(FieldRef<?, ?> field, Object value) {
        return filter(field.path(), value);
    }

    public QuerySet<T> order(String column, boolean ascending) {
        // Keyed by the resolved expression, so ordering the same column twice keeps one entry with
        // the later direction.
        state.getOrders().put(resolvePath(column).getExpression(), ascending);
        return this;
    }

    public QuerySet<T> order(FieldRef<?, ?> field, boolean ascending) {
        return order(field.path(), ascending);
    }

    public QuerySet<T> limit(int limit) {
        // Stored as given; no range check happens here.
        state.setLimit(limit);
        return this;
    }

    public QuerySet<T> offset(int offset) {
        state.setOffset(offset);
        return this;
    }

    public int insert(Map<String, Object> values) {
        return insert(values, (DataSource) null);
    }

    public int insert(Map<String, Object> values, DataSource dataSource) {
        state.setQueryType(QueryType.INSERT);
        // Keys may be Java names or column names, e.g. createdAt becomes created_at; each call
        // replaces the state's values.
        state.setValues(resolveValueColumns(values));
        return JdbcExecutor.update(DataSourceRegistry.resolve(dataSource), SqlRenderer.prepareInsert(state));
    }

    public int insert(Map<String, Object> values, OrmSession session) {
        state.setQueryType(QueryType.INSERT);
        state.setValues(resolveValueColumns(values));
        return JdbcExecutor.update(session, SqlRenderer.prepareInsert(state));
    }

    public int update(Map<String, Object> values) {
        return update(values, (DataSource) null);
    }

    public int update(Map<String, Object> values, DataSource dataSource) {
        state.setQueryType(QueryType.UPDATE);
        state.setValues(resolveValueColumns(values));
        return JdbcExecutor.update(DataSourceRegistry.resolve(dataSource), SqlRenderer.prepareUpdate(state));
    }

    public int update(Map<String, Object> values, OrmSession session) {
        state.setQueryType(QueryType.UPDATE);
        state.setValues(resolveValueColumns(values));
        return JdbcExecutor.update(session, SqlRenderer.prepareUpdate(state));
    }

    public int delete() {
        return delete((DataSource) null);
    }

    public int delete(DataSource dataSource) {
        state.setQueryType(QueryType.DELETE);
        return JdbcExecutor.update(DataSourceRegistry.resolve(dataSource), SqlRenderer.prepareDelete(state));
    }

    public int delete(OrmSession session) {
        state.setQueryType(QueryType.DELETE);
        return JdbcExecutor.update(session, SqlRenderer.prepareDelete(state));
    }

    /**
     * Exposes the live state, so changes made through it affect this builder's later queries.
     */
    public QueryState getState() {
        return state;
    }

    private void addProjection(String path, String alias) {
        ResolvedColumn resolved = resolvePath(path);
        // An explicit alias wins; otherwise a base field gets its Java name, and a relation path
        // such as author.name gets author_name.
        String projectionAlias = alias != null ? alias : resolved.getAlias();
        state.getProjections().add(new Projection(resolved.getExpression(), projectionAlias));
    }

    /**
     * Resolution order: first a model field by Java name or column, qualified with the base alias.
     * Otherwise the raw name is used unqualified, checked as an identifier, and serves as its own
     * alias since it holds no dot.
     */
    private ResolvedColumn resolvePath(String path) {
        if (!path.contains(".")) {
            try {
                ModelMeta.FieldMeta fieldMeta = state.getModelMeta().getField(path);
                return new ResolvedColumn(
                        state.getBaseAlias() + "." + fieldMeta.getColumnName(),
                        fieldMeta.getField().getName());
            } catch (IllegalArgumentException ignored) {
                String column = requireIdentifier(path);
                return new ResolvedColumn(column, sanitizeAlias(column));
            }
        }

        // Only the first dot splits, so author.publisher.name looks up publisher.name as one field
        // or column on the author target.
        String[] parts = path.split("\\.", 2);
        String relationName = parts[0];
        String fieldName = parts[1];
        JoinClause join = ensureJoin(relationName, null);
        ModelMeta.FieldMeta fieldMeta = join.getRelationMeta().getTargetMeta().getField(fieldName);
        return new ResolvedColumn(
                join.getAlias() + "." + fieldMeta.getColumnName(),
                sanitizeAlias(path));
    }

    /**
     * The first request for a relation fixes its join type: a later join or leftJoin, or a path
     * through it, returns the existing clause unchanged. The relation must be declared on the base
     * model, or getRelation throws.
     */
    private JoinClause ensureJoin(String relationName, JoinType requestedType) {
        JoinClause existing = state.getJoins().get(relationName);
        if (existing != null) {
            return existing;
        }

        ModelMeta.RelationMeta relationMeta = state.getModelMeta().getRelation(relationName);
        JoinType joinType = requestedType != null
                ? requestedType
                : "JOIN".equals(relationMeta.getJoinType()) ? JoinType.INNER : JoinType.LEFT;

        // The alias equals the relation name, so the author relation's name column renders as
        // author.name.
        JoinClause clause = new JoinClause(relationName, relationName, joinType, relationMeta);
        state.getJoins().put(relationName, clause);
        return clause;
    }

    private Map<String, Object> resolveValueColumns(Map<String, Object> values) {
        Map<String, Object> resolved = new LinkedHashMap<>();
        // Known fields map to their column. Unknown keys are kept only if they are plain
        // identifiers; otherwise the call throws before any SQL runs.
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            try {
                resolved.put(state.getModelMeta().getField(entry.getKey()).getColumnName(), entry.getValue());
            } catch (IllegalArgumentException ignored) {
                resolved.put(requireIdentifier(entry.getKey()), entry.getValue());
            }
        }
        return resolved;
    }

    private String sanitizeAlias(String path) {
        return path.replace('.', '_');
    }

    private String requireIdentifier(String name) {
        if (name == null || !SQL_IDENTIFIER.matcher(name).matches()) {
            throw new IllegalArgumentException(
                    "Unknown field '" + name + "' on " + modelClass.getSimpleName());
        }
        return name;
    }
}
