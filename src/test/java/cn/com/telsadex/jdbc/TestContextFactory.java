/*
 * The static map is filled once when the class loads, and every context handed out answers lookups
 * from it, so all tests share the same two DataSource objects. dataSource appends its options to
 * the base URL, and a lookup of any other name throws NameNotFoundException.
 */
package cn.com.telsadex.jdbc;

import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;
import javax.sql.DataSource;

import org.mariadb.jdbc.MariaDbDataSource;

/**
 * Test JNDI, named in jndi.properties: answers java:comp/env/jdbc/DefaultDataSource with MariaDB,
 * and java:comp/env/jdbc/OracleModeDataSource with the same database in sql_mode ORACLE. The URL,
 * user and password come from the system properties jdbc.url, jdbc.user and jdbc.password.
 */
public class TestContextFactory implements InitialContextFactory {

    private static final Map<String, DataSource> NAMES = new HashMap<String, DataSource>();

    static {
        NAMES.put("java:comp/env/jdbc/DefaultDataSource", dataSource(""));
        // The option starts with & because the default URL already has a query string.
        NAMES.put("java:comp/env/jdbc/OracleModeDataSource", dataSource("&sessionVariables=sql_mode=ORACLE"));
    }

    private static DataSource dataSource(String options) {
        try {
            // System properties override the URL, user and password; otherwise the built-in local
            // defaults apply.
            MariaDbDataSource ds = new MariaDbDataSource(System.getProperty("jdbc.url",
                    "jdbc:mariadb://localhost:3306/telsadex?useMysqlMetadata=true") + options);
            ds.setUser(System.getProperty("jdbc.user", "telsadex"));
            ds.setPassword(System.getProperty("jdbc.password", "telsadex"));
            return ds;
        } catch (SQLException e) {
            // A rejected URL fails here, which stops the class from initializing.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
        // A fresh mock for each call, with only lookup stubbed.
        Context context = mock(Context.class);
        when(context.lookup(anyString())).thenAnswer(invocation -> {
            String name = invocation.getArgument(0);
            if (!NAMES.containsKey(name))
                throw new NameNotFoundException(name);
            return NAMES.get(name);
        });
        return context;
    }

}
