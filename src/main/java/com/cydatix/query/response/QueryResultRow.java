/*
 * Wraps one result-row map so columns can be read with typed getters or copied onto a bean; rows()
 * wraps a whole list in order.
 */
package com.cydatix.query.response;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;

public class QueryResultRow {
	
	Map<String, Object> map;
	
	public static List<QueryResultRow> rows(List<Map<String, Object>> result) {
		List<QueryResultRow> list = new ArrayList<>();
		for (int i = 0; i< result.size(); i++) {
			list.add(new QueryResultRow(result.get(i)));
		}
		return list;
	}
	
	public QueryResultRow(Map<String, Object> map) {
		this.map = map;
	}

	/**
	 * Looks up the column name in upper case, so getObject("name") reads key "NAME"; a null name
	 * throws.
	 */
	public Object getObject(String columnName) {
		return map.get(columnName.toUpperCase());
	}
	public Double getDouble(String columnName) {
		Number val = (Number) getObject(columnName);
		return val == null ? null : val.doubleValue();
	}
	public Integer getInt(String columnName) {
		Number val = (Number) getObject(columnName);
		return val == null ? null : val.intValue();
	}
	public String getString(String columnName) {
		Object val = getObject(columnName);
		return val == null ? null : val.toString();
	}
	/**
	 * Reads the value as epoch milliseconds, so 0 gives the epoch instant; a non-Number value
	 * throws ClassCastException.
	 */
	public Date getDate(String columnName) {
		Number val = (Number) getObject(columnName);
		return val == null ? null : new Date(val.longValue());
	}

	/**
	 * Copies map entries onto matching bean properties; any failure is printed and rethrown
	 * unchecked.
	 */
	public void populateBean(Object bean) {
		try {
			BeanUtils.populate(bean, map);
		} catch (Exception e) {
			System.out.println("No se pudo popular bean: " + bean);
			throw new RuntimeException(e);
		}
	}
	
}
