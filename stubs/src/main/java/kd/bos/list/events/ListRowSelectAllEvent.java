// Stand-in of the platform for running this project.
package kd.bos.list.events;

import java.util.EventObject;

public class ListRowSelectAllEvent extends EventObject {
    public ListRowSelectAllEvent(Object source, boolean selectAll) {
        super(source);
    }
}
