// Stand-in of the platform for running this project.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ListDataProvider {
    private String entityId;
    private String selectFields = "id";
    private String orderBy;
    private List<QFilter> filters = new ArrayList<>();

    public void setQuery(String entityId, String selectFields, List<QFilter> filters, String orderBy) {
        this.entityId = entityId;
        this.selectFields = selectFields;
        this.filters = filters;
        this.orderBy = orderBy;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = QueryServiceHelper.query("list", entityId, selectFields, filters.toArray(new QFilter[0]), orderBy);
        if (start > 0 || limit < rows.size()) {
            int from = Math.min(start, rows.size());
            int to = (int) Math.min((long) from + limit, rows.size());
            rows.subList(to, rows.size()).clear();
            rows.subList(0, from).clear();
        }
        return rows;
    }
}
