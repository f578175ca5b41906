/*
 * A mutable box passed into JdbcTemplate.update; getKey gives null until a key is set.
 */
package cn.com.telsadex.jdbc;

/**
 * Holds the key that the database generated for an insert, as JdbcTemplate.update reads it back.
 */
public class KeyHolder {

    private Number key;

    public Number getKey() {
        return key;
    }

    public void setKey(Number key) {
        this.key = key;
    }

}
