// Stand-in of the platform for running this project.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;

/** An entry: a collection of rows of its own type. */
public class EntryProp implements IDataEntityProperty {
    private final String name;
    private final EntityType itemType;

    public EntryProp(String name, EntityType itemType) {
        this.name = name;
        this.itemType = itemType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Class<?> getPropertyType() {
        return DynamicObjectCollection.class;
    }

    public EntityType getItemType() {
        return itemType;
    }

    @Override
    public String toString() {
        return name;
    }
}
