/*
 * Keeps a static pool of JDBC connections and runs parameterized SQL, including Oracle CLOB and
 * BLOB column writes and a CLOB read, on connections supplied by the caller. setConfigFile must
 * run first: it configures log4j from the file, loads driver, URL, credentials and pool size
 * through readConfigFile, registers the driver, then opens connections into the idle list.
 * getConnection moves a wrapper from the idle list to the used list and pushConnectionBackToPool
 * moves it back. destroy, rebuildConnection and reInitDBConPool drop or replace wrappers,
 * synchronized on the class because they share those two lists. The execute and LOB methods fill
 * parameters by looking up each bind name in three DataPacket objects.
 */
package com.welsavex;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.LinkedList;
import java.util.Vector;

import oracle.sql.BLOB;
import oracle.sql.CLOB;

import org.apache.log4j.Category;
import org.apache.log4j.PropertyConfigurator;

/**
 * All state and behaviour are static, so there is one pool per class loader, and no instance is
 * needed to use it.
 */
public class DatabaseConnectionPool {
  //Logger对象
  static Category m_logger = Category.getInstance(DatabaseConnectionPool.class.getName());
  //缺省配置文件名称

  private static String m_configFileName = "";
  //连接池中没有被占用的数据连接List
  private static LinkedList m_notUsedConnection = new LinkedList();
  //连接池中已经被占用的数据连接List
  private static Vector m_usedConnection = new Vector();
  //数据库连结字符串
  private static String m_url = "";
  //数据库驱动
  private static String m_sqlDriver = "";
  //数据库用户
  private static String m_user = "";
  //数据库密码
  private static String m_password = "";
  //数据库连接数量
  private static int m_poolSize = 5;
  //上次发生错误的信息
  public static String m_errorInfo = null;

  DatabaseConnectionPool() {}

  /**
   * Returns the value last stored through setLastErrorInfo or written directly to the public
   * field; it is null until then.
   */
  public static String getLastErrorInfo() {
    return m_errorInfo;
  }

  public static void setLastErrorInfo(String error) {
    m_errorInfo = error;
  }

  /**
   * 读取配置文件，设定内部变量
   */
  private static void readConfigFile() {
    // Reloads settings for the name stored by setConfigFile; reInitDBConPool calls this before it
    // rebuilds the pool.
    readConfigFile(m_configFileName);
  }

  /**
   *
   * @param configFileName String
   */
  private static void readConfigFile(String configFileName) {
    /**获取数据库驱动*/
    m_sqlDriver = qm.getSqlDriver();
    m_logger.debug("[数据库驱动] = [" + m_sqlDriver + "]");

    /**获得数据库连接串*/
    m_url = qm.getUrl();
    // getNewConnection reads the URL, user and password stored here for every connection it opens,
    // so new values affect only connections opened afterwards.
    m_user = qm.getUser();
    m_password = qm.getPassword();
    m_logger.debug("[数据库连接串] = [" + m_url + "]");
    /**数据库连接池内的数据连接个数*/
    m_poolSize = qm.getPoolSize();
    // The pool size only sets how many connections initDatabaseConnectionPool tries to open;
    // rebuildConnection and reInitDBConPool add connections without comparing against it.
    m_logger.info("[数据库连接] = [" + m_poolSize + "]");
  }

  /**
   * 初始化数据库驱动
   */
  private static void initDriver() {

    Driver driver = null;
    try {
      // The driver class is loaded by name, created through its no-argument constructor and
      // registered; any failure, such as an unknown class name, is only logged, so it shows up
      // later as connections that cannot be opened.
      driver = (Driver) (Class.forName(m_sqlDriver).newInstance());
      installDriver(driver);
    }
    catch (Exception e) {
      m_logger.error("初始化数据库驱动失败:" + e.toString());
    }
  }

  /**
   *保存数据库驱动
   * @param driver Driver
   */
  public static void installDriver(Driver driver) {
    try {
      // Registration errors are logged and swallowed, so callers get no signal that the driver is
      // unusable.
      DriverManager.registerDriver(driver);
    }
    catch (Exception e) {
      m_logger.error("注册数据库驱动失败:" + e.toString());
    }
  }

  /**
   *  初始化数据库连接池
   */
  private static int initDatabaseConnectionPool() {
    // Connections are first collected in a local list, so the shared idle list is touched only
    // once at least one has opened. Failed attempts are skipped: with a pool size of 5 where 3
    // connections open, 3 are appended and 0 is returned. -1 comes back only when none open. New
    // wrappers are appended to whatever is already idle rather than replacing it.
    LinkedList l = new LinkedList();
    ConnectionWrapper connection = null;
    for (int i = 0; i < m_poolSize; i++) {
      connection = getNewConnection();
      if (connection != null) {
        l.add(connection);
      }
    }
    if (l.size() == 0) {
      m_logger.error("初始化数据库连接池失败");
      return -1;
    }
    m_notUsedConnection.addAll(l);
    l.clear();
    return 0;
  }

