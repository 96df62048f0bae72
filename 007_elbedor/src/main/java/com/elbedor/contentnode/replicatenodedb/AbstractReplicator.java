/*
 * Base class shared by the replicators. It holds the target datasource and the JDBC connection
 * that rows are read from. It times a sync run, reads string columns with optional re-decoding,
 * builds datasource filters for one object type and runs read-only queries. Subclasses call
 * readSingle and getFilter while they are being constructed, then run their sync between
 * startClock and stopClock.
 */
package com.elbedor.contentnode.replicatenodedb;

import com.elbedor.api.lib.datasource.WriteableDatasource;
import com.elbedor.api.lib.exception.ParserException;
import com.elbedor.api.lib.expressionparser.Expression;
import com.elbedor.api.lib.expressionparser.ExpressionParser;
import com.elbedor.api.lib.expressionparser.ExpressionParserException;
import com.elbedor.api.lib.expressionparser.filtergenerator.DatasourceFilter;
import com.elbedor.lib.log.NodeLogger;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Calendar;

public class AbstractReplicator {

	protected final String OBJ_TYPE_USER = "1001";
	protected final String OBJ_TYPE_USERGROUP = "1009";
	protected final String OBJ_TYPE_NODE = "1012";
	protected final String OBJ_TYPE_CONTENTGROUP = "1013";
	
	protected WriteableDatasource ds;
	protected Connection conn;
	private long profileStart, profileEnd;
	/**
	 * When true, getCNStringValue re-decodes every non-null string it reads from a column.
	 */
	private boolean decodeCnUTF8 = false;	
	protected NodeLogger logger = NodeLogger.getNodeLogger(getClass());
	
	public AbstractReplicator(WriteableDatasource ds,Connection conn, boolean decode) throws Exception {
		this.ds = ds;
		this.conn = conn;
		this.decodeCnUTF8 = decode;
		if (ds == null)
			throw new Exception("Writeable Datasource provided is null");		
	}
	
	public void startClock() {
		profileStart = Calendar.getInstance().getTimeInMillis();
	}
	
	public void stopClock() {
		// The logged time is measured from the most recent startClock call.
		profileEnd = Calendar.getInstance().getTimeInMillis();
		if (logger.isInfoEnabled()) {
			logger.info("\n================================\nOverall Sync Time:\t "	+ (profileEnd - profileStart) + "ms\n");
			logger.info("Synchronisation successful!");
		}
	}
	
	protected String getCNStringValue(ResultSet res, String colName) throws Exception {
		String value = res.getString(colName);
		// Takes the string's ISO-8859-1 bytes and reads them again as UTF-8, which repairs UTF-8
		// text that was read as single-byte characters; for example, the two characters "Ã¼"
		// become "ü".
		if (value!=null && decodeCnUTF8)
			value= new String(value.getBytes("ISO-8859-1"),"UTF8");
		return value;
	}
	
	protected DatasourceFilter getFilter(String objType, String constraint) throws ParserException, ExpressionParserException {
		// A null constraint becomes empty. For objType "1012" and constraint " &&
		// object.nodeid==data.nodeid", the parsed expression is "object.obj_type==1012 &&
		// object.nodeid==data.nodeid".
		constraint = constraint != null ? constraint : "";
		Expression ex = ExpressionParser.getInstance().parse(
			"object.obj_type==" + objType + "" + constraint);
			
		return ds.createDatasourceFilter(ex);
	}		

	protected ResultSet readSingle(String strSQL) {
		Statement stmt = null;
		try {
			// Scroll-insensitive, so callers can rewind the result with beforeFirst, as
			// UserReplicator.setParentIds does; on success the statement stays open because the
			// returned ResultSet depends on it.
			stmt = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			ResultSet rs = stmt.executeQuery(strSQL);
			
			return rs;
		} catch (Exception e) {
			e.printStackTrace();
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception closeEx) {
					// ignore, the original error has been reported
				}
			}
			// Callers treat null as a failed read.
			return null;
		}
	}	
}
