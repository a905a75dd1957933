/*
 * Wraps a JDBC Connection in a dynamic proxy so that code holding the proxy hands the connection
 * back to DatabaseConnectionPool on close instead of closing it. The pool receives this wrapper,
 * and the package-private close() is the path that really closes the underlying connection.
 */
package com.welsavex;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;

class ConnectionWrapper implements InvocationHandler
{
	private static final String CLOSE_METHOD_NAME = "close";

	public Connection connection = null;

    private Connection m_originConnection = null;

    ConnectionWrapper(Connection con)
    {
		Class interfaces[];
        interfaces = new Class[] {
            Connection.class
        };
        // The proxy implements only Connection and routes every call to invoke below; it is
        // created with the driver class's loader.
        connection = (Connection)Proxy.newProxyInstance(con.getClass().getClassLoader(), interfaces, this);
        m_originConnection = con;
    }

    void close()
        throws SQLException
    {
        m_originConnection.close();
    }

    void destroy()
    {
    }
    
	public Object invoke(Object proxy, Method m, Object[] args)
			throws Throwable {
        Object obj = null;
        if(CLOSE_METHOD_NAME.equals(m.getName()))
        {
            DatabaseConnectionPool.pushConnectionBackToPool(this);
        }else if(m.getName().compareToIgnoreCase("destroy") == 0)
        {
            DatabaseConnectionPool.destroy(this);
        } else
        {
            try {
                obj = m.invoke(m_originConnection, args);
            } catch (InvocationTargetException e) {
                // 把驱动的 SQLException 原样抛出，调用者才能按 SQLException 处理
                throw e.getTargetException();
            }
        }
		return obj;
	}
}