  /**
   * 获取一个新的空闲数据库连接
   * @return ConnectionWrapper
   */
  public static synchronized ConnectionWrapper getConnection() {
    if (m_notUsedConnection == null) {
      return null;
    }
    // Takes wrappers from the head of the idle list until one has an open connection; closed ones
    // are discarded rather than put back, so the pool can shrink. When the idle list runs out it
    // returns null without opening a new connection. Example: with 5 idle, the first call leaves 4
    // idle and 1 busy.
    while (m_notUsedConnection.size() > 0) {
      try {
        ConnectionWrapper connection = (ConnectionWrapper) m_notUsedConnection.
            removeFirst();
        if (connection.connection.isClosed() ||
            connection.connection == null) {
          continue;
        } else { //返回有效连接
          // Recording the wrapper in the used list is what later lets pushConnectionBackToPool and
          // destroy accept it.
          m_usedConnection.add(connection);
          m_logger.debug("获得一个数据库连接,池中空闲[" + getNotUsedConnectionCount() +
                         "]" + "繁忙[" +
                         getUsedConnectionCount() + "]");
          return connection;
        }
      }
      catch (Exception e) {
        // The wrapper being checked was already removed, so an exception here loses it from the
        // pool, and the loop carries on with the next.
        e.printStackTrace();
        m_logger.error("获取数据库连接失败:" + e.toString());
      }
    }
    return null;

  }

  /**
   * 创建一个新的连接
   * @return ConnectionWrapper
   */
  private static ConnectionWrapper getNewConnection() {
    try {
      Connection con = DriverManager.getConnection(m_url, m_user, m_password);
      // Every pooled connection uses READ COMMITTED isolation; any failure is logged and returns
      // null, which callers treat as a skipped slot.
      con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
      return new ConnectionWrapper(con);
    }
    catch (Exception ex) {
      m_logger.error("创建新的数据库连接失败:" + ex.toString());
      return null;
    }
  }

  /**
   * 将数据连接放回连接池
   * @param con ConnectionWrapper
   */
  static synchronized void pushConnectionBackToPool(ConnectionWrapper con) {

    // Only a wrapper currently in the used list is appended to the idle tail, so returning one
    // twice, or one never handed out, changes nothing. Idle connections are therefore reused in
    // first-in first-out order.
    boolean exist = m_usedConnection.remove(con);
    if (exist) {
      m_notUsedConnection.addLast(con);
    }
  }

  /** 关闭坏的数据连接，不放回连接池 */
  static synchronized void destroy(ConnectionWrapper con) {
    // The wrapper leaves the used list and is not added back to the idle list, so the pool shrinks
    // by one; close is attempted only when it was in the used list.
    boolean exist = m_usedConnection.remove(con);
    if (exist) {
      try {
        con.close();
      }
      catch (SQLException e) {
        m_logger.error("关闭数据库连接失败:" + e.toString());
      }
    }
  }

  /** 获取连接池内的空闲连接数量 */
  public static synchronized int getNotUsedConnectionCount() {
    return m_notUsedConnection.size();
  }

  /** 获取连接池内的占用连接数量 */
  public static synchronized int getUsedConnectionCount() {
    return m_usedConnection.size();
  }

  /** 获取连接池内的总连接数量 */
  public static synchronized int getConnectionCount() {
    // Counts idle plus busy wrappers; wrappers dropped by getConnection, destroy or
    // rebuildConnection are no longer included.
    return m_notUsedConnection.size() +
        m_usedConnection.size();
  }

  /** 获取数据库连接串 */
  public static String getUrl() {
    return m_url;
  }

  /**
   * 设置数据库连接
   * @param url String
   */
  public static void setUrl(String url) {
    // A null URL is ignored and other values are trimmed; the new URL is only used by connections
    // opened after this call.
    if (url == null) {
      return;
    }
    m_url = url.trim();
  }

  /**获取数据库驱动*/
  public static String getDriver() {
    return m_sqlDriver;
  }

  /**
   * 设置数据库驱动
   * @param driver String
   */
  public static void setDriver(String driver) {
    if (driver == null) {
      return;
    }
    // Unlike setUrl, a new driver name registers the driver at once through initDriver.
    m_sqlDriver = driver.trim();
    initDriver();
  }

  /**
   * 设置配置文件的名称
   * @param configFileName String
   * @exception IllegalArgumentException
   */
  public static void setConfigFile(String configFileName) throws
      IllegalArgumentException {
    if (configFileName == null) {
      m_logger.error("配置文件名称为空值");
      throw new IllegalArgumentException("配置文件名称为空值");
    }
    // The order matters: log4j is configured from the same file, settings are read, the driver is
    // registered, and only then are connections opened. If not one connection opens,
    // IllegalArgumentException is thrown, but the settings read and the driver registered stay in
    // place.
    DatabaseConnectionPool.m_configFileName = configFileName;
    PropertyConfigurator.configure(m_configFileName);
    readConfigFile();
    initDriver();
    if ( (initDatabaseConnectionPool()) != 0) {
      m_logger.error("初始化数据库连接池失败");
      throw new IllegalArgumentException("初始化数据库连接池失败");
    }
  }

