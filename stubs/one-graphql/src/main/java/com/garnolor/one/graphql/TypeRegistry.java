// Stand-in for the maker's com.garnolor.one.graphql.TypeRegistry: builds graphql-java types from
// classes annotated with com.garnolor.one.graphql.annotations and the schema from them.
package com.garnolor.one.graphql;

import com.garnolor.one.graphql.annotations.GraphQLDescription;
import com.garnolor.one.graphql.annotations.GraphQLField;
import com.garnolor.one.graphql.annotations.GraphQLNonNull;
import com.garnolor.one.graphql.annotations.GraphQLTypeName;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import graphql.Scalars;
import graphql.schema.DataFetcher;
import graphql.schema.FieldCoordinates;
import graphql.schema.GraphQLCodeRegistry;
import graphql.schema.GraphQLFieldDefinition;
import graphql.schema.GraphQLInterfaceType;
import graphql.schema.GraphQLList;
import graphql.schema.GraphQLNamedOutputType;
import graphql.schema.GraphQLObjectType;
import graphql.schema.GraphQLOutputType;
import graphql.schema.GraphQLSchema;
import graphql.schema.GraphQLTypeReference;
import graphql.schema.TypeResolver;

public class TypeRegistry {

    private final Map<Class<?>, GraphQLNamedOutputType> types = new LinkedHashMap<>();

    private final GraphQLCodeRegistry.Builder codeRegistry = GraphQLCodeRegistry.newCodeRegistry();

    public void registerInterface(Class<?> type, TypeResolver typeResolver) {
        GraphQLInterfaceType interfaceType = GraphQLInterfaceType.newInterface()
            .name(typeName(type)).fields(fields(type, null, null)).build();
        codeRegistry.typeResolver(interfaceType, typeResolver);
        types.put(type, interfaceType);
    }

    public void registerObjectType(Class<?> type) {
        String name = typeName(type);
        GraphQLObjectType.Builder builder = GraphQLObjectType.newObject().name(name).fields(fields(type, name, null));
        types.forEach((registered, graphQLType) -> {
            if (graphQLType instanceof GraphQLInterfaceType && registered.isAssignableFrom(type)) {
                builder.withInterface((GraphQLInterfaceType) graphQLType);
            }
        });
        types.put(type, builder.build());
    }

    public GraphQLObjectType resolveType(Class<?> type) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            if (types.get(c) instanceof GraphQLObjectType) {
                return (GraphQLObjectType) types.get(c);
            }
        }
        throw new IllegalArgumentException("No GraphQL object type registered for " + type);
    }

    /** Builds the schema with the given root query and every registered type. */
    public GraphQLSchema buildSchema(TypeReference query) {
        List<GraphQLFieldDefinition> fields = new ArrayList<>();
        query.getObjects().forEach(o -> fields.addAll(fields(o.getClass(), query.getName(), o)));
        return GraphQLSchema.newSchema()
            .query(GraphQLObjectType.newObject().name(query.getName()).fields(fields).build())
            .additionalTypes(new HashSet<>(types.values()))
            .codeRegistry(codeRegistry.build())
            .build();
    }

    private List<GraphQLFieldDefinition> fields(Class<?> type, String fetchedType, Object target) {
        Map<String, GraphQLFieldDefinition> fields = new LinkedHashMap<>();
        for (Method method : type.getMethods()) {
            GraphQLField field = find(method, GraphQLField.class);
            if (field == null || fields.containsKey(field.value())) {
                continue;
            }
            GraphQLOutputType outputType = outputType(method.getGenericReturnType());
            GraphQLDescription description = find(method, GraphQLDescription.class);
            fields.put(field.value(), GraphQLFieldDefinition.newFieldDefinition().name(field.value())
                .description(description == null ? null : description.value())
                .type(find(method, GraphQLNonNull.class) == null ? outputType : graphql.schema.GraphQLNonNull.nonNull(outputType))
                .build());
            if (fetchedType != null) {
                codeRegistry.dataFetcher(FieldCoordinates.coordinates(fetchedType, field.value()), fetcher(method, target));
            }
        }
        return new ArrayList<>(fields.values());
    }

    private static DataFetcher<Object> fetcher(Method method, Object target) {
        method.setAccessible(true);
        return env -> {
            Object[] args = method.getParameterCount() == 0 ? new Object[0] : new Object[] {env};
            try {
                return method.invoke(target != null ? target : env.getSource(), args);
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
            }
        };
    }

    private static <A extends Annotation> A find(Method method, Class<A> annotation) {
        A found = method.getAnnotation(annotation);
        for (Class<?> i : method.getDeclaringClass().getInterfaces()) {
            if (found == null) {
                try {
                    found = find(i.getMethod(method.getName(), method.getParameterTypes()), annotation);
                } catch (NoSuchMethodException e) {
                    // not declared on this interface
                }
            }
        }
        return found;
    }

    private static GraphQLOutputType outputType(Type type) {
        if (type instanceof WildcardType) {
            return outputType(((WildcardType) type).getUpperBounds()[0]);
        }
        Class<?> raw = (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
        if (Collection.class.isAssignableFrom(raw)) {
            return GraphQLList.list(outputType(((ParameterizedType) type).getActualTypeArguments()[0]));
        } else if (raw == String.class) {
            return Scalars.GraphQLString;
        } else if (raw == Boolean.class || raw == boolean.class) {
            return Scalars.GraphQLBoolean;
        } else if (raw == Integer.class || raw == int.class) {
            return Scalars.GraphQLInt;
        }
        return GraphQLTypeReference.typeRef(typeName(raw));
    }

    private static String typeName(Class<?> type) {
        GraphQLTypeName name = type.getAnnotation(GraphQLTypeName.class);
        return name == null ? type.getSimpleName() : name.value();
    }
}
