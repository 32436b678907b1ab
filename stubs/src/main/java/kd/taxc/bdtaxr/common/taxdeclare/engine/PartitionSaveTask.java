// Replacement of the tax module's helpers for running this project.
package kd.taxc.bdtaxr.common.taxdeclare.engine;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Saves the objects in partitions of at most 1000. */
public class PartitionSaveTask implements Runnable {
    private static final int SIZE = 1000;
    private final List<DynamicObject> objects;

    public PartitionSaveTask(List<DynamicObject> objects) {
        this.objects = objects;
    }

    @Override
    public void run() {
        for (int i = 0; i < objects.size(); i += SIZE) {
            SaveServiceHelper.save(objects.subList(i, Math.min(objects.size(), i + SIZE)).toArray(new DynamicObject[0]));
        }
    }
}