  /**
   * 执行查询
   * @return ResultSet
   * @param ps PreparedStatement
   * @param bindCount int 绑定的参数的个数
   * @param bindValue Vector 绑定的各个参数
   * @param input DataPacket
   * @param output DataPacket
   * @param internal DataPacket
   * @throws SQLException
   */
  public static ResultSet executeSelect(PreparedStatement ps, int bindCount,
                                        Vector bindValue,
                                        DataPacket input, DataPacket output,
                                        DataPacket internal) throws
      SQLException {
    try {
      String strBuff = null;
      // Each bind name is looked up in internal, then output, then input, and the first non-null,
      // non-empty value wins. If all three give nothing, a SQLException naming the bind is thrown
      // before the query runs. Example: a name that is empty in internal but holds "7" in output
      // is bound as "7" at position i + 1. With bindCount 0 the vector and packets are never read,
      // which lets checkDBConnection pass nulls.
      for (int i = 0; i < bindCount; i++) {
        strBuff = SqlTemplateFile.getValue( (String) bindValue.elementAt(i),
                                           internal);
        if (strBuff == null || strBuff.length() == 0) {
          strBuff = SqlTemplateFile.getValue( (String) bindValue.elementAt(i),
                                             output);
          if (strBuff == null || strBuff.length() == 0) {
            strBuff = SqlTemplateFile.getValue( (String) bindValue.elementAt(i),
                                               input);
            if (strBuff == null || strBuff.length() == 0) {
              String errorInfo = "不能找到绑定变量[" + bindValue.elementAt(i) +
                  "]对应的值";
              m_logger.error(errorInfo);
              throw new SQLException(errorInfo);
            }
          }
        }
        //绑定的变量内容长度大于32k
        if (strBuff.length() > 32767 && !qm.isMySql()) {
          ps.setCharacterStream(i + 1, new StringReader(strBuff),
                                strBuff.length());
        }
        else {
          ps.setString(i + 1, strBuff);

        }
      }
      // The statement stays open; the caller owns both ps and the returned ResultSet and must
      // close them.
      return ps.executeQuery();
    }
    catch (SQLException e) {
      m_logger.error(e.toString());
      throw e;
    }

  }

  /**
   * 执行 update, delete, insert, 但不包括“大字段”操作
   * @return int
   * @param conn Connection
   * @param sql String
   * @param bindCount int 绑定的参数的个数
   * @param bindValue Vector 绑定的各个参数
   * @param input DataPacket
   * @param output DataPacket
   * @param internal DataPacket
   * @throws SQLException
   */
  public static int executeUpdate(Connection conn, String sql,
                                  int bindCount, Vector bindValue,
                                  DataPacket input, DataPacket output,
                                  DataPacket internal) throws
      SQLException {
    PreparedStatement ps = null;
    try {
      int effectLows = 0;
      ps = conn.prepareStatement(sql);
      String strBuff = null;

      // Uses the same internal, output, input lookup order as executeSelect, but a name with no
      // value in any packet is bound as a VARCHAR SQL NULL instead of failing.
      for (int i = 0; i < bindCount; i++) {
        strBuff = SqlTemplateFile.getValue( (String) bindValue.elementAt(i),
                                           internal);
        if (strBuff == null || strBuff.length() == 0) {
          strBuff = SqlTemplateFile.getValue( (String) bindValue.elementAt(i),
                                             output);
          if (strBuff == null || strBuff.length() == 0) {
            strBuff = SqlTemplateFile.getValue( (String) bindValue.elementAt(i),
                input);
            if (strBuff == null || strBuff.length() == 0) {
              strBuff = null;
            }
          }
        }
        if (strBuff == null) {
          ps.setNull(i + 1, Types.VARCHAR);
        }
        else if (strBuff.length() > 2000) {
          // Values over 2000 characters are streamed: the string is encoded with the platform
          // default charset and decoded back by an InputStreamReader that uses the same default,
          // with the character count as the length.
          ps.setCharacterStream(i + 1,
                                new InputStreamReader(new ByteArrayInputStream(
              strBuff.getBytes())), strBuff.length());
        }
        else {
          ps.setString(i + 1, strBuff);
        }
      }
      m_logger.info("执行更新SQL\n" + sql);
      effectLows = ps.executeUpdate();
      // Commit is left to the caller. The statement is closed here on success, while the catch
      // block closes it on failure before rethrowing.
      ps.close();
      ps = null;
      return effectLows;
    }
    catch (SQLException e) {
      e.printStackTrace();
      m_logger.error(e.toString());
      if (ps != null) {
        try {
          ps.close();
        }
        catch (SQLException e1) {
          e1.printStackTrace();
        }
      }
      throw e;
    }
  }

