/*
 * One join recorded in the query state, keyed by relation name. QuerySet creates it with the alias
 * equal to the relation name and fixes the join type at the first request. The relation metadata
 * supplies the join columns and the target model used to resolve fields on that alias.
 */
package com.pelrevex.javaormashcode.query;

import com.pelrevex.javaormashcode.metadata.ModelMeta;

public final class JoinClause {

    private final String relationName;
    private final String alias;
    private final JoinType joinType;
    private final ModelMeta.RelationMeta relationMeta;

    JoinClause(String relationName, String alias, JoinType joinType, ModelMeta.RelationMeta relationMeta) {
        this.relationName = relationName;
        this.alias = alias;
        this.joinType = joinType;
        this.relationMeta = relationMeta;
    }

    public String getRelationName() {
        return relationName;
    }

    public String getAlias() {
        return alias;
    }

    public JoinType getJoinType() {
        return joinType;
    }

    public ModelMeta.RelationMeta getRelationMeta() {
        return relationMeta;
    }
}
