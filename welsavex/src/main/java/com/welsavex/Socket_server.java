/*
 * Runs a TCP server that hands each accepted socket, together with a pooled database connection,
 * to a new handler object, and supplies the static request logic that handlers can call. main
 * reads a -f properties file into qm, points PropertiesFile and DatabaseConnectionPool at the same
 * file, then starts the server thread. That thread loops on accept and queues one Client per
 * socket on a Thread_pool. Client gets and checks a connection, runs the handler, then closes the
 * connection and the socket. The static helpers classify a packet's OPERATION, check the user
 * against a certificate template, and run SQL templates taken from the packet or named by it,
 * reporting failures as a status plus QM_RETURN_ERROR_INFO in the output packet.
 */
package com.welsavex;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.SQLException;

import org.apache.log4j.Category;
import org.apache.log4j.PropertyConfigurator;

public class Socket_server extends Thread
{
    /**
     * Log4j logger shared by the server thread, every Client and the static helpers.
     */
    static Category m_logger = Category.getInstance(Socket_server.class.getName());
	/**
	 * Static, so one value serves every thread; it is used only as the bracketed prefix of log
	 * lines.
	 */
	static String threadID = "";
	
	/**
	 * Unit of work queued on the pool, one per accepted socket, each carrying its own freshly
	 * created handler instance.
	 */
	private class Client implements Runnable
	{
		private final Client_action action;
		/**
		 * Set by the accept loop after construction and before the Client is queued; run closes it
		 * in finally, so it must be non-null by the time run starts.
		 */
		public Socket socket;
		Client(Client_action action)
		{
			this.action = action;
		}
		
		public void run()
		{
		    // Declared outside the try so that finally can close whatever connection was obtained,
		    // even when the action throws.
		    ConnectionWrapper cw = null;

		    try {
		        m_logger.info("The QM with reconnect module.");
		        cw = DatabaseConnectionPool.getConnection();
		        
		        // A nonzero result from checkDBConnection is treated as a broken connection: the
		        // old wrapper is passed to rebuildConnection, its result replaces it, and a null
		        // result aborts this client.
		        if(DatabaseConnectionPool.checkDBConnection(cw.connection) != 0) {
		            //connection failed, need to rebuild the conection.
                    cw = DatabaseConnectionPool.rebuildConnection(cw);
		            if(cw == null)
                    {
		                m_logger.error ("重新创建数据库连接失败");
		                // Thrown only to reach the catch below, which logs it; the socket is still
		                // closed in finally.
		                throw new IllegalArgumentException ();
                    }
		        }

                if(cw == null)
			    {
			        //the connection is not valid, so throw the exception.
				       m_logger.error("<<<<<<<<<<["+threadID+"]获得数据库连接失败>>>>>>>>>>");
				       throw new IllegalArgumentException();
			    }
			    
			    // Both the socket and the connection are closed right after this returns, so the
			    // handler must finish all its work on them before returning.
			    action.action(socket, cw.connection);
			    
			}
			catch(Exception ex)
			{
			    // Any failure, including one from the action, is logged here and is not rethrown
			    // out of run.
			    m_logger.error(ex.toString());
			}
			finally
			{
			    // Runs on success and on failure alike; an error while closing is printed and does
			    // not prevent the socket close that follows.
			    if(cw != null && cw.connection != null)
	                try {
	                    cw.connection.close();
	                } catch (SQLException e2) {
	                    e2.printStackTrace();
	                }
			    // 没有取得数据库连接时 action 没有运行，客户的连接在这里关闭
			    try {
			        // Closing a socket that is already closed has no effect, so this is harmless
			        // when the action has closed it itself.
			        socket.close();
			    } catch (IOException e3) {
			    }
			}
		}
	}

	/**
	 * Handler contract; implementations are created per client through Class.newInstance, so they
	 * need an accessible no-argument constructor.
	 */
	public interface Client_action
	{
		void action(Socket socket, Connection conn);
	}

