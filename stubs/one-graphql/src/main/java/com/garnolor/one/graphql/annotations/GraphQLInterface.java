// Stand-in for the maker's com.garnolor.one.graphql.annotations.GraphQLInterface.
package com.garnolor.one.graphql.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import graphql.schema.TypeResolver;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface GraphQLInterface {
    Class<? extends TypeResolver> typeResolver();
}
