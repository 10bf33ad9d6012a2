// Stand-in for the host platform's metadata cache: the entity types of the metadata files, or
// null for a number that is no entity.
package kd.bos.entity;

import standin.data.Meta;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String number) {
        return Meta.type(number);
    }
}
