/*
 * Decides which source bills, entry rows or single rows satisfy a conversion rule's run condition,
 * and flattens bills into plain objects that a condition formula can be run against. The
 * ConvertContext and SingleRuleContext fields are shared state that one of the init overloads must
 * fill before any runCondition or compiled isMatchCondition call. Those methods compile the run
 * condition and take one of three paths: return the input unchanged, filter in the database, or
 * load the needed fields and evaluate the compiled expression and grid-filter executors row by
 * row. The in-memory methods resolve field paths through metadata and through reference values on
 * the bill. They then build one flat object per combination of entry rows, and FormulaEngine
 * evaluates a CRCondition on such an object.
 */
package kd.bos.ext.tmc.utils.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.formula.ExpressionParameter;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.ext.tmc.model.EntityPropertyInfo;
import kd.bos.ext.tmc.model.EntryTreeNode;
import kd.bos.ext.tmc.utils.commitToBe.helper.EmptyUtil;
import kd.bos.formula.FormulaEngine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.SingleRuleContext;
import kd.bos.service.botp.convert.compiler.CRConditionCompiler;
import kd.bos.service.botp.convert.compiler.ConvertRuleCompiler;
import kd.bos.service.botp.convert.getvaluemode.GetConstValue;
import kd.bos.service.botp.convert.getvaluemode.IGetValueMode;
import kd.bos.service.botp.convert.var.IVariableMode;
import kd.bos.service.botp.convert.var.SourceFieldVariable;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 处理下推时候的条件
 * 
 */

public class ConditionFactory {

    private static final Log logger = LogFactory.getLog(ConditionFactory.class);
	/**
	 * Source-side conversion context; its source main type supplies the entity name and primary
	 * key used in every query here.
	 */
	protected ConvertContext context;
	/**
	 * Holds the rule and its compiler; each condition method calls compileRunCondition on it again
	 * rather than caching the result.
	 */
	protected SingleRuleContext ruleContext;
	
	/**
	 * Separator for property paths such as "org.number", split into the reference segment and the
	 * nested field.
	 */
	private static final String DOT = ".";

	public ConditionFactory(CRCondition conditionObj, String entityName) {
		init(conditionObj,entityName);
	}

	/**
	 * Leaves both contexts null, so an init overload has to run before any method that reads
	 * context or ruleContext.
	 */
	public ConditionFactory() {
	}

	/**
	 * Builds a minimal conversion context whose rule carries only the given run condition; the
	 * entity named must be a bill type, because the metadata is cast to BillEntityType.
	 */
	public void init(CRCondition conditionObj, String entityName) {
		ConvertContext context = new ConvertContext();
        BillEntityType srcMainType = (BillEntityType)EntityMetadataCache.getDataEntityType(entityName);
        context.setSourceMainType(srcMainType);
        ConvertRuleElement rule = new ConvertRuleElement();
        //设置运行条件
        rule.setRunCondition(conditionObj);
        SingleRuleContext ruleContext = new SingleRuleContext();
        ruleContext.setContext(context);
        ruleContext.setRule( rule);
        // The compiler is attached to ruleContext after context and rule are set, because the
        // condition methods reach it only through ruleContext.getRuleCompiler().
        ConvertRuleCompiler ruleCompiler = new ConvertRuleCompiler( ruleContext);
        ruleContext.setRuleCompiler(ruleCompiler);

        this.context = context;
        this.ruleContext = ruleContext;
	}
	/**
	 * Reuses a context pair that already exists instead of building one from a CRCondition.
	 */
	public void init(ConvertContext context,SingleRuleContext ruleContext) {
        this.context = context;
        this.ruleContext = ruleContext;
	}

