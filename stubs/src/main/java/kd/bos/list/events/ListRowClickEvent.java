// Stand-in of the platform for running this project.
package kd.bos.list.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRow;

public class ListRowClickEvent extends EventObject {
    public ListRowClickEvent(Object source, ListSelectedRow currentListSelectedRow) {
        super(source);
    }
}