	/**
	 * Thrown by the constructor when the server socket or pool cannot be built; only the cause's
	 * message is kept, not the cause itself.
	 */
	public static class Not_created extends RuntimeException
	{
		/**
		 * The server whose constructor failed, so some of its final fields may be unassigned.
		 */
		final Socket_server socketServer;
		static final long serialVersionUID = -1L;
		public Not_created(Socket_server socketServer, Exception e)
		{
			super("Couldn't create socket: " + e.getMessage());
			this.socketServer = socketServer;
		}
	}

	public interface Death
	{
		/**
		 * Called with null on every exit of the accept loop, preceded by a call with the exception
		 * when an exception ended the loop.
		 */
		void action(Exception ex);
	}

	/**
	 * Listening socket; closing it from kill is what unblocks a thread waiting in accept.
	 */
	private final ServerSocket main;
	private final Thread_pool pool;
	/**
	 * Raw Class of the handler; it must implement Client_action, or the cast in run throws
	 * ClassCastException and ends the loop through the Death callback.
	 */
	private final Class action;
	private final Death shutdown;

	/**
	 * Binds the port at once, so a port already in use fails here as Not_created rather than at
	 * start. size is passed as both Thread_pool arguments. As a daemon thread, the server does not
	 * by itself keep the JVM running.
	 */
	public Socket_server (int port, int size, Class action, Death death) throws Not_created
	{
		try
		{
			main = new ServerSocket(port);
			pool = new Thread_pool(size, size);
			this.action = action;
			shutdown = death;
			setDaemon(true);
		}
		catch(Exception e)
		{
			throw new Not_created(this, e);
		}
	}

	/**
	 * Each pass builds the handler before blocking in accept, then queues the client. The
	 * interrupt check after accept lets kill stop the loop even when a connection arrives at the
	 * same moment; that return still runs finally. Any exception ends the loop, including the
	 * SocketException that accept throws once main is closed.
	 */
	public void run()
	{
		try
		{
			while (!isInterrupted())
			{
				Client client = new Client((Client_action)action.newInstance());
				client.socket = main.accept();
				if (isInterrupted())
					return;
				pool.execute(client);
			}
		}
		catch(Exception e)
		{
			if (shutdown != null)
			{
				shutdown.action(e);
			}
		}
		finally
		{
			// Pool shutdown and the null Death notice happen on every exit path: return,
			// interruption or exception.
			pool.close();
			if (shutdown != null)
			{
				shutdown.action(null);
			}
		}
	}

	/**
	 * Stops the server from another thread in this order: pool, interrupt flag, listening socket.
	 * Closing main makes a blocked accept throw, so run reaches its catch and finally. An
	 * IOException from close is ignored.
	 */
	public void kill()
	{
		try
		{
			pool.close();
			interrupt();
			main.close();
		}
		catch(IOException e)
		{
		}
	}

	
    /**
     * 取得QM功能操作分类的类型
     * 
     * @param dp
     * @return int，范围为：
     *          0表示 DO_USER_OPERATION
     *          1表示 OPERATION 为空或不是以下支持的参数值
     *          2表示 QM_CURRENT_TIME
     *          3表示 Query
     *          4表示 AuditAdminLogin
     *          5表示 AuditAdminRegister
     *          6表示 SetAuditAdmin
     */
    static int getOperationType(DataPacket dp)
    {
        // Matching is case-insensitive: OPERATION=query returns qm.DO_QUERY, while
        // OPERATION=Delete matches nothing and returns qm.DO_QM_OPERATION, the same as a missing
        // value.
        String strBuff = SqlTemplateFile.getValue("OPERATION", dp);
        if(strBuff == null || strBuff.length() == 0)
            return qm.DO_QM_OPERATION;
        
        if(strBuff.compareToIgnoreCase("DO_USER_OPERATION") == 0)
            return qm.DO_USER_OPERATION;
        if(strBuff.compareToIgnoreCase("QM_CURRENT_TIME") == 0)
            return qm.DO_RETURN_QM_CURRENT_TIME;
        if(strBuff.compareToIgnoreCase("Query") == 0)
            return qm.DO_QUERY;
        if(strBuff.compareToIgnoreCase("AuditAdminLogin") == 0)
            return qm.DO_AUDIT_ADMIN_LOGIN;
        if(strBuff.compareToIgnoreCase("AuditAdminRegister") == 0)
            return qm.DO_AUDIT_ADMIN_REGISTER;
        if(strBuff.compareToIgnoreCase("SetAuditAdmin") == 0)
            return qm.DO_SET_AUDIT_ADMIN_POPEDOM;
        
        return qm.DO_QM_OPERATION;
    }

