// Stand-in of the platform for running this project.
package kd.bos.form.events;

import java.util.List;
import java.util.Map;

import kd.bos.filter.FilterModel;
import kd.bos.form.control.events.SearchClickEvent;

public class FilterContainerSearchClickArgs {
    private final SearchClickEvent event;

    public FilterContainerSearchClickArgs(SearchClickEvent event) {
        this.event = event;
    }

    public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
        return event.getFilterValues();
    }

    public FilterModel getFilterModel() {
        return event.getFilterModel();
    }
}