	/**
	 * 只有网格条件时候过滤的方法
	 * @param runCondCompiler
	 * @param srcBillIds
	 * @return
	 */
	private Set<Long> getIdsOnlyGridFilter( CRConditionCompiler runCondCompiler,Set<Long> srcBillIds){
        // Reached only when the expression is constant true, so the grid QFilters alone decide,
        // and the database applies them together with the id restriction.
        BillEntityType srcMainType = context.getSourceMainType();
        String entityNumber = srcMainType.getName();

        //增加id过滤
        QFilter idFilter = new QFilter("id", "in", srcBillIds.toArray());
        // The id filter is added to the list the compiler returned, so the query combines the grid
        // conditions with the srcBillIds restriction.
        runCondCompiler.getGridQFilters().add(idFilter);


        QFilter[] filters = runCondCompiler.getGridQFilters().toArray(new QFilter[0]);
        logger.info("getIdsOnlyGridFilter:" + Arrays.toString(filters));
        // Only ids are selected; bills absent from the result failed the grid filters or were not
        // in srcBillIds.
        DynamicObjectCollection col = QueryServiceHelper.query(entityNumber,"id",filters);
        for (DynamicObject co : col) {
            logger.info("处理后的ID:" + co.getLong("id"));
        }
        // Collecting into a Set merges duplicates when several result rows share one bill id.
        Set<Long> ids = col.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());
        logger.info("ids:" + ids.size());
        return ids;

	}

	/**
	 * 过滤符合下推条件的源单适配Entity的ID
	 * @param srcBillIds 源单的单据ID
	 * @return 符合条件的ID
	 */
	public Set<Long> runCondition(Set<Long> srcBillIds) {
		// Compiles the run condition, then picks a path from its shape: constant-true expression
		// with no grid filters, constant-true expression with grid filters, or a general
		// expression.
		ConvertRuleCompiler ruleCompiler = ruleContext.getRuleCompiler();
        CRConditionCompiler runCondCompiler = ruleCompiler.compileRunCondition();
        //变量是空
        if ((runCondCompiler.getGridQFilters().isEmpty())
            && (runCondCompiler.getExpressionExecuter() instanceof GetConstValue)
            && ((Boolean)(((GetConstValue)runCondCompiler.getExpressionExecuter()).getConstValue())).booleanValue()
           ){
            //默认规则，不需要过滤数据，直接返回
            return srcBillIds;
        }
        //如果只有网格条件
        if (((!runCondCompiler.getGridQFilters().isEmpty())
            && (runCondCompiler.getExpressionExecuter() instanceof GetConstValue)
            && ((Boolean)(((GetConstValue)runCondCompiler.getExpressionExecuter()).getConstValue())).booleanValue()
            )){
            return getIdsOnlyGridFilter(runCondCompiler,srcBillIds);
        }
		// General path: loads the primary key plus every source-field variable of both executors,
		// then evaluates each row in memory.
		List<QFilter> qFilters =  new ArrayList<>();
		BillEntityType srcMainType = context.getSourceMainType();
        String entityNumber = srcMainType.getName();
        String pkFieldName = srcMainType.getPrimaryKey().getName();
        Map<String,String> fieldAlias = new HashMap<>();
        List<String> selectFields = new ArrayList<>();
        // The primary key maps to itself and is selected without an alias, so row.get(pkFieldName)
        // works below.
        fieldAlias.put(pkFieldName,pkFieldName);
        selectFields.add(pkFieldName);
        IGetValueMode expressExecutor = runCondCompiler.getExpressionExecuter();
        IGetValueMode gridFilterExecutor = ruleContext.getRuleCompiler().getRuleCondCompiler().getGridFilterExecuter();
        //增加字段，有可能需要过滤条件下部分实体，取不同类型，统一加进来，但查询就慢点吧？
        addSourceFields(expressExecutor.getVars(),selectFields,fieldAlias);
        addSourceFields(gridFilterExecutor.getVars(),selectFields,fieldAlias);

        // Produces a select list such as "id,org.number f1,entry.qty f2".
        String selectString = StringUtils.join(selectFields.toArray(),",");
        //增加id过滤
        QFilter idFilter = new QFilter("id", "in", srcBillIds.toArray());
        qFilters.add(idFilter);
        QFilter[] arrQFilters = new QFilter[qFilters.size()];
        arrQFilters = qFilters.toArray(arrQFilters);
		ORM orm = ORM.create();
		//获取需要的数据，暂时实现所有变量都获取
		DynamicObjectCollection rows=null;
		// The DataSet is copied into a plain collection and closed by try-with-resources.
		try(DataSet ds = orm.queryDataSet(getClass().getName(), entityNumber,
				selectString,arrQFilters)){
		    rows = orm.toPlainDynamicObjectCollection(ds);
        }
        // Maps each variable name the executors use to the property of its aliased column, e.g.
        // "org.number" to property f1 of the row type.
        Map<String,DynamicProperty> fieldPropertys = new HashMap<>(fieldAlias.size());

        DynamicObjectType dynamicObjectType = rows.getDynamicObjectType();
        for(Map.Entry<String,String> aliasItem : fieldAlias.entrySet()){
            String fldKey = aliasItem.getKey();
            String fldAlias = aliasItem.getValue();
            DynamicProperty property = (DynamicProperty) dynamicObjectType.getProperties().get(fldAlias);
            fieldPropertys.put(fldKey,property);
        }
        //构造数据数组
        Map<String,Long> srcBillIdByText = new HashMap<>(srcBillIds.size());
        for(Long id:srcBillIds){
            String idString = String.valueOf(id);
            srcBillIdByText.put(idString,id);
        }
        Set<Long> matchedBillIds = new HashSet<>();
        // A bill can span several rows when entry fields are selected; it matches if any one row
        // satisfies both executors.
        for (DynamicObject row : rows) {
            if ((Boolean)expressExecutor.getValue(fieldPropertys,row)&&
                (Boolean)gridFilterExecutor.getValue(fieldPropertys,row)){
                Object billId = row.get(pkFieldName);
                String idString = String.valueOf(billId);
                Long srcBillId = srcBillIdByText.get(idString);
                matchedBillIds.add(srcBillId);
            }
		}
		return matchedBillIds;
	}

    /**
     * Returns the amount of each entry row that passes the condition, keyed by
     * String.valueOf(entry id); amounts are stored, not summed, so a repeated entry id keeps the
     * last amount read.
     */
    public Map<String,BigDecimal> runCondition(Set<Long> srcBillIds,String amtFieldProp,String entryIdFieldProp) {
        Map<String,BigDecimal> amountByEntryId = new HashMap<>();
        ConvertRuleCompiler ruleCompiler = ruleContext.getRuleCompiler();
        CRConditionCompiler runCondCompiler = ruleCompiler.compileRunCondition();
        BillEntityType srcMainType = context.getSourceMainType();
        String entityNumber = srcMainType.getName();
        String pkFieldName = srcMainType.getPrimaryKey().getName();
        List<QFilter> qFilters = new ArrayList<>();

        //增加id过滤
        QFilter idFilter = new QFilter("id", "in", srcBillIds.toArray());
        qFilters.add(idFilter);
        QFilter[] arrQFilters = new QFilter[qFilters.size()];
        arrQFilters = qFilters.toArray(arrQFilters);

        //没有过滤条件时，直接取全部分录的金额
        if ((runCondCompiler.getGridQFilters().isEmpty())
            && (runCondCompiler.getExpressionExecuter() instanceof GetConstValue)
            && ((Boolean)(((GetConstValue)runCondCompiler.getExpressionExecuter()).getConstValue())).booleanValue()
        ){
            ORM orm = ORM.create();
            DynamicObjectCollection rows=null;
            //只获取分录ID和金额
            try(DataSet ds = orm.queryDataSet(getClass().getName(), entityNumber,
                    entryIdFieldProp + "," + amtFieldProp,arrQFilters)){
                rows = orm.toPlainDynamicObjectCollection(ds);
            }

            for (DynamicObject row : rows) {
                Object entryId = row.get(entryIdFieldProp);
                Object amt = row.get(amtFieldProp);
                // The amount passes through its text form, e.g. 12.50 becomes "12.50"; a null
                // amount gives "null", which the BigDecimal constructor rejects with
                // NumberFormatException.
                amountByEntryId.put(String.valueOf(entryId),new BigDecimal(String.valueOf(amt)));
            }
            return amountByEntryId;
        }

        // The three fixed columns map to themselves, so aliases for condition variables start at
        // f3, or lower when names coincide.
        Map<String,String> fieldAlias = new HashMap<>();
        List<String> selectFields = new ArrayList<>();
        fieldAlias.put(pkFieldName,pkFieldName);
        fieldAlias.put(amtFieldProp,amtFieldProp);
        fieldAlias.put(entryIdFieldProp,entryIdFieldProp);
        selectFields.add(pkFieldName);
        selectFields.add(amtFieldProp);
        selectFields.add(entryIdFieldProp);
        IGetValueMode expressExecutor = runCondCompiler.getExpressionExecuter();
        IGetValueMode gridFilterExecutor = ruleContext.getRuleCompiler().getRuleCondCompiler().getGridFilterExecuter();
        //增加字段，有可能需要过滤条件下部分实体，取不同类型，统一加进来，但查询就慢点吧？
        addSourceFields(expressExecutor.getVars(),selectFields,fieldAlias);
        addSourceFields(gridFilterExecutor.getVars(),selectFields,fieldAlias);

        String selectString = StringUtils.join(selectFields.toArray(),",");


        ORM orm = ORM.create();
        DynamicObjectCollection rows=null;
        //获取需要的数据，暂时实现所有变量都获取
        try(DataSet ds = orm.queryDataSet(getClass().getName(), entityNumber,
                selectString,arrQFilters)){
            rows = orm.toPlainDynamicObjectCollection(ds);
        }
        Map<String,DynamicProperty> fieldPropertys = new HashMap<>(fieldAlias.size());

        DynamicObjectType dynamicObjectType = rows.getDynamicObjectType();
        for(Map.Entry<String,String> aliasItem : fieldAlias.entrySet()){
            String fldKey = aliasItem.getKey();
            String fldAlias = aliasItem.getValue();
            DynamicProperty property = (DynamicProperty) dynamicObjectType.getProperties().get(fldAlias);
            fieldPropertys.put(fldKey,property);
        }

        // Each row that passes both executors records its own entry amount.
        for (DynamicObject row : rows) {
            if ((Boolean)expressExecutor.getValue(fieldPropertys,row)&&
                (Boolean)gridFilterExecutor.getValue(fieldPropertys,row)){
                Object entryId = row.get(entryIdFieldProp);
                Object amt = row.get(amtFieldProp);
                amountByEntryId.put(String.valueOf(entryId),new BigDecimal(String.valueOf(amt)));
            }
        }
        return amountByEntryId;
    }
	/**
	 * 判断至少一条记录符合下推条件
	 * @param rows
     * 
	 */
	public Boolean isMatchConditionBills(List<DynamicObject> rows) {
		// Returns true on the first matching row; with a constant-true rule it returns true even
		// for an empty list, otherwise an empty list gives false.
		ConvertRuleCompiler ruleCompiler = ruleContext.getRuleCompiler();
        //获取过滤条件
        CRConditionCompiler runCondCompiler = ruleCompiler.compileRunCondition();
        //如果下推规则的过滤条件是空
        if ((runCondCompiler.getGridQFilters().isEmpty())
            && (runCondCompiler.getExpressionExecuter() instanceof GetConstValue)
            && ((Boolean)(((GetConstValue)runCondCompiler.getExpressionExecuter()).getConstValue())).booleanValue()
           ){
            return true;
        }

        for(DynamicObject row : rows) {
            // All rows share one compiled condition, so it is compiled once per call.
            if (isMatchCondition(row, runCondCompiler)) {
                return true;
            }
        }
		return false;
	}

	/**
	 * 判断单条记录符合下推条件
	 * @param row
     * 
	 */
    public Boolean isMatchCondition(DynamicObject row) {
        // Compiles the rule's run condition and judges the single in-memory row with it.
        ConvertRuleCompiler ruleCompiler = ruleContext.getRuleCompiler();

        //获取过滤条件
        CRConditionCompiler runCondCompiler = ruleCompiler.compileRunCondition();
        return isMatchCondition(row, runCondCompiler);
    }

    /**
     * Evaluates against a row already in memory, so no query is made.
     */
    private Boolean isMatchCondition(DynamicObject row, CRConditionCompiler runCondCompiler) {

        //如果下推规则的过滤条件是空
        if ((runCondCompiler.getGridQFilters().isEmpty())
            && (runCondCompiler.getExpressionExecuter() instanceof GetConstValue)
            && ((Boolean)(((GetConstValue)runCondCompiler.getExpressionExecuter()).getConstValue())).booleanValue()
           ){
            return true;
        }

        BillEntityType srcMainType = context.getSourceMainType();
        String pkFieldName = srcMainType.getPrimaryKey().getName();
        // No aliases are used: each variable name maps to itself and is looked up directly on the
        // row's own type; a name the type lacks maps to a null property.
        Map<String, String> fieldAlias = new HashMap<>();
        fieldAlias.put(pkFieldName, pkFieldName);

        IGetValueMode expressExecutor = runCondCompiler.getExpressionExecuter();
        IGetValueMode gridFilterExecutor = ruleContext.getRuleCompiler().getRuleCondCompiler().getGridFilterExecuter();
        //增加字段
        for (IVariableMode var : expressExecutor.getVars()) {
            if (var instanceof SourceFieldVariable) {
                fieldAlias.put(var.getVar(), var.getVar());
            }
        }
        for (IVariableMode var : gridFilterExecutor.getVars()) {
            if (var instanceof SourceFieldVariable) {
                fieldAlias.put(var.getVar(), var.getVar());
            }
        }
        Map<String, DynamicProperty> fieldPropertys = new HashMap<>(fieldAlias.size());
        DynamicObjectType dynamicObjectType = row.getDynamicObjectType();
        for (Map.Entry<String, String> aliasItem : fieldAlias.entrySet()) {
            String fldKey = aliasItem.getKey();
            String fldAlias = aliasItem.getValue();
            DynamicProperty property = (DynamicProperty) dynamicObjectType.getProperties().get(fldAlias);
            fieldPropertys.put(fldKey, property);
        }
        // Both executors are evaluated before the check, and a null from either counts as no match
        // instead of failing on unboxing.
        Object executorValue = expressExecutor.getValue(fieldPropertys, row);
        Object filterExecutorValue = gridFilterExecutor.getValue(fieldPropertys, row);
        if(executorValue == null || filterExecutorValue == null)
            return false;
        else if ((Boolean)executorValue && (Boolean)filterExecutorValue) {
            return true;
        }
        return false;
	}

	/**
	 * 判断单条记录符合下推条件
	 * @param condition
	 * @param row
     * 
	 */
	public Boolean isMatchCondition(CRCondition condition, DynamicObject row) {
		// Works from the CRCondition itself instead of the compiled rule; the row's type must be a
		// MainEntityType.
		MainEntityType mainEntityType = (MainEntityType)row.getDataEntityType();
		 //过滤条件
	    FilterCondition filterCondition = condition.getFilterCondition();
	    FilterBuilder filterBuilder = new FilterBuilder(mainEntityType, filterCondition);
	    String[] scripts = filterBuilder.buildFilterScript();
	    // The first script built from the filter rows is the expression text used below.
	    String expression = scripts[0];
	    // The condition's own expression must hold as well as its filter rows.
	    if (StringUtils.isNotBlank(condition.getExpression())) {
	        // For example, filter text "a > 1" and expression "b = 2" become "(a > 1) and (b =
	        // 2)".
	        expression = "(" + expression + ") and (" + condition.getExpression() + ")";
	    }
	    // The row model and parameter serve only to parse the expression and list its variable
	    // names.
	    RowDataModel rowDataModel = new RowDataModel(mainEntityType.getName(), mainEntityType);
	    ExpressionParameter expressionParameter = new ExpressionParameter(expression, rowDataModel);
	    Set<String> vars = expressionParameter.getBOSExpression().getVars();

	    Map<String, Object> params = new HashMap<>(16);
	    Iterator<String> iterator = vars.iterator();
	    while (iterator.hasNext()) {
	      String fieldName = iterator.next();
	      // Values are read from the row by variable name, so for plain objects made by
	      // convertToPlainObject(s) these names must match the registered field names, dots
	      // included.
	      Object value = row.get(fieldName);
	      // Multi-language values are replaced by one localized string, so the formula compares
	      // plain text.
	      if (value instanceof OrmLocaleValue){
	    	  //获取当前用户语言，获取多语言字段的值
	    	  params.put(fieldName,((OrmLocaleValue)value).getLocaleValue());
	      }else{
	    	  params.put(fieldName, value);
	      }
	    }
	    // The formula result is cast to Boolean.
	    return (Boolean) FormulaEngine.execExcelFormula(expression, params);
	}


	/**
	 * Gives each new source-field variable an alias "f" plus a number, starting at the map's
	 * current size so two calls keep counting. With only the key present, the first call adds f1
	 * and f2 and the second begins at f3; a variable already mapped is skipped.
	 */
	private void addSourceFields(List<IVariableMode> vars, List<String> selectFldStrings,Map<String,String> fieldAlias){
	    int fieldIndex = fieldAlias.size();
        for (IVariableMode var : vars) {
            if((var instanceof SourceFieldVariable)&&(!fieldAlias.containsKey(var.getVar()))) {
                SourceFieldVariable srcField = (SourceFieldVariable) var;

                String fldAlias = "f" + fieldIndex;
                // The full property path is selected, followed by a space and the alias.
                String selectFldString = srcField.getFullPropName();
                selectFldString += " "+fldAlias;
                selectFldStrings.add(selectFldString);
                fieldAlias.put(var.getVar(),fldAlias);
                fieldIndex++;
            }
        }
    }

    /**
     * Gathers the union of filter-row field names, "id" and the variables in the expression text;
     * the returned order follows a HashSet and is unspecified.
     */
    public List<String> getAllFields(CRCondition targetCondition){
        Set<String> fields = new HashSet<>();
        if(Objects.nonNull(targetCondition.getFilterCondition()) && EmptyUtil.isNoEmpty(targetCondition.getFilterCondition().getFilterRow())) {
            fields = targetCondition.getFilterCondition().getFilterRow().stream()
                .map(SimpleFilterRow::getFieldName).collect(Collectors.toSet());
        }

        fields.add("id");
        if(StringUtils.isNotBlank(targetCondition.getExpression())){
            String[] filterProps = FormulaEngine.extractVariables(targetCondition.getExpression());
            if (!Objects.isNull(filterProps) && filterProps.length > 0){
                fields.addAll(Arrays.asList(filterProps));
            }
        }
        return new ArrayList<>(fields);
    }

    /**
     * Builds one flat object that has a simple property per field whose type resolves on the bill;
     * fields that do not resolve are skipped, and names are kept as given, dots included.
     */
    public DynamicObject convertToPlainObject(DynamicObject bill, List<String> fields){
        DynamicObjectType dt = new DynamicObjectType("PlainObject");
        DynamicObject obj = new DynamicObject(dt, Boolean.TRUE);
        obj.beginInit();
        for (String field : fields) {
            Class<?> propertyType = getPropertyType(field, bill);
            if (Objects.isNull(propertyType)){
                continue;
            }
            DynamicSimpleProperty property = new DynamicSimpleProperty(field, propertyType, null);
            dt.registerSimpleProperty(property);
            Object val;
            // Locale-string fields are stored as a single string read through getString.
            if (ILocaleString.class.equals(property.getPropertyType())){
                val = bill.getString(field);
            }else{
                val = bill.get(field);
            }
            property.setValueFast(obj, val);
        }
        obj.endInit();
        return obj;
    }

    /**
     * True when the entry collection is absent or has no rows.
     */
    private boolean isEntryEmpty(DynamicObject bill, String entryName){
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection(entryName);
        return entrys == null || entrys.isEmpty();
    }

    //TODO 包含分录父层的值也为笛卡尔，可优化
    public List<DynamicObject> convertToPlainObjects(DynamicObject bill, List<String> fields){
        List<DynamicObject> plainObjects = new ArrayList<>(16);
        String entityName = bill.getDataEntityType().getName();
        Map<String, List<EntityPropertyInfo>> propertyMap = getPropertyMap(bill, fields);
        List<EntityPropertyInfo> headPropertys = propertyMap.get(entityName);
        List<Map.Entry<String, List<EntityPropertyInfo>>> entryPropMaps = propertyMap.entrySet()
            .stream().filter(entry -> !entityName.equals(entry.getKey())).collect(Collectors.toList());

        // 移除不存在的分录
        entryPropMaps = entryPropMaps.stream().filter(e -> !isEntryEmpty(bill, e.getKey())).collect(Collectors.toList());

        // The root holds the head properties and reads them from the bill itself; its null parent
        // ends the upward walk in setEntryPropValue.
        EntryTreeNode root = new EntryTreeNode(null, headPropertys, bill);
        createEntryTreeNode(entryPropMaps, 0, root, bill);
        List<EntryTreeNode> children = root.getAllChildren();
        if(children.isEmpty()){
            children.add(root);
        }
        for (EntryTreeNode child : children) {
            // Each object gets a fresh type named after the entity, so properties registered for
            // one combination do not leak into another.
            DynamicObjectType dt = new DynamicObjectType(entityName);
            DynamicObject obj = new DynamicObject(dt, Boolean.TRUE);
            obj.beginInit();
            // Copies the node's own entry fields, then those of each ancestor up to the head
            // fields on the root.
            setEntryPropValue(dt, obj ,child);
            obj.endInit();
            plainObjects.add(obj);
        }
        return plainObjects;
    }

    private void setEntryPropValue(DynamicObjectType dt, DynamicObject obj , EntryTreeNode entryTreeNode){
        if(entryTreeNode != null){
            setPropValueFast(dt, obj, entryTreeNode.getPropertys(),entryTreeNode.getEntry());
            setEntryPropValue(dt, obj, entryTreeNode.getParent());
        }
    }

    /**
     * Depth-first: entryPropIndex picks which entry fills this level, and each of its rows
     * recurses into the next level. The order of levels follows the HashMap iteration behind
     * entryPropMaps.
     */
    private void createEntryTreeNode(List<Map.Entry<String, List<EntityPropertyInfo>>> entryPropMaps, int entryPropIndex, EntryTreeNode root, DynamicObject bill){
        // 结束
        if(entryPropIndex >= entryPropMaps.size()){
            return;
        }

        Map.Entry<String, List<EntityPropertyInfo>> entryPropMap = entryPropMaps.get(entryPropIndex);
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection(entryPropMap.getKey());
        for (DynamicObject entry : entrys) {
            EntryTreeNode entryTreeNode = new EntryTreeNode(root, entryPropMap.getValue(), entry);
            root.addChild(entryTreeNode);
            createEntryTreeNode(entryPropMaps, entryPropIndex+1, entryTreeNode, bill);
        }
    }

    /**
     * Groups the resolved fields by owner name, either the head entity or an entry; unresolved
     * fields are dropped, and the head key is always added so the caller's list is never null.
     */
    private Map<String, List<EntityPropertyInfo>> getPropertyMap(DynamicObject bill, List<String> fields){
        Map<String, List<EntityPropertyInfo>> propertyMap = new HashMap<>();
        String entityName = bill.getDataEntityType().getName();
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
        for (String field : fields) {
            EntityPropertyInfo propertyInfo = getPropertyType(field, bill, dataEntityType, null);
            if (Objects.isNull(propertyInfo) || propertyInfo.getProperty() == null){
                continue;
            }
            List<EntityPropertyInfo> properties = propertyMap.computeIfAbsent(propertyInfo.getParentName(), k -> new ArrayList<>());
            properties.add(propertyInfo);
        }
        propertyMap.computeIfAbsent(entityName, k -> new ArrayList<>());
        return propertyMap;
    }

    /**
     * Registers each property with its metadata type and copies its value from the given source,
     * which is the bill for head fields or an entry row for entry fields.
     */
    private void setPropValueFast(DynamicObjectType dt, DynamicObject obj,
                                  List<EntityPropertyInfo> propertyList, DynamicObject bill){
        for (EntityPropertyInfo propertyInfo : propertyList) {
            IDataEntityProperty propertyType = propertyInfo.getProperty();
            String field = propertyInfo.getPropName();
            DynamicSimpleProperty property = new DynamicSimpleProperty(field, propertyType.getPropertyType(), null);
            dt.registerSimpleProperty(property);
            Object val;
            if (ILocaleString.class.equals(property.getPropertyType())){
                val = bill.getString(field);
            }else{
                val = bill.get(field);
            }
            property.setValueFast(obj, val);
        }
    }

    /**
     * Resolves a field and the entity it belongs to. For a dotted path, the first segment decides
     * the parent name, and the referenced type is taken from the value found on the bill. A field
     * the entity does not hold gives null.
     */
    public EntityPropertyInfo getPropertyType(String field, DynamicObject bill, MainEntityType dataEntityType, String parentName){
        // A plain field is resolved in dataEntityType, and its owner's name becomes the parent
        // unless one is passed in. For a dotted path such as "material.number", the first
        // segment's owner is the parent, and parentName is not used. The reference value is read
        // from the bill, or from the first entry row holding a non-null one. The rest of the path
        // is then resolved in the referenced object's metadata.
        int idx = field.indexOf(DOT);
        if (idx < 0) {
            IDataEntityProperty property = getProperty(dataEntityType, field);
            if (property == null) {
                return null;
            }
            if (parentName == null){
                parentName = property.getParent().getName();
            }
            return new EntityPropertyInfo(parentName, property);
        }
        DynamicObject dynamicObject = null;
        String parentProp = field.substring(0, idx);
        // The owner of the first segment may be an entry, which the branch below handles.
        IDataEntityProperty property = dataEntityType.getAllFields().get(parentProp);
        if (property == null) {
            return null;
        }
        String propParentName = property.getParent().getName();
        if (propParentName.equals(bill.getDataEntityType().getName())){
            dynamicObject = bill.getDynamicObject(parentProp);
        }else {
            Object parentObj = bill.get(propParentName);
            if (parentObj == null) {
                return null;
            }
            // 分录类型
            if(parentObj instanceof DynamicObjectCollection) {
                DynamicObjectCollection entrys = (DynamicObjectCollection)parentObj;
                if(!entrys.isEmpty()) {
                    for (DynamicObject entry : entrys) {
                        dynamicObject = entry.getDynamicObject(parentProp);
                        if(dynamicObject != null) {
                            // 取分录第一个非空值
                            break;
                        }
                    }
                }
            }else {
                dynamicObject = (DynamicObject)parentObj;
            }
        }
        if (dynamicObject != null){
            // Metadata is loaded under the referenced object's own entity name, so the nested
            // field is resolved on that type.
            dataEntityType = EntityMetadataCache.getDataEntityType(dynamicObject.getDataEntityType().getName());
            return new EntityPropertyInfo(propParentName, field, getProperty(dataEntityType, field));
        }
        return null;
    }

    /**
     * "id" is fetched with getProperty on the type rather than from getAllFields. For "a.b.c", the
     * first segment is dropped, "b" is cast to BasedataProp, its base entity's metadata is loaded,
     * and the recursion on "b.c" strips "b" and finds "c".
     */
    private IDataEntityProperty getProperty(MainEntityType dataEntityType, String field){
        if (field.equals("id")){
            return dataEntityType.getProperty("id");
        }
        Map<String, IDataEntityProperty> propertyMap = dataEntityType.getAllFields();
        int idx = field.indexOf(DOT);
        if (idx < 0) {
            return propertyMap.get(field);
        }
        field = field.substring(idx+1);
        if (field.contains(DOT)){
            BasedataProp basedataProp = (BasedataProp)propertyMap.get(field.substring(0, field.indexOf(DOT)));
            dataEntityType = EntityMetadataCache.getDataEntityType(basedataProp.getBaseEntityId());
            return this.getProperty(dataEntityType, field);
        }
        return propertyMap.get(field);
    }

    /**
     * Walks the reference values on the data, not metadata: "org.name" reads the bill's "org"
     * object and recurses with "name" on it. It returns null when the property is absent or the
     * reference is empty, and convertToPlainObject then skips that field.
     */
    public Class<?> getPropertyType(String field, DynamicObject bill){
        int idx = field.indexOf(DOT);
        if (idx < 0) {
            IDataEntityProperty iDataEntityProperty=bill.getDataEntityType().getProperties().get(field);
            if(EmptyUtil.isNoEmpty(iDataEntityProperty)) {
                return iDataEntityProperty.getPropertyType();
            }
            return null;
        }
        DynamicObject dynamicObject = bill.getDynamicObject(field.substring(0, idx));
        if(EmptyUtil.isNoEmpty(dynamicObject)) {
            return this.getPropertyType(field.substring(idx + 1), dynamicObject);
        }else {
            return null;
        }
    }
}
