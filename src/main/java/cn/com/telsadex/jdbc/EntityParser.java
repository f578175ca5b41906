/*
 * Uses reflection to read an entity class's @Table, @Id, @Column and @Transient annotations and
 * derives its table name, id details, column lists and ready-made insert, update, select, count
 * and delete SQL. The constructor runs parse before the SQL builders, since the builders read the
 * lists and names that parse fills in. getInstance keeps one parser per class in a shared cache.
 * The static helpers read and write bean properties through commons-beanutils and rethrow any
 * failure as a RuntimeException.
 */
package cn.com.telsadex.jdbc;

import cn.com.telsadex.jdbc.annotation.Column;
import cn.com.telsadex.jdbc.annotation.Id;
import cn.com.telsadex.jdbc.annotation.Table;
import cn.com.telsadex.jdbc.annotation.Transient;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.PropertyUtils;

/**
 * 实体类解析器
 */
public class EntityParser {
	/**
	 * Each get or put is synchronized on its own, but getInstance does a get and then a put, so
	 * concurrent first calls for one class can each construct a parser.
	 */
	private static final Map<Class, EntityParser> cache = Collections.synchronizedMap(new HashMap<Class,EntityParser>());
	
	private Class clazz;	//实体映射对应数据库表中的数据
	private String tableName;
	private String idName;
	private Id.Type idType;
	private String idSequence;
	/**
	 * Includes the id field, in its declared position among the other fields.
	 */
	private List<String> insertFieldNames = new ArrayList<String>(); //记录当前实体类的属性
	private List<String> insertFieldNamesNoId = new ArrayList<String>(); //记录实体类可以插入属性
	/**
	 * After buildUpdateSql runs, the id name sits at the end of this list, matching the final "?"
	 * in updateSql.
	 */
	private List<String> updateFieldNames = new ArrayList<String>(); //记录实体类可以修改的字段
	
	private String insertSql;
	private String insertSqlNoId;
	private String updateSql;
	private String deleteSql;
	private String selectSql;
	private String containsSql;
	
	public String getTableName() {
		return tableName;
	}

	public String getIdName() {
		return idName;
	}
	
	public Id.Type getIdType() {
		return idType;
	}

	public String getIdSequence() {
		return idSequence;
	}

	public List<String> getInsertFieldNames() {
		return insertFieldNames;
	}
	
	public List<String> getInsertFieldNamesNoId() {
		return insertFieldNamesNoId;
	}

	public List<String> getUpdateFieldNames() {
		return updateFieldNames;
	}

	public String getInsertSql() {
		return insertSql;
	}
	
	public String getInsertSqlNoId() {
		return insertSqlNoId;
	}

	public String getUpdateSql() {
		return updateSql;
	}

	public String getDeleteSql() {
		return deleteSql;
	}

	public String getSelectSql() {
		return selectSql;
	}

	public String getContainsSql() {
		return containsSql;
	}



	//构造函数：解析实体类并预先生成常用的SQL语句
	private EntityParser(Class clazz){
		this.clazz=clazz;
		parse();
		// An argument of true fills insertSqlNoId and false fills insertSql; the parameter name
		// reads the other way round.
		buildInsertSql(true);
		buildInsertSql(false);
		buildUpdateSql();
		buildSelectAndDeleteSql();
	}
	
