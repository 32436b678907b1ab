/*
 * Shows a tree with one node per InputInvoiceTypeEnum constant and, when a node is clicked, embeds
 * the invoice list form in the data_flex container, filtered to that invoice type.
 * afterCreateNewData fills the tree, then focuses and clicks the first node so a list is visible
 * as soon as the form opens. treeNodeClick passes three values to the embedded list: the querytype
 * from this form's own custom params, the node id as invoicetype, and this page's id. When the
 * embedded list closes and returns "close", closedCallBack closes this form as well.
 */
package kd.taxc.til.formplugin.inputtransferout;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.taxc.til.common.enums.InputInvoiceTypeEnum;

/**
 *
 * <p>进项转出发票信息 过滤列表界面插件</p>
 * @Description 根据发票类型，过滤进项发票列表界面插件
 */
public class InputTransferOutPlugin extends AbstractFormPlugin implements TreeNodeClickListener {
	/**
	 * The list filter only keeps rows whose delete field equals this value.
	 */
	public static final String DELETE_FLAG_ENABLE = "1";//单据删除标识过滤值
	private static final String KEY_TYPE_TREE = "typetree";//树形展开节点的控件ID
	private static final String KEY_DATA_FLEX = "data_flex";
	
	@Override
	public void initialize() {
		
	}
	
	@Override
	public void registerListener(EventObject e) {
		TreeView tree = this.getView().getControl(KEY_TYPE_TREE);
		// Registers this plugin so that clicks on the type tree reach treeNodeClick.
		tree.addTreeNodeClickListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		TreeView typeTreeView = this.getView().getControl(KEY_TYPE_TREE);
		typeTreeView.addTreeNodeClickListener(this);
		InputInvoiceTypeEnum[] invoiceTypes = InputInvoiceTypeEnum.values();
		List<TreeNode> list = new ArrayList<TreeNode>(8);
		for(InputInvoiceTypeEnum type:invoiceTypes){
			TreeNode node = new TreeNode();
			// The node id is the enum code as text; treeNodeClick parses it back with
			// Long.parseLong, so each code must be numeric.
			node.setId(type.getCode()+"");
			node.setText(type.getName());
			list.add(node);
		}
		typeTreeView.addNodes(list);
		// Requires at least one enum constant, since it reads the first node.
		typeTreeView.focusNode(list.get(0));
		// Simulates a click on the first node so the list for that type loads without user action.
		typeTreeView.treeNodeClick(null, list.get(0).getId());
	}
	
	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		Long nodeId = Long.parseLong((String)evt.getNodeId());
		//传值
		ListShowParameter showParameter = new ListShowParameter();
		ListFilterParameter listFilterParameter = new ListFilterParameter();
		showParameter.setFormId("bos_list");
		showParameter.setBillFormId("til_invoice_list");
		Map<String,Object> customParams = new HashMap<String,Object>();
		Map<String, Object> parameter = this.getView().getFormShowParameter().getCustomParams();
		Object queryType = parameter.get("querytype");
		customParams.put("querytype",queryType);
		customParams.put("invoicetype",nodeId);
		customParams.put("treePageId", this.getView().getPageId());
		List<QFilter> filters = new ArrayList<QFilter>(4);
		// Three filters apply together: invoice_type within the selected type's code list, the
		// delete flag, and an extra filter supplied by that type.
		filters.add(new QFilter("invoice_type","in", InputInvoiceTypeEnum.getInvoiceType(nodeId).getCodeList()));
		QFilter delFilter = new QFilter("delete","=",DELETE_FLAG_ENABLE);
		filters.add(delFilter);
		filters.add(InputInvoiceTypeEnum.getInvoiceType(nodeId).getFilter());
		listFilterParameter.setQFilters(filters);

		showParameter.setShowTitle(false);
		showParameter.setCustomParams(customParams);
		showParameter.setCaption(InputInvoiceTypeEnum.getInvoiceType(nodeId).getName());
		showParameter.setListFilterParameter(listFilterParameter);
		showParameter.getOpenStyle().setShowType(ShowType.InContainer);
		// The list opens inside the data_flex container on this form, not as a separate window.
		showParameter.getOpenStyle().setTargetKey(KEY_DATA_FLEX);
		//handle the close event
		CloseCallBack closeCallBack = new CloseCallBack(this,"bos_list");  
		showParameter.setCloseCallBack(closeCallBack);  
		this.getView().showForm(showParameter); 

	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String returnData = (String) closedCallBackEvent.getReturnData();
		// InvoiceListPlugin.beforeClosed returns "close", so closing the embedded list also closes
		// this tree form.
		if ("close".equals(returnData)) {
			this.getView().close();
		}
	}
	

}