    /**
     * QM的普通用户操作的功能,模板内容由数据包传入
     */
    static int doUserOperation(Connection conn, DataPacket input, DataPacket output, DataPacket internal) throws IllegalArgumentException
    {
        // A null input is the only case that throws. Every later failure is written into output
        // through addErrorIntoOutput and returns -1; success returns 0, or the result of
        // getRecords on the resume path.
        if(input == null)
            throw new IllegalArgumentException("输入数据包为空值");
    	
    	// 这是一个特殊命令，不经过执行
 	    if (SqlTemplateFile.isBeginTrans(input))
 	    {
 	        // Transaction commands are checked first, in the order begin, commit, rollback, end.
 	        // Their result is returned directly and no template is parsed.
 	        return SqlTemplateFile.beginTrans(conn);
 	    }
        if (SqlTemplateFile.isCommit(input))
        {
            return SqlTemplateFile.commit(conn);
        }
        if (SqlTemplateFile.isRollBack(input))
        {
            return SqlTemplateFile.rollBack(conn);
        }
        if (SqlTemplateFile.isEndTrans(input))
        {
            return SqlTemplateFile.endTrans(conn);
        }
    	
    	// Built without a template name; the name and the SQL text are taken from the packet's
    	// SQL_TEMPLATE_FILENAME and SQL_TEMPLATE_CONTENT below.
    	SqlTemplateFile stf = new SqlTemplateFile(qm.getConfigFile());
        
        // 取出输入数据包中的SQL_SCRIPT_RUNTIME参数的值
        String mySql = SqlTemplateFile.getValue("SQL_SCRIPT_RUNTIME", input);
        
        //取出序号的值
	    int index = SqlTemplateFile.getIndex(input);
        // The template is run when index is negative, or when it is zero and there is no
        // SQL_SCRIPT_RUNTIME; otherwise the stored SQL is resumed. For example index 0 with no
        // script runs the template, while index 5, or index 0 with a script present, takes the
        // else branch.
        if(index <= 0 && (index != 0 || mySql == null))
        {
            String templateFileName = SqlTemplateFile.getValue("SQL_TEMPLATE_FILENAME", input);
            if(templateFileName == null || templateFileName.length() == 0)
            {
            	addErrorIntoOutput(output, qm.PACKET_NOVALUE, "数据包中SQL_TEMPLATE_FILENAME对应的值为空.");
                return -1;
            }
            
            stf.setSqlTemplateName(templateFileName);
            String sqlTemplate = SqlTemplateFile.getValue("SQL_TEMPLATE_CONTENT", input);
            if(sqlTemplate == null || sqlTemplate.length() == 0)
            {
            	addErrorIntoOutput(output, qm.PACKET_NOVALUE, "数据包中SQL_TEMPLATE_CONTENT对应的值为空.");
                return -1;
            }
            stf.setSqlTemplate(sqlTemplate);
            
            // init must succeed before size and getModuleSqlScript are used on stf.
            if(stf.init(input) == -1)
            {
            	addErrorIntoOutput(output, stf.getLastError(), stf.getLastErrorInfo());
                return -1;
            }
            
	        // Each pass takes one statement, fills its parameters from input, output and internal,
	        // then executes it. The first failure stops the loop, and statements already executed
	        // are left as they are.
	        for(int i = 0; i < stf.size(stf.m_stfVector); i++)
	        {
	            String sql = null;

	            // SQL_LAST_ONE=YES is added to input just before the final statement is fetched,
	            // so that statement's substitution and execution can see it; with three statements
	            // it is added when i is 2.
	            if(i == stf.size(stf.m_stfVector)-1)
	            	input.getNVRepository().add(new NameValuePair("SQL_LAST_ONE", "YES"));
	            
	            try {
                    sql = stf.getModuleSqlScript();
                } catch (IllegalArgumentException e1) {
                	addErrorIntoOutput(output, stf.getLastError(), stf.getLastErrorInfo());
                    return -1;
                }
            	
                m_logger.debug("["+threadID+"]"+"第"+(i+1)+"个:"+sql);
                // 	用数据包和附加数据来替换各个sql中的各个参数
	            try {
                    sql = stf.replaceItem(sql, input, output, internal);
                } catch (IllegalArgumentException e1) {
                	addErrorIntoOutput(output, stf.getLastError(), stf.getLastErrorInfo());
                    return -1;
                }
	            
            	// An empty statement after substitution is reported with qm.TEMP_CONTENTISNULL and
            	// the template name.
            	if (sql == null || sql.length() == 0)
                {
            	    addErrorIntoOutput(output, qm.TEMP_CONTENTISNULL, "替换后的SQL模板["+stf.getSqlTemplateName()+"]为空值");
                    return -1;
                }
	            
                // 更新类语句直接执行，查询类语句取出记录
                if (stf.isAllowUpdate(sql))
                {
                    // Statements that isAllowUpdate accepts go to executeUpdateSql; all others are
                    // read with getRecords starting from record 0.
                    if(stf.executeUpdateSql(conn, sql, input, output, internal) == -1)
                    {
                    	addErrorIntoOutput(output, stf.getLastError(), stf.getLastErrorInfo());
                        return -1;
                    }
                }
                else
                {
                    m_logger.debug("["+threadID+"]"+"去掉必选项和可选项后的 SQL 语句为:\n"+sql);
	                try {
                        // The return value is ignored here; only an IllegalArgumentException
                        // counts as a failure.
                        stf.getRecords(conn, sql, 0, input, output, internal);
                	} catch (IllegalArgumentException e1) {
                    	addErrorIntoOutput(output, stf.getLastError(), stf.getLastErrorInfo());
                        return -1;
                    }
                }
	        }

	        stf = null;
	        return 0;
    	}
        //如果SQL_SCRIPT_RUNTIME的值不为空，则使用该值作为SQL语句进行查询
        else
        {
        	try {
        		// The resume path runs one stored statement, and SQL_LAST_ONE=YES is added before
        		// it runs.
        		input.getNVRepository().add(new NameValuePair("SQL_LAST_ONE", "YES"));
                m_logger.debug("["+threadID+"]"+"继续从序号为:"+index+"开始返回记录");
                // With index above zero and no SQL_SCRIPT_RUNTIME there is nothing to resume, so
                // the request fails with qm.PACKET_NOVALUE.
                if(mySql == null || mySql.length() == 0)
                {
                	addErrorIntoOutput(output, qm.PACKET_NOVALUE, "输入包中没有找到上次执行的SQL,无法返回记录.");
                    return -1;
                }
                m_logger.debug("["+threadID+"]"+"继续从序号为:"+index+"开始返回记录");
                input.getNVRepository().add(new NameValuePair("SQL_LAST_ONE", "YES"));
                // Returns getRecords' own result, reading the stored SQL starting at record index.
                return stf.getRecords(conn, mySql, index, input, output, internal);
            } catch (IllegalArgumentException e) {
            	addErrorIntoOutput(output, stf.getLastError(), stf.getLastErrorInfo());
                return -1;
            }
        }
    }
	
