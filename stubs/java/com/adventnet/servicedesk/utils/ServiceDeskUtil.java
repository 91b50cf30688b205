/* Stand-in for the help desk's ServiceDeskUtil: the current user, users, modules and web address, read from
 * the database and from stubs.properties, where a system property of the same name overrides a value. */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Properties;

public class ServiceDeskUtil {

	public static final String RELEASE_MODULE = "ReleaseModule";
	private static final ServiceDeskUtil INSTANCE = new ServiceDeskUtil();
	private static final Properties SETTINGS = new Properties();
	private final ThreadLocal<Long> userId = new ThreadLocal<>();

	static {
		try (InputStream settings = ServiceDeskUtil.class.getResourceAsStream("/stubs.properties")) {
			SETTINGS.load(settings);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static ServiceDeskUtil getInstance() {
		return INSTANCE;
	}

	public static String getSetting(String name) {
		return System.getProperty(name, SETTINGS.getProperty(name));
	}

	public Long getUserId() {
		return userId.get();
	}

	// set by whoever serves the request
	public void setUserId(Long userId) {
		this.userId.set(userId);
	}

	public DataObject getUserFromLRUCache(Long userId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("SDUser"));
		query.addJoin(new Join("SDUser", "AaaUser", new String[]{"USERID"}, new String[]{"USERID"}, 1));
		query.addJoin(new Join("SDUser", "AaaContactInfo", new String[]{"USERID"}, new String[]{"USERID"}, 1));
		for (String table : new String[]{"SDUser", "AaaUser", "AaaContactInfo"}) {
			query.addSelectColumn(Column.getColumn(table, "*"));
		}
		query.setCriteria(new Criteria(Column.getColumn("SDUser", "USERID"), userId, 0));
		return DataAccessUtil.getInstance().get(query);
	}

	public String getUserType(Long userId) throws Exception {
		return (String) DataAccessUtil.getInstance().get("SDUserType", new Criteria(Column.getColumn("SDUserType", "USERID"), userId, 0)).getFirstValue("SDUserType", "USERTYPE");
	}

	public String getTimeAsString(Long millis, String format) {
		String pattern = (format == null || format.isEmpty()) ? getSetting("time.format") : format;
		return DateTimeFormatter.ofPattern(pattern).format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()));
	}

	public boolean isModuleEnabled(String moduleName) {
		return Arrays.asList(getSetting("enabled.modules").split(",")).contains(moduleName);
	}

	public Long getSystemUser() {
		return Long.valueOf(getSetting("system.user"));
	}

	public String getScheme() {
		return getSetting("scheme");
	}

	public String getSDWebUrl() {
		return getSetting("web.url");
	}
}
