package imx.bo;

import imx.ctx.RuntimeContext;
import imx.util.jdbc;
import imx.util.prm;
import imx.util.str;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class GeneralBusinessObject {

    /**
     * All the properties set for the object.
     */
    private TreeMap properties = new TreeMap();
    /**
     * Properties considered manditory for Object manipulation.
     */
    private final Set mandatoryProperties;
    /**
     * Properties considered valid for Object manipulation.
     */
    private final Set validProperties;
    /**
     * Logger
     */
    private static Logger logger = Logger.getLogger(GeneralBusinessObject.class);

    /**
     * Constructs a business Object for given parameters. The passed sets are used as they are, not
     * copied.
     *
     * @param mandatories
     * @param valids
     */
    protected GeneralBusinessObject(Set mandatories, Set valids) {
        mandatoryProperties = mandatories;
        validProperties = valids;
    }

    /**
     * Returns <code> true </code> if value for the key is set, otherwise <code> false </code>
     *
     * @param key property to chek.
     *
     * @return <code> true </code> if value for the key is set, otherwise <code> false </code>
     */
    public boolean isSet(String key) {
        return properties.containsKey(key);
    }

    /**
     * Returns <code> true </code> if key is a mandatory field, otherwise <code> false </code>
     *
     * @param key property to chek.
     *
     * @return <code>true </code> if key is a mandatory field, otherwise <code> false </code>
     */
    public boolean isMandatory(String key) {
        return this.mandatoryProperties.contains(key);
    }

    /**
     * Returns whether the key is a valid property. Every key is currently accepted.
     *
     * @param key property to chek.
     *
     * @return always <code> true </code>
     */
    public boolean isValid(String key) {
        return true;
    }

    /**
     * Checks all the mandatory fields for values set.
     *
     * @return <code> true </code> if all mandatory fields have values.
     */
    public boolean isAllMandatorySet() {
        boolean result = false;
        if (properties.keySet().containsAll(this.mandatoryProperties)) {
            result = true;
        } else {
            Set prps = new HashSet();
            for (Iterator i = properties.keySet().iterator(); i.hasNext();) {
                String prp = (String) i.next();
                int idx;
                if ((idx = prp.indexOf('%')) > 0) { // generics
                    prps.add(prp.substring(0, idx));
                } else {
                    prps.add(prp);    // not generics
                }
            }
            result = prps.containsAll(this.mandatoryProperties);
        }
        return result;
    }

    /**
     *
     * @param key
     * @param value
     *
     * @exception IllegalArgumentException if property is not valid.
     */
    public void setProperty(String key, Object value) {
        if (isValid(key)) {
            properties.put(key, value);
        } else {
            throw new IllegalArgumentException("Invalid (unregistered) property passed");
        }
    }

    /**
     * Returns the property value registered under the key.
     *
     * @param key property key
     *
     * @return the value of the property from the system under the key.
     */
    public String getProperty(String key) {
        Object prop = properties.get(key);
        String result;
        if (prop == null) {
            result = null;
        } else if (prop instanceof String) {
            result = (String) prop;
        } else {
            result = String.valueOf(prop);
        }
        return result;
    }

    /**
     * Replaces existing property set with the one provided.
     *
     * @param props
     */
    public void setProperties(Map props) {
        this.properties = new TreeMap(props);
    }

    /**
     * Returns all properties.
     *
     * @return all the properties set for the object.
     */
    public Map properties() {
        return this.properties;
    }

    /**
     * Returns mandatory set of properties used for the object maniplation.
     *
     * @return mandatory set of properties used for the object maniplation.
     */
    public Set mandatoryProperties() {
        return this.mandatoryProperties;

    }

    /**
     * Returns valid set of properties used for the object maniplation.
     *
     * @return valid set of properties used for the object maniplation.
     */
    public Set validProperties() {
        return this.validProperties;

    }

    /**
     * Method constructs insert sql out of object proprties. Property names are taken as table field names.
     * Keys containing %P% carry their value expression after the marker, values starting with %I% are
     * put into the sql as they are, all others become '?'.
     *
     * @param tableName Name of the tables.
     *
     * @return insert sql statement, suitable for prepareStatement
     *
     * @exception IllegalArgumentException if there are no fields set for the object.
     */
    protected String prepareInsertSQL(String tableName) {
        if (properties().size() < 1) {
            throw new IllegalArgumentException("We cant insert NO FIELDS into a table, can we?");
        }
        StringBuilder sql = new StringBuilder("INSERT INTO " + tableName + " (");
        StringBuilder vals = new StringBuilder(" VALUES (");
        Map.Entry prop;

        for (Iterator i = properties().entrySet().iterator(); i.hasNext();) {
            prop = (Map.Entry) i.next();
            String key = (String) prop.getKey();
            int offs = key.indexOf("%P%");
            if (offs > 0) {
                sql.append(key.substring(0, offs));
                vals.append(key.substring(offs + "%P%".length()));
            } else {
                sql.append(key);
                if (prop.getValue() instanceof String) {
                    String val = (String) prop.getValue();
                    if (val.startsWith("%I%")) {
                        vals.append(val.substring("%I%".length()));
                        // append it without '?'
                    } else {
                        vals.append('?');
                    }
                } else {
                    vals.append('?');
                }
            }
            if (i.hasNext()) {
                sql.append(',');
                vals.append(',');
            }
        }
        sql.append(')');
        vals.append(')');
        sql.append(vals);
        logger.trace("sql = " + sql.toString());
        return sql.toString();
    }

    /**
     * Returns string suiatble for select of the valid properties.
     *
     * @return String suiatble for select a,b ...
     */
    protected String prepareSelects() {
        return prepareSelects(validProperties(), null);
    }

    /**
     * Returns string suiatble for select using the table alias.
     *
     * @return String suiatble for select alias.a,alias.b ...
     */
    protected String prepareSelects(String tblAlias) {
        return prepareSelects(validProperties(), tblAlias);
    }

    /**
     * Returns string suiatble for select.
     *
     * @param props properties which selects to be generated for.
     *
     * @return String suiatble for select a,b ...
     */
    protected String prepareSelects(Set props) {
        return prepareSelects(props, null);
    }

    /**
     * Returns string suiatble for select.
     *
     * @param props properties which selects to be generated for.
     * @param tblAlias table alias to use in constructing select string.
     *
     * @return String suiatble for select a,b ...
     */
    protected String prepareSelects(Set props, String tblAlias) {
        if (null == props || props.size() < 1) {
            throw new IllegalArgumentException("We cant select NO FIELDS from a table, can we?");
        }
        StringBuilder selects = new StringBuilder();
        String prop;

        for (Iterator i = props.iterator(); i.hasNext();) {
            prop = (String) i.next();
            if (null != tblAlias) {
                selects.append(tblAlias).append('.');
            }
            selects.append(prop);
            if (i.hasNext()) {
                selects.append(',');
            }
        }
        logger.trace("selects = " + selects.toString());
        return selects.toString();
    }

    /**
     * Method constructs update sql out of object proprties, restricted by the mandatory properties.
     * Property names are taken as table field names.
     *
     * @param tableName Name of the tables.
     * @param updateWithNulls if true sets empty values to db fields too.
     *
     * @return update sql statement, suitable for prepareStatement
     *
     * @exception IllegalArgumentException if there are not more properties than restriction fields, or no field to set.
     */
    protected String prepareUpdateSQL(String tableName, boolean updateWithNulls) {
        return prepareUpdateSQL(this.mandatoryProperties, tableName, updateWithNulls);
    }

    /**
     * Method constructs update sql out of object proprties based on given restriction set. Property names
     * are taken as table field names. Empty values are skipped unless updateWithNulls is set.
     *
     * @param restrictionSet the fields that user what to use for restriction.
     * @param tableName Name of the tables.
     * @param updateWithNulls if true sets empty values to db fields too.
     *
     * @return update sql statement, suitable for prepareStatement
     *
     * @exception IllegalArgumentException if there are not more properties than restriction fields, or no field to set.
     */
    protected String prepareUpdateSQL(Set restrictionSet, String tableName, boolean updateWithNulls) {
        if (properties().size() <= restrictionSet.size()) {
            throw new IllegalArgumentException(
                    "|BO Update|-> We can`t update NO FIELDS in a table, can we?");
        }
        StringBuilder sql = new StringBuilder("UPDATE " + tableName + " SET");
        StringBuilder wheres = new StringBuilder(" WHERE 1=1");
        Map.Entry prop;

        for (Iterator i = properties().entrySet().iterator(); i.hasNext();) {
            prop = (Map.Entry) i.next();
            String key = (String) prop.getKey();
            int offs = key.indexOf("%P%");
            if (restrictionSet.contains(offs > 0 ? key.substring(0, offs) : key)) {
                if (offs > 0) {
                    wheres.append(" AND ").append(key.substring(0, offs)).append('=').append(key.substring(offs + 3)); // value expression follows %P%
                } else {
                    wheres.append(" AND ").append(key);
                    if (prop.getValue() instanceof String) {
                        String val = (String) prop.getValue();
                        if (val.startsWith("%I%")) {
                            wheres.append(val.substring("%I%".length()));
                            // append it without '?'
                        } else {
                            wheres.append(" = ?");
                        }
                    } else {
                        wheres.append(" = ?");
                    }

                }
            } else {
                Object val = prop.getValue();
                if (prm.isEmpty(val)) {
                    if (!updateWithNulls) {
                        continue;
                    }
                }

                sql.append(' ');
                if (offs > 0) {
                    sql.append(key.substring(0, offs)).append('=');
                    sql.append(key.substring(offs + 3));  // value expression follows %P%
                } else {
                    sql.append(key).append('=');
                    if (val instanceof String) {
                        if (((String) val).startsWith("%I%")) {
                            sql.append(((String) val).substring("%I%".length()));
                            // append it without '?'

                        } else {
                            sql.append('?');
                        }
                    } else {
                        sql.append('?');
                    }
                }
                sql.append(',');
            }
        }
        if (sql.charAt(sql.length() - 1) != ',') {
            throw new IllegalArgumentException("|BO Update|-> We can`t update NO FIELDS in a table, can we?");
        }
        sql.deleteCharAt(sql.length() - 1);
        sql.append(wheres);
        logger.trace("|BO Update|-> sql = " + sql.toString());

        return sql.toString();
    }

    /**
     * Method loads object properties from given resultset. The name of the resultset fields taken in lower
     * case as property names.
     *
     * @param rs ResultSet with valid data on current pointer.
     *
     * @exception SQLException on any errors with resultset.
     */
    public void loadByResultSet(ResultSet rs)
            throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            setProperty(md.getColumnName(i).toLowerCase(), rs.getString(i));
        }
    }

    /**
     * Method initialises and returns prepared statement. Values starting with %I% are skipped as they are
     * part of the sql; <code> null </code> values are bound as null strings.
     *
     * @param sql sql with '?' in the right (the same) place of properties.
     *
     * @exception SQLException on any SQL errors from PreparedStatement methods.
     *
     * @return PreparedStatement initialised with object data.
     */
    protected PreparedStatement prepareInsertStatement(String sql) throws SQLException {
        PreparedStatement pstmt = transaction().prepareStatement(sql);
        Map.Entry entry;
        List<Object> argList = new ArrayList<Object>();

        logger.trace(" --o prepareing with properties: ");
        int i = 1, pos;
        for (Iterator iter = properties().entrySet().iterator(); iter.hasNext();) {
            entry = (Map.Entry) iter.next();
            String key = (String) entry.getKey();
            pos = key.indexOf("%P%"); // check for prox or not
            logger.trace(entry.toString());
            if (entry.getValue() instanceof String) {
                String v = (String) entry.getValue();
                if (v.startsWith("%I%")) {
                    continue;    // ignored as a part of the sql (i.e. macros operation )
                }

                if (pos >= 0) {
                    // bind the value once for every '?' in the key
                    pos = key.indexOf('?', 0) + 1;
                    while (pos > 0) {
                        pstmt.setString(i++, v);
                        argList.add(v);
                        pos = key.indexOf('?', pos) + 1;
                    }
                } else {
                    pstmt.setString(i++, v);
                    argList.add(v);
                }

            } else if (entry.getValue() instanceof Integer) {
                pstmt.setInt(i++, ((Integer) entry.getValue()).intValue());
                argList.add(entry.getValue());
            } else if (entry.getValue() instanceof Double) {
                pstmt.setDouble(i++, ((Double) entry.getValue()).doubleValue());
                argList.add(entry.getValue());
            } else if (entry.getValue() instanceof Long) {
                pstmt.setLong(i++, ((Long) entry.getValue()).longValue());
                argList.add(entry.getValue());
            } else if (entry.getValue() instanceof Float) {
                pstmt.setFloat(i++, ((Float) entry.getValue()).floatValue());
                argList.add(entry.getValue());
            } else if (entry.getValue() instanceof Date) {
                pstmt.setTimestamp(i++, new Timestamp(((Date) entry.getValue()).getTime()));
                argList.add(entry.getValue());
            } else {
                // other specific measures should be taken to avoid this.
                pstmt.setString(i++, (null == entry.getValue() ? null : String.valueOf(entry.getValue())));
                argList.add(entry.getValue());
            }
        }
        logger.debug(str.substituteSQLBindings(sql, argList.toArray()));
        return pstmt;
    }

    /**
     * Method initialises values for update Statement.
     *
     * @param sql sql for update.
     * @param updateIfNullValue if true binds empty values too
     *
     * @exception SQLException on any SQL related errors.
     *
     * @return PreparedStatement initialised with object data.
     */
    protected PreparedStatement prepareUpdateStatement(String sql, boolean updateIfNullValue)
            throws SQLException {
        return prepareUpdateStatement(this.mandatoryProperties, sql, updateIfNullValue);
    }

    /**
     * Method initialises values for update Statement according to restriction set: first the updated
     * fields, then the restriction fields.
     *
     * @param restrictionSet set of parameters assumed to be for "where" clause
     * @param sql sql for update.
     * @param updateIfNullValue if true binds empty values too
     *
     * @exception SQLException on any SQL related errors.
     *
     * @return PreparedStatement initialised with object data.
     */
    protected PreparedStatement prepareUpdateStatement(Set restrictionSet, String sql,
            boolean updateIfNullValue)
            throws SQLException {
        PreparedStatement pstmt = transaction().prepareStatement(sql);
        Map.Entry entry;

        int i = 1;
        for (Iterator iter = properties().entrySet().iterator(); iter.hasNext();) {
            entry = (Map.Entry) iter.next();
            String key = (String) entry.getKey();
            int pos = key.indexOf("%P%");
            if (pos > 0) {
                key = key.substring(0, pos);
            }

            if (restrictionSet.contains(key)) {
                continue;
            }

            logger.trace(entry.toString());
            Object val = entry.getValue();
            if (prm.isEmpty(val)) {
                if (!updateIfNullValue) {
                    continue;
                }
            }

            if (val instanceof String) {
                String v = (String) val;
                if (v.startsWith("%I%")) {
                    continue;    // ignored as a part of the sql (i.e. macros operation )
                } else if (pos > 0) {
                    i = bindPerPlaceholder(pstmt, i, (String) entry.getKey(), v);
                } else {
                    pstmt.setString(i++, v);
                }
            } else if (val instanceof Integer) {
                pstmt.setInt(i++, ((Integer) val).intValue());
            } else if (entry.getValue() instanceof Double) {
                pstmt.setDouble(i++, ((Double) val).doubleValue());
            } else if (entry.getValue() instanceof Long) {
                pstmt.setLong(i++, ((Long) val).longValue());
            } else if (entry.getValue() instanceof Float) {
                pstmt.setFloat(i++, ((Float) val).floatValue());
            } else if (entry.getValue() instanceof Date) {
                pstmt.setTimestamp(i++, new Timestamp(((Date) val).getTime()));
            } else {
                // other specific measures should be taken to avoid this.
                pstmt.setString(i++, (null == val ? null : String.valueOf(val)));
            }
        }

        // process with the key fields
        for (Iterator iter = properties().entrySet().iterator(); iter.hasNext();) {
            entry = (Map.Entry) iter.next();
            String key = (String) entry.getKey();
            int pos = key.indexOf("%P%");
            if (pos > 0) {
                key = key.substring(0, pos);
            }

            if (!restrictionSet.contains(key)) {
                continue;
            }

            logger.trace(entry.toString());

            if (entry.getValue() instanceof String) {
                String v = (String) entry.getValue();
                if (v.startsWith("%I%")) {
                    continue;    // ignored as a part of the sql (i.e. macros operation )
                } else if (pos > 0) {
                    i = bindPerPlaceholder(pstmt, i, (String) entry.getKey(), v);
                } else {
                    pstmt.setString(i++, v);
                }
            } else if (entry.getValue() instanceof Integer) {
                pstmt.setInt(i++, ((Integer) entry.getValue()).intValue());
            } else if (entry.getValue() instanceof Double) {
                pstmt.setDouble(i++, ((Double) entry.getValue()).doubleValue());
            } else if (entry.getValue() instanceof Long) {
                pstmt.setLong(i++, ((Long) entry.getValue()).longValue());
            } else if (entry.getValue() instanceof Float) {
                pstmt.setFloat(i++, ((Float) entry.getValue()).floatValue());
            } else if (entry.getValue() instanceof Date) {
                pstmt.setTimestamp(i++, new Timestamp(((Date) entry.getValue()).getTime()));
            } else {
                // other specific measures should be taken to avoid this.
                pstmt.setString(i++, (null == entry.getValue() ? null
                        : String.valueOf(entry.getValue())));
            }
        }
        return pstmt;
    }

    /**
     * Binds the value once for every '?' in the value expression of the key.
     *
     * @return the next parameter index.
     */
    private static int bindPerPlaceholder(PreparedStatement pstmt, int i, String key, String v)
            throws SQLException {
        for (int pos = key.indexOf('?') + 1; pos > 0; pos = key.indexOf('?', pos) + 1) {
            pstmt.setString(i++, v);
        }
        return i;
    }

    /**
     * Returns the next value in the sequence
     *
     * @param sequenceName name of the sequence, e.g. doss
     *
     * @return next available id from given sequence
     */
    protected static Long getSequeceNextval(String sequenceName) throws SQLException {
        Long seqNextval = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        String sql = "SELECT " + sequenceName + ".NEXTVAL FROM dual";

        try {
            pstmt = transaction().prepareStatement(sql);
            rs = pstmt.executeQuery();
            if (rs.next()) {
                seqNextval = rs.getLong(1);
            } else {
                throw new SQLException("Failed to get a NEXTVAL form sequence " + sequenceName);
            }
        } finally {
            jdbc.close(rs);
            jdbc.close(pstmt);
        }
        return seqNextval;
    }

    /**
     * Returns the database connection of the current <code> RuntimeContext </code>.
     *
     * @return dabase connection.
     */
    protected static Connection transaction() {
        return RuntimeContext.getContext().getDatabaseConnection();
    }

    /**
     * Returns the runner name of the current <code> RuntimeContext </code>.
     *
     * @return runner name.
     */
    protected static String runner() {
        return RuntimeContext.getContext().getRunnerName();
    }

    /**
     * Returns all the properties assiciated with the object.
     *
     * @return all the properties assiciated with the object.
     */
    @Override
    public String toString() {
        return properties.toString();
    }
}
