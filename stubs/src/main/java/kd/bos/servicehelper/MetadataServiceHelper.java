// Stand-in of the platform for running this project.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.host.data.Meta;

public final class MetadataServiceHelper {
    private MetadataServiceHelper() {
    }

    public static MainEntityType getDataEntityType(String entity) {
        return Meta.type(entity);
    }
}