  /********************* CLOB 操作 START ****************************/

  /**
   * 通用大字段CLOB 插入方法，用序列的值作为ID 匹配编号
   * @param conn Connection
   * @param sql String
   * @param bindCount int
   * @param bindValue Vector
   * @param input DataPacket
   * @param output DataPacket
   * @param internal DataPacket
   * @throws SQLException
   * @return int -1 绑定字段名称数量与绑定字段值数量不匹配或查询新记录的主键值失败; -2 写CLOB字段数据操作异常; 0 输入项中没有字段值
   */
  public static int insertCLOB(Connection conn, String sql,
                               int bindCount, Vector bindValue,
                               DataPacket input, DataPacket output,
                               DataPacket internal) throws SQLException {
    // A mismatch between bindCount and the vector's size returns -1 before any database work.
    if (bindCount != bindValue.size()) {
      m_logger.error("绑定名称数量与绑定值数量不匹配");
      return -1;
    }
    int i;
    boolean defaultCommit = true;
    int effectLows = 0;
    try {
      String strTableName = null;
      String strSql = null;
      String strTableId = null;
      String strFieldName = "";
      String strWhere = "";
      // If the connection was in auto-commit mode, it is switched off so the insert and the LOB
      // writes form one transaction, which this method commits before restoring auto-commit. If
      // the caller already had auto-commit off, the commit is left to the caller.
      defaultCommit = conn.getAutoCommit();
      if (defaultCommit) {
        conn.setAutoCommit(false);
      }
      splitSql s = new splitSql(sql);
      strTableName = s.getTableName();
      //获取序列主键ID号
      String strTableIdName = null;
      // The first column in the metadata of this one-row query is taken as the key column, whose
      // generated value identifies the new row.
      strSql = "SELECT * FROM " + strTableName + " WHERE rownum=1";
      PreparedStatement ps2 = conn.prepareStatement(strSql);
      ResultSet rs2 = ps2.executeQuery();
      ResultSetMetaData rsmd = rs2.getMetaData();
      strTableIdName = rsmd.getColumnName(1);
      rs2.close();
      //模板SQL已是这种格式：INSER INTO table(key1, key2, BlobField)values([be:key1], [be:key2], EMPTY_BLOB)
      PreparedStatement ps = conn.prepareStatement(sql, new String[] {strTableIdName});
      effectLows = ps.executeUpdate();
      //取回本次插入记录的主键值（别的会话同时插入的记录不会混进来）
      rs2 = ps.getGeneratedKeys();
      if (rs2.next()) {
        strTableId = rs2.getString(1);
        // The key goes into the clause unquoted: key column ID with value 42 gives " WHERE ID=42".
        strWhere = " WHERE " + strTableIdName + "=" + strTableId;
      }
      else {
        m_logger.error("查询新记录的主键值失败");
        if (defaultCommit) {
          SqlTemplateFile.rollBack(conn);
        }
        return -1;
      }
      rs2.close();
      ps2.close();
      //组织查询语句
      for (i = 0; i < bindCount; i++) {
        strFieldName += bindValue.elementAt(i);
        strFieldName += ",";
      }
      // Bind names become the column list: A and B give "A,B," and the trailing comma is cut to
      // "A,B". bindCount must be at least 1, since with 0 substring(0, -1) throws
      // StringIndexOutOfBoundsException.
      strFieldName = strFieldName.substring(0, strFieldName.length() - 1);

      strSql = "SELECT " + strFieldName + " FROM " + strTableName + strWhere +
          " FOR UPDATE";

      // FOR UPDATE locks the new row and returns writable CLOB locators for each named column.
      ResultSet rs = ps.executeQuery(strSql);

      if (rs.next()) {
        for (i = 0; i < bindCount; i++) {

          // Each column's value comes from input alone, under the column name; output and internal
          // are not consulted here. If a name has no entry, the method returns 0, and it rolls
          // back only when it turned auto-commit off itself.
          NVRepository nvInput = input.getNVRepository().find( (String)
              bindValue.
              elementAt(i));
          if (nvInput.size() == 0) {
            if (rs2 != null) {
              rs2.close();
            }
            if (ps != null) {
              ps.close();
            }
            if (defaultCommit) {
              SqlTemplateFile.rollBack(conn);
            }
            return 0;
          }
          CLOB clob = (CLOB) rs.getClob( (String) bindValue.elementAt(i));
          try {
            // The first value found for the name is written from position 0L through
            // setAsciiStream; any exception rolls back and returns -2.
            OutputStream os = clob.setAsciiStream(0L);
            os.write(nvInput.elementAt(0).getValue());
            os.flush();
            os.close();
          }
          catch (Exception e) {
            rs.close();
            ps.close();
            conn.rollback();
            if (defaultCommit) {
              conn.setAutoCommit(true);
            }
            e.printStackTrace();
            return -2;
          }
        }

      }
      else {
        // If the keyed row is not returned, nothing is written, yet the transaction still commits
        // below and 0 is returned.
        effectLows = 0;
      }
      rs.close();
      ps.close();
      if (defaultCommit) {
        conn.commit();
        conn.setAutoCommit(true);
      }
      return effectLows;
    }
    catch (SQLException e) {
      // Any SQLException rolls back, restores auto-commit if it was on, and is rethrown.
      conn.rollback();
      if (defaultCommit) {
        conn.setAutoCommit(true);
      }
      e.printStackTrace();
      m_logger.error(e.toString());
      throw e;
    }

  }

