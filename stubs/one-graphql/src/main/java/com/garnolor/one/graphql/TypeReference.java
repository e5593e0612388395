// Stand-in for the maker's com.garnolor.one.graphql.TypeReference: a root type (e.g. "Query")
// whose fields come from the @GraphQLField methods of the objects it is extended by.
package com.garnolor.one.graphql;

import java.util.ArrayList;
import java.util.List;

public class TypeReference {

    private final String name;

    private final List<Object> objects = new ArrayList<>();

    public TypeReference(String name) {
        this.name = name;
    }

    public void extendByObject(Object object) {
        objects.add(object);
    }

    public String getName() {
        return name;
    }

    List<Object> getObjects() {
        return objects;
    }
}
