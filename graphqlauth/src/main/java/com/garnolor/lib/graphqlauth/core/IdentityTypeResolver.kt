/*
 * Resolves the concrete GraphQL object type of an Identity value by looking up its runtime class
 * in the registry.
 */
package com.garnolor.lib.graphqlauth.core

import com.garnolor.one.graphql.TypeRegistry
import graphql.TypeResolutionEnvironment
import graphql.schema.GraphQLObjectType
import graphql.schema.TypeResolver

class IdentityTypeResolver(private val registry: TypeRegistry) : TypeResolver {

  override fun getType(env: TypeResolutionEnvironment): GraphQLObjectType {
    return  registry.resolveType(env.getObject<Any>()::class.java) as GraphQLObjectType
  }
}