    /**
     *   QM缺省操作，交给 execute 处理
     */
    static int doQmOperation(Connection conn, DataPacket input, DataPacket output, DataPacket internal) throws IllegalArgumentException
    {
        // Delegates unchanged to execute, including any exception it throws.
        return execute(conn, input, output, internal);
    }
    
    public static void addErrorIntoOutput(DataPacket output, int status, String error)
    {
    	// Sets the status and adds a QM_RETURN_ERROR_INFO pair to output, so output must be
    	// non-null.
    	output.setStatus(status);
    	output.getNVRepository().add(new NameValuePair("QM_RETURN_ERROR_INFO", error));
    }
    
    /**
     * Returns 0 to allow and -1 to deny, writing the reason into output. The check is off (returns
     * 0) when qm has no user field name. Otherwise the packet must carry the user value, the
     * certificate template must run without error, and the configured result field must match.
     */
    public static int isLegalUser(Connection conn, DataPacket input, DataPacket output, DataPacket internal) throws IllegalArgumentException
    {
    	// 获取属性文件中配置的数据库索引字段的名字
    	String strQmDBUserName = null;
        strQmDBUserName = qm.getQmDBUserName();
        if(strQmDBUserName == null)
        {
            return 0;
        }
        // 获取数据包中与名称对应的索引号字段的值
    	String strIDValue = SqlTemplateFile.getValue(strQmDBUserName, input);
    	// Transaction commands carry no user value and are let through; any other packet without
    	// the value is refused.
    	if(strIDValue == null || strIDValue.length() == 0)
    	{
    	    // 事务命令(SqlTemplateFile.beginTrans(Socket)等)不带用户名，也不读写数据
    	    if(SqlTemplateFile.isBeginTrans(input) || SqlTemplateFile.isCommit(input)
    	        || SqlTemplateFile.isRollBack(input) || SqlTemplateFile.isEndTrans(input))
    	        return 0;
    	    addErrorIntoOutput(output, qm.PACKET_NOVALUE, "数据包中没有用户身份项["+strQmDBUserName+"],拒绝访问");
    	    return -1;
    	}

    	// 读取配置文件中数据库安全认证的模板
        String qmCertTemplate = PropertiesFile.getProperties("QM_CERT_TEMPLATE");
        if(qmCertTemplate == null || qmCertTemplate.length() == 0)
        {
        	addErrorIntoOutput(output, qm.SYS_SETTINGERROR, "安全认证模板 QM_CERT_TEMPLATE 未设置");
            return -1;
        }
    	// 获取用户安全认证模板的各项内容
        m_logger.debug("["+threadID+"]"+"提取安全认证模板信息");
	    // Unlike in doUserOperation, the template here is named by QM_CERT_TEMPLATE and loaded
	    // through the config file.
	    SqlTemplateFile stf = new SqlTemplateFile(qmCertTemplate, qm.getConfigFile());
	    // 构造用户安全认证的执行语句
	    if(stf.init(input) == -1)
	    {
	        addErrorIntoOutput(output, stf.getLastError(), stf.getLastErrorInfo());
            return -1;
	    }
	    // Every statement of the certificate template goes through getRecords, with no update
	    // branch; the field test below then reads output, the packet these statements were given.
	    for(int i = 0; i < stf.size(stf.m_stfVector); i++)
	    {
	        String sql = null;
	        
	        if(i == stf.size(stf.m_stfVector)-1)
            	input.getNVRepository().add(new NameValuePair("SQL_LAST_ONE", "YES"));
            
	        try {
                sql = stf.getModuleSqlScript();
            } catch (IllegalArgumentException e) {
	            addErrorIntoOutput(output, stf.getLastError(), stf.getLastErrorInfo());
                return -1;
            }
            	
            try {
                sql = stf.replaceItem(sql, input, output, internal);
            } catch (IllegalArgumentException e1) {
	            addErrorIntoOutput(output, stf.getLastError(), stf.getLastErrorInfo());
                return -1;
            }
	            
        	if (sql == null || sql.length() == 0)
            {
	    	    addErrorIntoOutput(output, qm.TEMP_CONTENTISNULL, "替换后的SQL模板["+stf.getSqlTemplateName()+"]为空值");
	            return -1;
            }
            
            // 执行用户身份检查操作
        	try {
                stf.getRecords(conn, sql, 0, input, output, internal);
            } catch (IllegalArgumentException e1) {
            	addErrorIntoOutput(output, stf.getLastError(), stf.getLastErrorInfo());
                return -1;
            }
	    }
	    
	    // Normally, the only item will be a select state.
	    // get the DB inner field name
	    stf = null;
        
	    String qmDBFieldName = null;
	    String qmDBFieldValue = null;
        String itrusStatus = null;
        
        // A failure while reading either property lets the user through with only a warning.
        try {
            qmDBFieldName = PropertiesFile.getProperties("QM_DB_FIELDNAME");
            qmDBFieldValue = PropertiesFile.getProperties("QM_DB_FIELDVALUE");
        }
        catch(Exception e)
        {
        	m_logger.warn("["+threadID+"]"+"读取配置文件出错"+e.toString());
            return 0;
        }
        try {
            // With no result field configured, a template run that got this far is enough to
            // return 0.
            if(qmDBFieldName == null || qmDBFieldName.length() == 0)
                return 0;
            itrusStatus = SqlTemplateFile.getValue(qmDBFieldName, output);
            // Trimmed before comparing, so a padded value such as " 1 " matches an expected "1".
            if(itrusStatus != null) itrusStatus = itrusStatus.trim();
        }
        catch(Exception e)
        {
        	addErrorIntoOutput(output, qm.PACKET_NOVALUE, "读取数据包出错"+e.toString());
            return -1;
        }
        // Checked in this order: a missing value denies with PACKET_NOVALUE; no configured
        // expected value allows any non-empty value; otherwise a case-insensitive mismatch denies
        // with SYS_ACCESSDENIED. For example, with expected "Y", the value "y" passes and "N" is
        // refused.
        if(itrusStatus == null || itrusStatus.length() == 0)
        {
        	addErrorIntoOutput(output, qm.PACKET_NOVALUE, "没有设置该用户身份检查记录,拒绝访问");
            return -1;
        }
        else if(qmDBFieldValue == null || qmDBFieldValue.length() == 0)
	    {
        	return 0;
        }
        else if(itrusStatus.compareToIgnoreCase(qmDBFieldValue) != 0)
        {
        	addErrorIntoOutput(output, qm.SYS_ACCESSDENIED, "由于没有权限访问遭到拒绝");
            return -1;
        }
        return 0;
    }
    