  /**
   * 通用CLOB字段更新方法，用输入项中的值作为where 条件更新
   * @param conn Connection
   * @param sql String
   * @param bindCount int
   * @param bindValue Vector
   * @param input DataPacket
   * @param output DataPacket
   * @param internal DataPacket
   * @throws SQLException
   * @return int -1 绑定字段名称数量与绑定字段值数量不匹配或没有WHERE条件; -2 写CLOB字段数据操作异常; 0 输入项中没有字段值
   */
  public static int updateCLOB(Connection conn, String sql, int bindCount,
                               Vector bindValue, DataPacket input,
                               DataPacket output, DataPacket internal) throws
      SQLException {
    // A count mismatch returns -1 before any database work.
    if (bindCount != bindValue.size()) {
      m_logger.error("绑定名称数量与绑定值数量不匹配");
      return -1;
    }

    String strTableName = null;
    int i;
    boolean defaultCommit = true;
    int effectLows = 0;
    OutputStream os = null;

    try {
      splitSql s = new splitSql(sql);
      strTableName = s.getTableName();
      String strFieldName = "";
      //组织查询语句
      for (i = 0; i < bindCount; i++) {
        strFieldName += bindValue.elementAt(i);
        strFieldName += ",";
      }
      strFieldName = strFieldName.substring(0, strFieldName.length() - 1);
      //获取比较项
      String strWhere = null;
      // The WHERE part that splitSql.strrstr extracts from the update SQL is reused to select the
      // same rows. If it is null or empty, -1 is returned before auto-commit or the database is
      // touched.
      strWhere = splitSql.strrstr(sql, "WHERE ");
      if (strWhere == null || strWhere.length() == 0) {
        m_logger.error("不能更新所有的记录");
        return -1;
      }
      defaultCommit = conn.getAutoCommit();
      if (defaultCommit) {
        conn.setAutoCommit(false);
      }

      PreparedStatement ps = conn.prepareStatement(sql);
      // The update runs first and its row count becomes the result; the SELECT FOR UPDATE that
      // follows locks the matched rows and supplies their CLOB locators.
      effectLows = ps.executeUpdate();

      String strSql = null;
      strSql = "SELECT " + strFieldName + " FROM " + strTableName + " " +
          strWhere + " FOR UPDATE";
      ResultSet rs2 = ps.executeQuery(strSql);
      // Only the first selected row is written, even when the update matched several.
      if (rs2.next()) {
        //写CLOB 数据
        for (i = 0; i < bindCount; i++) {
          NVRepository nvInput = input.getNVRepository().find( (String)
              bindValue.
              elementAt(i));
          if (nvInput.size() == 0) {
            if (rs2 != null) {
              rs2.close();
            }
            if (ps != null) {
              ps.close();
            }
            if (defaultCommit) {
              SqlTemplateFile.rollBack(conn);
            }
            return 0;
          }
          CLOB clob = (CLOB) rs2.getClob( (String) bindValue.elementAt(i));
          // UnsupportedEncodingException is caught before IOException, which it extends, so it
          // maps to -1 while other write failures map to -2; both paths roll back.
          try {
            os = clob.setAsciiStream(0L);
            os.write(nvInput.elementAt(0).getValue());
            os.flush();
          }
          catch (UnsupportedEncodingException e) {
            rs2.close();
            ps.close();
            conn.rollback();
            if (defaultCommit) {
              conn.setAutoCommit(true);
            }
            return -1;
          }
          catch (IOException e) {
            //直接回滚就可以了
            rs2.close();
            ps.close();
            conn.rollback();
            if (defaultCommit) {
              conn.setAutoCommit(true);
            }
            return -2 ;
          }
          finally {
            // The finally block closes each column's stream after a successful write and before a
            // failure return.
            if (os != null) {
              try {
                os.close();
              }
              catch (IOException e1) {
                e1.printStackTrace();
              }
            }
          }
        }
      }
      else {
        effectLows = 0;
      }
      rs2.close();
      ps.close();

      if (defaultCommit) {
        conn.commit();
        conn.setAutoCommit(true);
      }
      return effectLows;
    }
    catch (SQLException e) {
      conn.rollback();
      if (defaultCommit) {
        conn.setAutoCommit(true);
      }
      e.printStackTrace();
      m_logger.error(e.toString());
      throw e;
    }

  }

