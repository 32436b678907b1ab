// Stand-in of the platform for running this project.
package kd.bos.entity;

import kd.bos.host.data.Meta;

public final class EntityMetadataCache {
    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entity) {
        return Meta.type(entity);
    }
}