    /**
     * Only logs the port, pool size and template path held by qm, so it must run after qm.Settings
     * has loaded the file.
     */
    private static void readConfigFile() throws IllegalArgumentException
    {
        m_logger.info("通讯端口 '"+qm.getTcpPort()+"'");
        m_logger.info("线程池的尺寸 '"+qm.getPoolSize()+"'");
        m_logger.info("模板存放路径 '"+qm.getSqlPath()+"'");
    }
    
    protected static void PrintUsage()
    {
        System.out.println("Usage  :  Socket_server -f ConfigFileName");
        System.out.println("Example:  Socket_server -f ./conf/sample-unix.properties");
    }
    
    public static void main(String[] args) throws Exception
    {
        Socket_server qm_server = null;
        // 如果启动时输入的参数个数小于2个(-f是必须的)，则不能启动
        try
        {
            // Every setup error surfaces as an IllegalArgumentException, which is caught below so
            // that main prints the usage and returns without starting the server.
            int nArgc = args.length;
            String strBuff = null;
            boolean isDefineConfig = false;
            
            // At least two arguments are required, since -f needs a path after it.
            if(nArgc < 2)
            {
                m_logger.error("输入参数过少,请重新输入.");
                throw new IllegalArgumentException();
            }

            // 依次检查各个参数的值是否正确，各参数间可以随意顺序
            for(int offSet = 0; offSet < nArgc; offSet++)
            {
                // -f and /f are accepted anywhere in the list, and each occurrence is processed in
                // turn, so when two are given the later file is applied last.
                if(args[offSet].equals("-f") || args[offSet].equals("/f"))
                {
                    // A flag in last position has no value and is rejected.
                    strBuff = offSet + 1 < nArgc ? args[offSet+1] : null;
                    if(strBuff == null)
                    {
                        m_logger.error("标识错误, '"+args[offSet]+"' 后没有指定值");
                        throw new IllegalArgumentException();
                    }
                    isDefineConfig = true;
                    // 确定属性文件是否存在,如不存在,返回一个错误信息
                    File file = new File(strBuff);
                    // isFile is false for directories as well as for missing paths.
                    if (!file.isFile())
                    {
                        m_logger.error("配置文件 '"+strBuff+"' 没有找到");
                        throw new IllegalArgumentException();
                    }
                    file = null;
                    // 属性文件存在,则读取属性文件
                    qm.Settings(strBuff);
                    // 使用配置文件配置日志输出
                    PropertyConfigurator.configure(qm.getConfigFile());
            	}
            }
            // 如果没有指定使用的属性文件,则输出一个错误信息
            if(!isDefineConfig)
            {
                m_logger.error("没有指定使用的配置文件名称");
                throw new IllegalArgumentException();
            }
            
            m_logger.debug ("[配置文件] = ["+qm.getConfigFile()+"]");
            //　重新设置配置文件名称，由自定义配置文件替换缺省配置文件的路径名称
            PropertiesFile.setConfigFile(qm.getConfigFile());
            // Both are pointed at the file qm loaded before the server starts, so the first
            // client's connection request already uses it.
            DatabaseConnectionPool.setConfigFile(qm.getConfigFile());
            m_logger.debug ("[读取配置文件] = "+qm.getConfigFile()+"]");
            // 输出属性文件中其它参数的值
            readConfigFile();
        }
        catch (IllegalArgumentException e)
        {
            // The cause was already logged where it was thrown; this prints the trace, a banner
            // and the usage, then leaves main.
            e.printStackTrace();
            System.out.println("\n\t***********************************************************");
            System.out.println("\t*\tQM启动失败:"+e.getMessage());
            System.out.println("\t***********************************************************\n");
            PrintUsage();
            return;
        }

        /*
         * 读取属性文件中通讯端口的值，连接池的尺寸
         */
        int tcpPort = qm.getTcpPort();
        int poolSize = qm.getPoolSize();

        // Not_created is a RuntimeException and is not caught above, so a bind failure propagates
        // out of main. Each client gets a new SocketServerClosure.Action, and the
        // SocketServerClosure instance receives the Death calls.
        qm_server = new Socket_server(tcpPort, poolSize, SocketServerClosure.Action.class, new SocketServerClosure());
        // start runs the accept loop on the server thread; main returns right after logging.
        qm_server.start();
        m_logger.info("********** QM"+"成功启动 **********");
    }

    
    /**
     * Runs a template named in the packet and loaded through the config file. Unlike
     * doUserOperation, a missing name, or a statement that is empty after substitution, throws
     * IllegalArgumentException to the caller instead of being written into output.
     */
    public static int execute(Connection conn, DataPacket input, DataPacket output, DataPacket internal) throws IllegalArgumentException
    {
        if(input == null)
            throw new IllegalArgumentException("输入数据包为空值");
        
    	// 这是一个特殊命令，不经过执行
 	    if (SqlTemplateFile.isBeginTrans(input))
 	    {
 	        return SqlTemplateFile.beginTrans(conn);
 	    }
        if (SqlTemplateFile.isCommit(input))
        {
            return SqlTemplateFile.commit(conn);
        }
        if (SqlTemplateFile.isRollBack(input))
        {
            return SqlTemplateFile.rollBack(conn);
        }
        if (SqlTemplateFile.isEndTrans(input))
        {
            return SqlTemplateFile.endTrans(conn);
        }
        
        // The name is required even when the request only resumes a stored script, because init
        // runs before the branch.
        String templateFileName = SqlTemplateFile.getValue("SQL_TEMPLATE_FILENAME", input);
        if(templateFileName == null || templateFileName.length() == 0)
        {
            throw new IllegalArgumentException("输入数据包中使用[SQL_TEMPLATE_FILENAME]没有找到与之对应的模板名称");
        }
        
        //获得SQL_TEMPLATE_FILENAME的名字，下一步将进行解析
	    SqlTemplateFile stf = new SqlTemplateFile(templateFileName, qm.getConfigFile());
	    
        //初始处理模板中SQL语句的各项信息
	    if(stf.init(input) == -1)
	    {
            addErrorIntoOutput(output, stf.getLastError(), stf.getLastErrorInfo());
            return -1;
	    }
        
        // 取出输入数据包中的SQL_SCRIPT_RUNTIME参数的值
        String mySql = SqlTemplateFile.getValue("SQL_SCRIPT_RUNTIME", input);
        // SQL_CONTINUE=YES resets index to 0. With no SQL_SCRIPT_RUNTIME that reruns the whole
        // template, and only its final query resumes at the packet's index; if a script is
        // present, the else branch runs it from record 0.
        String strContinue = SqlTemplateFile.getValue("SQL_CONTINUE", input);
        
        //取出序号的值
	    int index = SqlTemplateFile.getIndex(input);
	    // 如果是续传命令，在此置为0，取第1条
	    if(strContinue != null && strContinue.compareToIgnoreCase("YES") == 0)
	        index = 0;
	    
	    //如果是开始命令或续传命令，则逐条执行模板中的SQL语句
        if(index <= 0 && (index != 0 || mySql == null))
        {
	    	//一个个的执行模板的SQL语句，利用size()方法得到模板中包含SQL语句的个数。
	        for(int i = 0; i < stf.size(stf.m_stfVector); i++)
	        {
	            // The branch rule is the same as in doUserOperation: the template runs when index
	            // is negative, or when it is zero without SQL_SCRIPT_RUNTIME.
	            String sql = null;
	            
	            if(i == stf.size(stf.m_stfVector)-1)
	            	input.getNVRepository().add(new NameValuePair("SQL_LAST_ONE", "YES"));
	            
	            try {
                    sql = stf.getModuleSqlScript();
                } catch (IllegalArgumentException e1) {
	            	addErrorIntoOutput(output, stf.getLastError(), stf.getLastErrorInfo());
                    return -1;
                }
            	
                m_logger.debug("["+threadID+"]"+"第"+(i+1)+"个:"+sql);
                // 	用数据包和附加数据来替换各个sql中的各个参数
                try {
                    sql = stf.replaceItem(sql, input, output, internal);
                } catch (IllegalArgumentException e1) {
                	addErrorIntoOutput(output, stf.getLastError(), stf.getLastErrorInfo());
                    return -1;
                }
                
            	if (sql == null || sql.length() == 0)
                {
            		// Thrown rather than reported in output, so the caller must catch it.
            		throw new IllegalArgumentException("模板"+stf.m_sqlTemplateName+"替换后的SQL语句为空值");
                }
	            
                // 更新类语句直接执行，查询类语句取出记录
                if (stf.isAllowUpdate(sql))
                {
                    if(stf.executeUpdateSql(conn, sql, input, output, internal) == -1)
                    {
                    	addErrorIntoOutput(output, stf.getLastError(), stf.getLastErrorInfo());
                        return -1;
                    }
                }
                else
                {
                    m_logger.debug("["+threadID+"]"+"去掉必选项和可选项后的 SQL 语句为:\n"+sql);
	                try {
	                	// 续传时最后一条查询语句从数据包中的序号开始返回记录
	                	if(strContinue != null && strContinue.compareToIgnoreCase("YES") == 0 && (i+1) == stf.size(stf.m_stfVector))
	                	{
	                		// The index is read again because it was reset to 0 above. For
	                		// example, with SQL_CONTINUE=YES, index 20 and three statements, the
	                		// first two run from record 0 and the third, if it is a query, returns
	                		// from record 20. If the last statement is an update, the stored index
	                		// is not used.
	                		index = SqlTemplateFile.getIndex(input);
	                		input.getNVRepository().add(new NameValuePair("SQL_LAST_ONE", "YES"));
	                        m_logger.debug("["+threadID+"]"+"继续从序号为:"+index+"开始返回记录");
	                		stf.getRecords(conn, sql, index, input, output, internal);
	                	}
	                		
	                	else
	                		stf.getRecords(conn, sql, 0, input, output, internal);
                	} catch (IllegalArgumentException e1) {
                		addErrorIntoOutput(output, stf.getLastError(), stf.getLastErrorInfo());
                        return -1;
                    }
                }
	        }

	        stf = null;
	        return 0;
    	}
        //如果SQL_SCRIPT_RUNTIME的值不为空，则使用该值作为SQL语句进行查询
        else
        {
        	try {
        		// Runs the stored script from index with SQL_LAST_ONE set. A continued request
        		// reaches this branch with index 0 when it also carries SQL_SCRIPT_RUNTIME.
        		input.getNVRepository().add(new NameValuePair("SQL_LAST_ONE", "YES"));
                m_logger.debug("["+threadID+"]"+"继续从序号为:"+index+"开始返回记录");
                return stf.getRecords(conn, mySql, index, input, output, internal);
            } catch (IllegalArgumentException e) {
            	addErrorIntoOutput(output, stf.getLastError(), stf.getLastErrorInfo());
                return -1;
            }
        }
    }
}