  /**
   * 按KEY值查询CLOB字段内容， 提供查询语句的模板即可，范例如下：
   *  String sql = "SELECT PLAIN_TEXT FROM T_TABLE ";
        String where = " WHERE PRIMARY_KEY='100000'";
      这个方法的要求是，一次只能操作一个CLOB字段
   * @param conn Connection
   * @param sql String
   * @param bindCount int
   * @param bindValue Vector
   * @param input DataPacket
   * @param output DataPacket
   * @param internal DataPacket
   * @return int 读到CLOB的记录数; -1 出错
   */
  public static int selectCLOB(Connection conn, String sql,
                               int bindCount, Vector bindValue, DataPacket input,
                               DataPacket output, DataPacket internal) {
    ResultSetMetaData rsmd = null;
    PreparedStatement ps = null;
    int i;
    int rtn = 0;

    try {
      ResultSet rs;
      // Binds are resolved by executeSelect, so a missing bind value ends up here as a
      // SQLException and -1.
      ps = conn.prepareStatement(sql);
      rs = executeSelect(ps, bindCount, bindValue, input, output, internal);
      rsmd = rs.getMetaData();
      //寻找CLOB类型
      for (i = 1; i < rsmd.getColumnCount(); i++) {
        if (rsmd.getColumnType(i) == Types.CLOB) {
          break;
        }
      }
      // Only the first row is read, so the result is 1 when a row exists and 0 when none does.
      if (rs.next()) {
        CLOB clob = (CLOB) rs.getClob(i);
        StringWriter out = new StringWriter();
        BufferedReader in = new BufferedReader(clob.getCharacterStream());
        int c;
        try {
          // Copies the CLOB text one character at a time into a StringWriter until read returns
          // -1.
          while ( (c = in.read()) != -1) {
            out.write(c);
          }
          out.close();
          in.close();
        }
        catch (IOException e) {
          if (rs != null) {
            rs.close();
          }
          if (ps != null) {
            ps.close();
          }
          if (out != null) {
            try {
              out.close();
            }
            catch (IOException e1) {
              e1.printStackTrace();
            }
          }
          if (in != null) {
            try {
              in.close();
            }
            catch (IOException e2) {
              e2.printStackTrace();
              return -1;
            }
          }

          return -1;
        }

        rs.close();
        ps.close();
        rtn++;
      }

    }
    catch (SQLException e) {
      // SQL failures close the statement and return -1 instead of throwing, unlike the insert and
      // update methods.
      m_logger.error("查询CLOB字段失败:" + e.toString());
      if (ps != null) {
        try {
          ps.close();
        }
        catch (SQLException e1) {
          e1.printStackTrace();
        }
      }
      return -1;
    }

    return rtn;

  }

  /*********************** CLOB 操作 END ****************************/

