// Stand-in of the platform for running this project.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public interface IImportPlugin {
    default BillEntityType getImportMainEntityType(String billFormId) {
        MainEntityType t = EntityMetadataCache.getDataEntityType(billFormId);
        return t instanceof BillEntityType ? (BillEntityType) t : new BillEntityType(billFormId);
    }

    default boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        return true;
    }

    default List<Object> importData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        return new ArrayList<>();
    }
}