	//parse函数主要是获取类的属性，
	private void parse(){
		Table table = (Table)clazz.getAnnotation(Table.class);
		if( table != null ){
			tableName = table.name();
		}else {
			tableName = clazz.getSimpleName();//未标注@Table时使用类名作为表名
		}
		
		Field[] fields = clazz.getDeclaredFields();//获取类中声明的字段
		for( Field field : fields ){
			// The modifiers must equal PRIVATE exactly, so "private final" or "private static"
			// fields are skipped, as are non-private ones.
			if( field.getModifiers() == Modifier.PRIVATE 
					&& !field.isAnnotationPresent(Transient.class)){
			
				Id id = field.getAnnotation(Id.class);
				// The field name is used as the column name. If several fields carry @Id, the last
				// one supplies the id details, but every one of them is added to the insert list.
				if( id != null ){
					idName = field.getName();
					idType = id.type();
					idSequence = id.sequence();
					insertFieldNames.add(idName);
				}else{
					Column column = field.getAnnotation(Column.class);
					String fieldName = field.getName();
					// A field without @Column can be both inserted and updated; with @Column, its
					// insertable and updatable flags decide.
					if( column != null ){
						if( column.insertable() ){
							insertFieldNames.add(fieldName);	
							insertFieldNamesNoId.add(fieldName);	

						}
						if( column.updatable() ){
							updateFieldNames.add(fieldName);
						}
					}else{
						insertFieldNames.add(fieldName);
						insertFieldNamesNoId.add(fieldName);	

						updateFieldNames.add(fieldName);
					}
				}
			}
		}
	}
	
	private void buildInsertSql(boolean withoutId){
		StringBuilder sql = new StringBuilder("insert into ");
		sql.append(tableName).append(" (");
		
		List<String> fieldNames = null;
		if(withoutId){
			fieldNames= insertFieldNamesNoId;
		}else{
			fieldNames= insertFieldNames;
		}
		// Example: fields id, name and age give "insert into T (id, name, age) values (?, ?, ?)".
		for( int i = 0, len = fieldNames.size(); i<len; i++ ){
			if(i>0)sql.append(", ");
			sql.append(fieldNames.get(i));
		}
		
		sql.append(") values (");
		for( int i = 0, len = fieldNames.size(); i<len; i++ ){
			if(i>0)sql.append(", ");
			sql.append("?");
		}
		sql.append(")");
		
		if(withoutId){
			insertSqlNoId = sql.toString();
		}else{
			insertSql = sql.toString();
		}
	}
	
	private void buildUpdateSql(){
		StringBuilder sql = new StringBuilder("update ");
		sql.append(tableName).append(" set ");
		
		for( int i = 0, len = updateFieldNames.size(); i<len; i++ ){
			if( i>0 )sql.append(", ");
			// Example: updatable name and age with id "id" give "update T set name = ?, age = ?
			// where id = ?".
			sql.append(updateFieldNames.get(i)).append(" = ?");
		}
		sql.append(" where ").append(idName).append(" = ?");
		updateSql = sql.toString();
		
		//追加主键，使参数列表与updateSql中占位符的顺序一致
		updateFieldNames.add(idName);  
	}
	
	private void buildSelectAndDeleteSql(){
		// The select, count and delete statements each take the id value as their only parameter.
		selectSql = new StringBuilder("select * from ")
					.append(tableName).append(" where ")
					.append(idName).append(" = ?").toString();
		
		containsSql = new StringBuilder("select count(*) from ")
					.append(tableName).append(" where ")
					.append(idName).append(" = ?").toString();
		
		deleteSql = new StringBuilder("delete from ")
					.append(tableName).append(" where ")
					.append(idName).append(" = ?").toString();
		
	}
	
	//从缓存中读取实体类解析信息，没有则解析并放入缓存
	public static EntityParser getInstance(Class clazz){
		EntityParser parser = cache.get(clazz);
		if( parser == null ){
			parser = new EntityParser(clazz);
			cache.put(clazz, parser);
		}
		return parser;
	}
	
	//根据属性名获取对象的属性值
	public static Object getProperty(Object paramObj, String propertyName){
		try {
			// Reads the property through its getter by its simple name; nested or indexed names
			// are not resolved.
			return PropertyUtils.getSimpleProperty(paramObj, propertyName);
		} catch (Exception e) {
			throw new RuntimeException(e);	
		}
	}
	
	//根据属性名设置对象的属性值
	public static void setProperty(Object paramObj, String propertyName, Object value){
		try {
			// BeanUtils converts the value to the property's type before calling the setter, so a
			// String can set a numeric property.
			BeanUtils.setProperty(paramObj, propertyName, value);
		} catch (Exception e) {
			throw new RuntimeException(e);	
		}
	}
}
