// Stand-in for the maker's com.garnolor.one.graphql.annotations.GraphQLTypeName.
package com.garnolor.one.graphql.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface GraphQLTypeName {
    String value();
}