  /********************** BLOB 操作 START ***************************/
  /**
   * 通用大字段BLOB 插入方法，用序列的值作为ID 匹配编号
   * @param conn Connection
   * @param sql String
   * @param bindCount int
   * @param bindValue Vector
   * @param input DataPacket
   * @param output DataPacket
   * @param internal DataPacket
   * @throws SQLException
   * @return int -1 绑定字段名称数量与绑定字段值数量不匹配或查询新记录的主键值失败; -2 写BLOB字段数据操作异常; 0 输入项中没有字段值
   */
  public static int insertBLOB(Connection conn, String sql,
                               int bindCount, Vector bindValue,
                               DataPacket input, DataPacket output,
                               DataPacket internal) throws SQLException {
    // Follows the same steps and return codes as insertCLOB, but writes BLOB locators through
    // setBinaryStream.
    if (bindCount != bindValue.size()) {
      m_logger.error("BLOB字段名称数量与BLOB字段值数量不匹配");
      return -1;
    }
    int i;
    boolean defaultCommit = true;
    int effectLows = 0;
    try {
      String strTableName = null;
      String strSql = null;
      String strTableId = null;
      String strFieldName = "";
      String strWhere = "";
      defaultCommit = conn.getAutoCommit();
      if (defaultCommit) {
        conn.setAutoCommit(false);
      }
      splitSql s = new splitSql(sql);
      strTableName = s.getTableName();
      //获取序列主键ID号
      String strTableIdName = null;
      strSql = "SELECT * FROM " + strTableName + " WHERE rownum=1";
      PreparedStatement ps2 = conn.prepareStatement(strSql);
      ResultSet rs2 = ps2.executeQuery();
      ResultSetMetaData rsmd = rs2.getMetaData();
      strTableIdName = rsmd.getColumnName(1);
      rs2.close();
      //模板SQL已是这种格式：INSER INTO table(key1, key2, BlobField)values([be:key1], [be:key2], EMPTY_BLOB)
      PreparedStatement ps = conn.prepareStatement(sql, new String[] {strTableIdName});
      effectLows = ps.executeUpdate();
      //取回本次插入记录的主键值（别的会话同时插入的记录不会混进来）
      rs2 = ps.getGeneratedKeys();
      if (rs2.next()) {
        strTableId = rs2.getString(1);
        strWhere = " WHERE " + strTableIdName + "=" + strTableId;
      }
      else {
        m_logger.error("查询新记录的主键值失败");
        if (defaultCommit) {
          SqlTemplateFile.rollBack(conn);
        }
        return -1;
      }
      rs2.close();
      ps2.close();
      //组织查询语句
      for (i = 0; i < bindCount; i++) {
        strFieldName += bindValue.elementAt(i);
        strFieldName += ",";
      }
      strFieldName = strFieldName.substring(0, strFieldName.length() - 1);

      strSql = "SELECT " + strFieldName + " FROM " + strTableName + strWhere +
          " FOR UPDATE";

      ResultSet rs = ps.executeQuery(strSql);
      if (rs.next()) {
        for (i = 0; i < bindCount; i++) {
          NVRepository nvInput = input.getNVRepository().find( (String)
              bindValue.
              elementAt(i));
          if (nvInput.size() == 0) {
            if (rs2 != null) {
              rs2.close();
            }
            if (ps != null) {
              ps.close();
            }
            if (defaultCommit) {
              SqlTemplateFile.rollBack(conn);
            }
            return 0;
          }
          // The value is written from offset 0L of the locked BLOB; any exception rolls back and
          // returns -2.
          BLOB blob = (BLOB) rs.getBlob( (String) bindValue.elementAt(i));
          try {
            OutputStream os = blob.setBinaryStream(0L);
            os.write(nvInput.elementAt(0).getValue());
            os.flush();
            os.close();
          }
          catch (Exception e) {
            rs.close();
            ps.close();
            conn.rollback();
            if (defaultCommit) {
              conn.setAutoCommit(true);
            }
            e.printStackTrace();
            return -2;
          }
        }

      }
      else {
        effectLows = 0;
      }
      rs.close();
      ps.close();
      if (defaultCommit) {
        conn.commit();
        conn.setAutoCommit(true);
      }
      return effectLows;
    }
    catch (SQLException e) {
      conn.rollback();
      if (defaultCommit) {
        conn.setAutoCommit(true);
      }
      e.printStackTrace();
      m_logger.error(e.toString());
      throw e;
    }

  }

  /**
   * 通用BLOB字段更新方法，用输入项中的值作为where 条件更新
   * @param conn Connection
   * @param sql String
   * @param bindCount int
   * @param bindValue Vector
   * @param input DataPacket
   * @param output DataPacket
   * @param internal DataPacket
   * @throws SQLException
   * @return int -1 绑定字段名称数量与绑定字段值数量不匹配或没有WHERE条件; -2 写BLOB字段数据操作异常; 0 输入项中没有字段值
   */
  public static int updateBLOB(Connection conn, String sql, int bindCount,
                               Vector bindValue, DataPacket input,
                               DataPacket output, DataPacket internal) throws
      SQLException {
    // Follows the same flow as updateCLOB, including refusing SQL without a WHERE part, but every
    // write failure returns -2.
    if (bindCount != bindValue.size()) {
      m_logger.error("BLOB字段名称数量与BLOB字段值数量不匹配");
      return -1;
    }

    String strTableName = null;
    int i;
    boolean defaultCommit = true;
    int effectLows = 0;
    OutputStream os = null;

    try {
      splitSql s = new splitSql(sql);
      strTableName = s.getTableName();
      String strFieldName = "";
      //组织查询语句
      for (i = 0; i < bindCount; i++) {
        strFieldName += bindValue.elementAt(i);
        strFieldName += ",";
      }
      strFieldName = strFieldName.substring(0, strFieldName.length() - 1);
      //获取比较项
      String strWhere = null;
      strWhere = splitSql.strrstr(sql, "WHERE ");
      if (strWhere == null || strWhere.length() == 0) {
        m_logger.error("不能更新所有的记录");
        return -1;
      }
      defaultCommit = conn.getAutoCommit();
      if (defaultCommit) {
        conn.setAutoCommit(false);
      }

      PreparedStatement ps = conn.prepareStatement(sql);
      effectLows = ps.executeUpdate();

      String strSql = null;
      strSql = "SELECT " + strFieldName + " FROM " + strTableName + " " +
          strWhere + " FOR UPDATE";
      ResultSet rs2 = ps.executeQuery(strSql);
      // As in updateCLOB, only the first row returned by the locking SELECT is written.
      if (rs2.next()) {
        //写BLOB 数据
        for (i = 0; i < bindCount; i++) {
          NVRepository nvInput = input.getNVRepository().find( (String)
              bindValue.
              elementAt(i));
          if (nvInput.size() == 0) {
            if (rs2 != null) {
              rs2.close();
            }
            if (ps != null) {
              ps.close();
            }
            if (defaultCommit) {
              SqlTemplateFile.rollBack(conn);
            }
            return 0;
          }
          BLOB blob = (BLOB) rs2.getBlob( (String) bindValue.elementAt(i));
          try {

            os = blob.setBinaryStream(0L);
            os.write(nvInput.elementAt(0).getValue());
            os.flush();
          }
          catch (IOException e) {
            //直接回滚就可以了
            rs2.close();
            ps.close();
            conn.rollback();
            if (defaultCommit) {
              conn.setAutoCommit(true);
            }
            return -2;
          }
          finally {
            if (os != null) {
              try {
                os.close();
              }
              catch (IOException e1) {
                e1.printStackTrace();
              }
            }
          }
        }
      }
      else {
        effectLows = 0;
      }
      rs2.close();
      ps.close();

      if (defaultCommit) {
        conn.commit();
        conn.setAutoCommit(true);
      }
      return effectLows;
    }
    catch (SQLException e) {
      conn.rollback();
      if (defaultCommit) {
        conn.setAutoCommit(true);
      }
      e.printStackTrace();
      m_logger.error(e.toString());
      throw e;
    }

  }

