/*
 * Turns one result-set row into an instance of the given entity class. The row is first read as a
 * map, and then copied field by field into a fresh object, using the field names that EntityParser
 * reports for the class.
 */
package cn.com.telsadex.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * 把记录行映射为实体对象
 */
public class ObjectRowMapper implements RowMapper {

    private Class clazz;

    public ObjectRowMapper(Class clazz) {
        this.clazz = clazz;
    }

    /**
     * Sets each field that EntityParser maps from the column of the same name, matched without
     * regard to case.
     */
    @Override
    public Object mapRow(ResultSet rs) throws SQLException {
        Map<?, ?> row = (Map<?, ?>) new MapRowMapper().mapRow(rs);
        EntityParser parser = EntityParser.getInstance(clazz);
        // Insert names and update names are joined without duplicates, so a column barred from
        // only one of them, like code or score in the test's Member, is still read back.
        Set<String> fieldNames = new LinkedHashSet<String>(parser.getInsertFieldNames());
        fieldNames.addAll(parser.getUpdateFieldNames());
        Object entity;
        try {
            // Needs an accessible no-argument constructor, and any failure is rethrown unchecked.
            entity = clazz.newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        for (String fieldName : fieldNames) {
            if (row.containsKey(fieldName))
                EntityParser.setProperty(entity, fieldName, row.get(fieldName));
        }
        return entity;
    }

}
