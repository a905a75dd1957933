/*
 * Logs why the accept loop ended. For each client it runs a read-process-write loop over one
 * socket and one database connection: each packet is checked by Socket_server.isLegalUser,
 * dispatched on its operation type and answered with an output packet. doOnePacket turns failures
 * into an error status in the reply rather than dropping the connection. On disconnect, any
 * transaction still open is rolled back.
 */
package com.welsavex;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.sql.Connection;
import java.sql.SQLException;

import org.apache.log4j.Category;

/**
 * QM 服务器的客户处理与结束处理.
 * <p>本类作为 Socket_server.Death：接收循环因异常结束时收到该异常，循环结束时收到 null，都记入日志。</p>
 * <p>Action 处理一个客户连接：反复读数据包、检查用户权限、按 OPERATION 执行、写回结果包，
 * 直到客户关闭连接；事务命令因此可以在同一连接上分多个包发送。</p>
 */
public class SocketServerClosure implements Socket_server.Death
{
	static Category m_logger = Category.getInstance(SocketServerClosure.class.getName());

	public void action(Exception ex)
	{
		if (ex != null)
			m_logger.error("QM 接收连接失败, 停止服务: " + ex.toString());
		else
			m_logger.info("********** QM 已停止 **********");
	}

	/**
	 * 一个客户连接上的工作，Socket_server 为每个客户创建一个实例.
	 */
	public static class Action implements Socket_server.Client_action
	{
		public void action(Socket socket, Connection conn)
		{
			m_logger.info("客户 [" + socket.getRemoteSocketAddress() + "] 已连接");
			try
			{
				InputStream in = new BufferedInputStream(socket.getInputStream());
				OutputStream out = new BufferedOutputStream(socket.getOutputStream());
				while (true)
				{
					DataPacket input = null;
					try
					{
						input = DataPacket.getInstance(in);
					}
					catch (EOFException e)
					{
						// EOFException marks the client closing between packets. Other
						// IOExceptions go to the outer handler.
						break;	// 客户关闭了连接
					}
					m_logger.debug("收到数据包:\n" + input);
					DataPacket output = doOnePacket(conn, input);
					m_logger.debug("返回数据包:\n" + output);
					output.serialize(out);
					// Flushing each reply lets the client read it before sending its next packet.
					out.flush();
				}
			}
			catch (IOException e)
			{
				m_logger.error("与客户 [" + socket.getRemoteSocketAddress() + "] 通讯失败: " + e.toString());
			}
			finally
			{
				// Runs however the loop ended, before the socket closes.
				endOpenTransaction(conn);
				try
				{
					socket.close();
				}
				catch (IOException e)
				{
				}
				// The remote address stays available after close, so this log still names the
				// client.
				m_logger.info("客户 [" + socket.getRemoteSocketAddress() + "] 已断开");
			}
		}

		/**
		 * 处理一个输入包，返回输出包.
		 */
		static DataPacket doOnePacket(Connection conn, DataPacket input)
		{
			DataPacket output = new DataPacket();
			DataPacket internal = qm.getInternalPacket();
			int rtn = -1;
			try
			{
				// 0 means the user passed; any other result skips the operation.
				rtn = Socket_server.isLegalUser(conn, input, output, internal);
				if (rtn == 0)
				{
					switch (Socket_server.getOperationType(input))
					{
					case qm.DO_USER_OPERATION:
						rtn = Socket_server.doUserOperation(conn, input, output, internal);
						break;
					// Copies each name-value pair of the internal packet into the output.
					case qm.DO_RETURN_QM_CURRENT_TIME:
						for (int i = 0; i < internal.getNVRepository().size(); i++)
							output.getNVRepository().replace(internal.getNVRepository().elementAt(i));
						output.setStatus(qm.ALL_SUCCESS);
						rtn = 0;
						break;
					default:
						rtn = Socket_server.doQmOperation(conn, input, output, internal);
						break;
					}
				}
				// A failure code with the status still ALL_SUCCESS gets a generic SQL error, so
				// the client is not told it succeeded.
				if (rtn == -1 && output.getStatus() == qm.ALL_SUCCESS)
					Socket_server.addErrorIntoOutput(output, qm.SQL_EXCEPTION, "QM 操作失败");
			}
			catch (RuntimeException e)
			{
				// execute 等抛出的 IllegalArgumentException 以错误状态返回给客户
				m_logger.error("处理数据包失败: " + e.toString());
				// Falls back to toString when the message is null.
				Socket_server.addErrorIntoOutput(output, qm.SYS_SYNTAXERROR,
						e.getMessage() != null ? e.getMessage() : e.toString());
			}
			return output;
		}

		/**
		 * 客户断开时事务还没有结束，则回滚，连接回到池中时是自动提交状态.
		 */
		private static void endOpenTransaction(Connection conn)
		{
			try
			{
				// Autocommit off means a transaction is still open.
				if (conn != null && !conn.getAutoCommit())
				{
					m_logger.warn("客户断开时事务未结束, 回滚");
					SqlTemplateFile.rollBack(conn);
				}
			}
			catch (SQLException e)
			{
				m_logger.error(e.toString());
			}
		}
	}
}