  /********************** BLOB 操作 END *****************************/
  /**
   * 数据库连接有效性检验
   * @return int -1:连接为空 0:连接有效 其他: ORA错误码
   */
  public static int checkDBConnection(Connection con) {
    String sql = null;
    PreparedStatement ps = null;
    ResultSet rs = null;

    // -1 means a null connection was passed.
    if (con == null) {
      return -1;
    }
    // A probe query runs only when qm.getDBType() equals ORACLE, ignoring case; for any other
    // type, 0 is returned without using the connection.
    if (qm.getDBType().compareToIgnoreCase("ORACLE") == 0) {
      sql = "SELECT DUMMY FROM DUAL";
      try {
        ps = con.prepareStatement(sql);
        // With zero binds, executeSelect never reads the null vector or packets; a failed probe
        // returns the driver's error code from the exception.
        rs = executeSelect(ps, 0, null, null, null, null);
      }
      catch (SQLException e) {
        m_logger.error("执行checkDBConnection失败:" + e.getErrorCode() + "<" +
                       e.getMessage() + ">");
        return e.getErrorCode();
      }
      finally {
        try {
          if (rs != null) {
            rs.close();
          }
          if (ps != null) {
            ps.close();
          }
        }
        catch (SQLException e1) {
          e1.printStackTrace();
        }
      }
    }
    return 0;
  }

  /**
   * 重建数据库连接池
   * @return int
   */
  public static synchronized int reInitDBConPool() {
    m_logger.error("由于数据库连接不可用,重新启动QM!!");
    // Only idle connections are closed and discarded; wrappers still in the used list stay there
    // and can still be returned or destroyed.
    while (m_notUsedConnection.size() > 0) {
      ConnectionWrapper connection = (ConnectionWrapper) m_notUsedConnection.
          removeFirst();
      try {
        connection.connection.close();
      }
      catch (SQLException e) {
        m_logger.error("关闭数据库连接失败, 将继续执行下面的操作!!");
      }
    }

    // The settings and driver are reloaded before a fresh set of connections is opened into the
    // emptied idle list.
    readConfigFile();
    initDriver();
    if ( (initDatabaseConnectionPool()) != 0) {
      m_logger.error("初始化数据库连接池失败");
      return -1;
    }
    return 0;
  }

  /**
   * 重建一个数据库连接
   * @return ConnectionWrapper
   * @param cw ConnectionWrapper
   */
  public static synchronized ConnectionWrapper rebuildConnection(
      ConnectionWrapper cw) {
    try {
      m_logger.error("重新创建一个数据库连接");
      int usedCount = getUsedConnectionCount();
      // Removes the first used entry equal to cw; if cw is not in the used list, nothing is
      // removed.
      for (int i = 0; i < usedCount; i++) {
        if (m_usedConnection.elementAt(i).equals(cw)) {
          m_usedConnection.removeElementAt(i);
          break;
        }
      }

      //关闭失效的连接，只补回它这一个
      try {
        // cw is closed whether or not it was found in the used list.
        cw.close();
      }
      catch (SQLException e) {
        m_logger.error("关闭数据库连接失败:" + e.toString());
      }
      LinkedList list = new LinkedList();
      ConnectionWrapper connection = null;
      // Exactly one replacement is opened and appended to the idle tail; null is returned if it
      // cannot be opened.
      connection = getNewConnection();
      if (connection != null) {
        list.add(connection);
      }
      if (list.size() == 0) {
        m_logger.error("初始化数据库连接池失败");
        return null;
      }
      m_notUsedConnection.addAll(list);
      list.clear();
      // getConnection takes the head of the idle list, so the caller may receive an older idle
      // connection rather than the one just opened. The call re-enters the class monitor this
      // method already holds.
      return getConnection();
    }
    catch (Exception ex) {
      m_logger.error("rebuildConnection失败:" + ex.getMessage());
      return null;
    }
  }

}
