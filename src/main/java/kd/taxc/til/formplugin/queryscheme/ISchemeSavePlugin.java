/*
 * Declares optional hooks that a scheme form consults while saving, naming, selecting and listing
 * query schemes. Every method has a default, so an implementer overrides only the steps it
 * changes.
 */
package kd.taxc.til.formplugin.queryscheme;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;

/**
 * 查询方案扩展：方案表单上的其他插件实现它，参与方案的保存、选择和校验
 */
public interface ISchemeSavePlugin {

    /**
     * 关闭前是否检查数据变化
     */
    default boolean checkDataChangedExt() {
        return true;
    }

    /**
     * 保存前处理方案数据
     */
    default void saveSchemeDynaDealExt(IFormView view, DynamicObject schemeDyna) {
    }

    /**
     * 方案名称重复校验的附加条件
     */
    default QFilter checkSchemeNameQfilter(IFormView view) {
        // The default supplies no extra condition for the duplicate-name check.
        return null;
    }

    /**
     * 选中方案之后
     */
    default void afterSelScheme() {
    }

    /**
     * 选中方案并填充表单之后
     */
    default void selectSchemeDealExt(DynamicObject dbFormDataDyc, IFormView view) {
    }

    /**
     * 保存方案之前
     */
    default void beforeSaveSchemeExt(IFormView view) {
    }

    /**
     * 方案列表数据，为空时取当前用户在本表单的方案
     */
    default DynamicObjectCollection getSaveSchemeListDataExt(IFormView view) {
        return null;
    }
}
